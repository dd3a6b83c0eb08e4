/*
 * Stores the configuration XML in ScanAPI.xml in the app's files directory, reading it back whole
 * as UTF-8 and rewriting it whole on each save. When the file does not exist yet,
 * RetrieveConfiguration loads kDefaultConfiguration instead, so a first run sees an empty
 * CurrentProfile.
 */
package com.BelvoMex.ScanAPICore;

import android.content.Context;

import com.BelvoMex.ScanAPI.SktScanErrors;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** Keeps the configuration in the app's private files, starting from a default with no profile. */
public class SktConfigurationStore extends SktConfigurationBase {
    static final String kDefaultConfiguration = "<ScanAPI>\n" +
            "<DataEditing>\n" +
            "<CurrentProfile Value=\"\"/>\n" +
            "</DataEditing>\n" +
            "</ScanAPI>\n";
    private final File m_File;

    public SktConfigurationStore(Context context) {
        m_File = new File(context.getFilesDir(), "ScanAPI.xml");
    }

    @Override
    protected long RetrieveConfiguration(SktConfigXml ConfigXml) {
        String content = kDefaultConfiguration;
        if (m_File.exists()) {
            try {
                // The array is sized from the file length, and readFully must fill all of it or
                // throw, which lands in the catch below.
                byte[] bytes = new byte[(int) m_File.length()];
                DataInputStream input = new DataInputStream(new FileInputStream(m_File));
                try {
                    input.readFully(bytes);
                } finally {
                    input.close();
                }
                content = new String(bytes, "UTF-8");
            } catch (IOException e) {
                // An unreadable file reports NOT_FOUND, while text that is not valid XML reaches
                // Load and reports INVALID_FORMAT.
                return SktScanErrors.NOT_FOUND;
            }
        }
        return ConfigXml.Load(content, content.length());
    }

    @Override
    protected long SaveConfiguration(SktConfigXml ConfigXml) {
        String[] content = new String[1];
        long nResult = ConfigXml.save(content);
        if (SktScanErrors.SKTSUCCESS(nResult)) {
            try {
                // Opening without append truncates the file, so the saved document replaces the
                // old one.
                FileOutputStream output = new FileOutputStream(m_File);
                try {
                    output.write(content[0].getBytes("UTF-8"));
                } finally {
                    output.close();
                }
            } catch (IOException e) {
                nResult = SktScanErrors.NOT_FOUND;
            }
        }
        return nResult;
    }
}
