/*
 * Tests the scanner API's data-editing profiles and symbology-name lookup against XML
 * configurations held in memory rather than read from storage. A nested fixture subclass of
 * SktConfigurationBase hands a test XML string to the loader and keeps whatever a successful save
 * produces. The profile tests select a profile by name, either directly or by writing the current
 * profile into the fixture and reloading it. They then run an edit on a decoded-data record to
 * check whether the profile's operation was applied. Each test sets the configuration before
 * calling Initialize(false).
 */
package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

import junit.framework.TestCase;

public class SktScanAPITest extends TestCase {
    /**
     * Config with an empty CurrentProfile and a single "Wine Collection" profile. Its trigger
     * lists Code 128 and Upc A, lengths 0 to 13, a 001 prefix and a P. Its operation finds the
     * first P, drops everything before it and inserts Product at index 0. The Java escape \\r puts
     * a backslash and an r, not a carriage return, into the Postamble value.
     */
    final String kpszXmlTestContent = "<ScanAPI>\n" +
            "<Config>\n" +
            "<SerialPorts Value=\"COM3:\"/>\n" +
            "<DataConfirmationMode Value=\"0\"/>\n" +
            "<DataConfirmationAction Value=\"5\"/>\n" +
            "<SoftScan Value=\"disabled\"/>\n" +
            "</Config>\n" +
            "<SoftScan>\n" +
            "<Preamble Value=\"\" />\n" +
            "<Postamble Value=\"\\r\" />\n" +
            "<Symbologies>\n" +
            "<Ean13 Value=\"0\"/>\n" +
            "<Upce Value=\"1\"/>\n" +
            "<Ean8 Value=\"1\"/>\n" +
            "<Sticky Value=\"0\"/>\n" +
            "<QrCode Value=\"1\"/>\n" +
            "<Code128 Value=\"1\"/>\n" +
            "<Code39 Value=\"1\"/>\n" +
            "<Codabar Value=\"1\"/>\n" +
            "<Datamatrix Value=\"1\"/>\n" +
            "<Interleaved Value=\"1\"/>\n" +
            "<Ean5 Value=\"1\"/>\n" +
            "<Ean2 Value=\"1\"/>\n" +
            "</Symbologies>\n" +
            "</SoftScan>\n" +
            "<DataEditing>\n" +
            "<CurrentProfile Value=\"\"/>\n" +
            "<Profile Value=\"Wine Collection\">\n" +
            "<Trigger>\n" +
            "<Symbology Value=\"Code 128\"/>\n" +
            "<Symbology Value=\"Upc A\"/>\n" +
            "<MinLength Value=\"0\"/>\n" +
            "<MaxLength Value=\"13\"/>\n" +
            "<StartsWith Value=\"001\"/>\n" +
            "<EndsWith Value=\"\"/>\n" +
            "<Contains Value=\"P\"/>\n" +
            "</Trigger>\n" +
            "<Operation Value=\"{}{InsertBeforeIndex({TruncateFromBeginning({DecodedData()},{FindFirstFromIndex({DecodedData()},0,P,0)})},0,Product)}\"/>\n" +
            "</Profile>\n" +
            "</DataEditing>\n" +
            "</ScanAPI>\n";
    /**
     * Same Config and SoftScan sections as kpszXmlTestContent, but DataEditing has an empty
     * CurrentProfile and no Profile elements at all.
     */
    static final String kpszXmlTestContentEmpty = "<ScanAPI>\n" +
            "<Config>\n" +
            "<SerialPorts Value=\"COM3:\"/>\n" +
            "<DataConfirmationMode Value=\"0\"/>\n" +
            "<DataConfirmationAction Value=\"5\"/>\n" +
            "<SoftScan Value=\"disabled\"/>\n" +
            "</Config>\n" +
            "<SoftScan>\n" +
            "<Preamble Value=\"\" />\n" +
            "<Postamble Value=\"\\r\" />\n" +
            "<Symbologies>\n" +
            "<Ean13 Value=\"0\"/>\n" +
            "<Upce Value=\"1\"/>\n" +
            "<Ean8 Value=\"1\"/>\n" +
            "<Sticky Value=\"0\"/>\n" +
            "<QrCode Value=\"1\"/>\n" +
            "<Code128 Value=\"1\"/>\n" +
            "<Code39 Value=\"1\"/>\n" +
            "<Codabar Value=\"1\"/>\n" +
            "<Datamatrix Value=\"1\"/>\n" +
            "<Interleaved Value=\"1\"/>\n" +
            "<Ean5 Value=\"1\"/>\n" +
            "<Ean2 Value=\"1\"/>\n" +
            "</Symbologies>\n" +
            "</SoftScan>\n" +
            "<DataEditing>\n" +
            "<CurrentProfile Value=\"\"/>\n" +
            "</DataEditing>\n" +
            "</ScanAPI>\n";
    /**
     * Names "Wine Collection" as CurrentProfile and defines three profiles, Wine Collection,
     * Inventory and LogingSystem, whose triggers and operations are identical, so only their names
     * tell them apart.
     */
    final String kpszXmlTestContent2 = "<ScanAPI>\n" +
            "<Config>\n" +
            "<SerialPorts Value=\"COM3:\"/>\n" +
            "<DataConfirmationMode Value=\"0\"/>\n" +
            "<DataConfirmationAction Value=\"5\"/>\n" +
            "<SoftScan Value=\"disabled\"/>\n" +
            "</Config>\n" +
            "<SoftScan>\n" +
            "<Preamble Value=\"\" />\n" +
            "<Postamble Value=\"\\r\" />\n" +
            "<Symbologies>\n" +
            "<Ean13 Value=\"0\"/>\n" +
            "<Upce Value=\"1\"/>\n" +
            "<Ean8 Value=\"1\"/>\n" +
            "<Sticky Value=\"0\"/>\n" +
            "<QrCode Value=\"1\"/>\n" +
            "<Code128 Value=\"1\"/>\n" +
            "<Code39 Value=\"1\"/>\n" +
            "<Codabar Value=\"1\"/>\n" +
            "<Datamatrix Value=\"1\"/>\n" +
            "<Interleaved Value=\"1\"/>\n" +
            "<Ean5 Value=\"1\"/>\n" +
            "<Ean2 Value=\"1\"/>\n" +
            "</Symbologies>\n" +
            "</SoftScan>\n" +
            "<DataEditing>\n" +
            "<CurrentProfile Value=\"Wine Collection\"/>\n" +
            "<Profile Value=\"Wine Collection\">\n" +
            "<Trigger>\n" +
            "<Symbology Value=\"Code 128\"/>\n" +
            "<Symbology Value=\"Upc A\"/>\n" +
            "<MinLength Value=\"0\"/>\n" +
            "<MaxLength Value=\"13\"/>\n" +
            "<StartsWith Value=\"001\"/>\n" +
            "<EndsWith Value=\"\"/>\n" +
            "<Contains Value=\"P\"/>\n" +
            "</Trigger>\n" +
            "<Operation Value=\"{}{InsertBeforeIndex({TruncateFromBeginning({DecodedData()},{FindFirstFromIndex({DecodedData()},0,P,0)})},0,Product)}\"/>\n" +
            "</Profile>\n" +
            "<Profile Value=\"Inventory\">\n" +
            "<Trigger>\n" +
            "<Symbology Value=\"Code 128\"/>\n" +
            "<Symbology Value=\"Upc A\"/>\n" +
            "<MinLength Value=\"0\"/>\n" +
            "<MaxLength Value=\"13\"/>\n" +
            "<StartsWith Value=\"001\"/>\n" +
            "<EndsWith Value=\"\"/>\n" +
            "<Contains Value=\"P\"/>\n" +
            "</Trigger>\n" +
            "<Operation Value=\"{}{InsertBeforeIndex({TruncateFromBeginning({DecodedData()},{FindFirstFromIndex({DecodedData()},0,P,0)})},0,Product)}\"/>\n" +
            "</Profile>\n" +
            "<Profile Value=\"LogingSystem\">\n" +
            "<Trigger>\n" +
            "<Symbology Value=\"Code 128\"/>\n" +
            "<Symbology Value=\"Upc A\"/>\n" +
            "<MinLength Value=\"0\"/>\n" +
            "<MaxLength Value=\"13\"/>\n" +
            "<StartsWith Value=\"001\"/>\n" +
            "<EndsWith Value=\"\"/>\n" +
            "<Contains Value=\"P\"/>\n" +
            "</Trigger>\n" +
            "<Operation Value=\"{}{InsertBeforeIndex({TruncateFromBeginning({DecodedData()},{FindFirstFromIndex({DecodedData()},0,P,0)})},0,Product)}\"/>\n" +
            "</Profile>\n" +
            "</DataEditing>\n" +
            "</ScanAPI>\n";
    /**
     * CurrentProfile names InvalidProfile, which matches none of the Profile elements; only "Wine
     * Collection" is defined here.
     */
    final String kpszXmlTestContent4 = "<ScanAPI>\n" +
            "<Config>\n" +
            "<SerialPorts Value=\"COM3:\"/>\n" +
            "<DataConfirmationMode Value=\"0\"/>\n" +
            "<DataConfirmationAction Value=\"5\"/>\n" +
            "<SoftScan Value=\"disabled\"/>\n" +
            "</Config>\n" +
            "<SoftScan>\n" +
            "<Preamble Value=\"\" />\n" +
            "<Postamble Value=\"\\r\" />\n" +
            "<Symbologies>\n" +
            "<Ean13 Value=\"0\"/>\n" +
            "<Upce Value=\"1\"/>\n" +
            "<Ean8 Value=\"1\"/>\n" +
            "<Sticky Value=\"0\"/>\n" +
            "<QrCode Value=\"1\"/>\n" +
            "<Code128 Value=\"1\"/>\n" +
            "<Code39 Value=\"1\"/>\n" +
            "<Codabar Value=\"1\"/>\n" +
            "<Datamatrix Value=\"1\"/>\n" +
            "<Interleaved Value=\"1\"/>\n" +
            "<Ean5 Value=\"1\"/>\n" +
            "<Ean2 Value=\"1\"/>\n" +
            "</Symbologies>\n" +
            "</SoftScan>\n" +
            "<DataEditing>\n" +
            "<CurrentProfile Value=\"InvalidProfile\"/>\n" +
            "<Profile Value=\"Wine Collection\">\n" +
            "<Trigger>\n" +
            "<Symbology Value=\"Code 128\"/>\n" +
            "<Symbology Value=\"Upc A\"/>\n" +
            "<MinLength Value=\"0\"/>\n" +
            "<MaxLength Value=\"13\"/>\n" +
            "<StartsWith Value=\"001\"/>\n" +
            "<EndsWith Value=\"\"/>\n" +
            "<Contains Value=\"P\"/>\n" +
            "</Trigger>\n" +
            "<Operation Value=\"{}{InsertBeforeIndex({TruncateFromBeginning({DecodedData()},{FindFirstFromIndex({DecodedData()},0,P,0)})},0,Product)}\"/>\n" +
            "</Profile>\n" +
            "</DataEditing>\n" +
            "</ScanAPI>\n";

    /**
     * Configuration source that keeps the XML in a field instead of persistent storage; retrieval
     * reads from that field and a successful save overwrites it, so what is saved through this
     * instance is what its next retrieval loads.
     */
    class SktConfigurationTestFixture extends SktConfigurationBase
    {
        public SktConfigurationTestFixture(String XmlContent)
        {
            _xmlContent = XmlContent;
        }
        private String _xmlContent;

        @Override
        protected long RetrieveConfiguration(SktConfigXml ConfigXml)
        {
            // Passes the whole string with its char length, and returns the result code of Load
            // unchanged to the caller.
            return ConfigXml.Load(_xmlContent, _xmlContent.length());
        }

        @Override
        protected long SaveConfiguration(SktConfigXml ConfigXml)
        {
            long nResult;

            // One-element array used as an out parameter: save reports its status as the return
            // value and hands the XML text back through element 0.
            String strContent[] = new String[1];

            nResult = ConfigXml.save(strContent);
            // The stored XML is replaced only when save succeeds; on a failure code the previous
            // content is kept and that code is returned.
            if (SktScanErrors.SKTSUCCESS(nResult)) {
                _xmlContent = strContent[0];
            }

            return nResult;
        }
    }

    /**
     * Uses the three-profile config. An unknown name is expected to give -17, while each defined
     * profile and the empty string give 0, and profiles can be switched one after another without
     * a reset in between.
     */
    public void testInitializeDataEditingProfile() {

        SktScanAPI scanAPI = new SktScanAPI(null);
        scanAPI.SetScanApiConfiguration(new SktConfigurationTestFixture(kpszXmlTestContent2));

        // Initialize must return 0 here; the profile lookups below depend on the configuration set
        // just above.
        assertEquals(0L, scanAPI.Initialize(false));

        assertEquals(-17L, scanAPI.InitializeDataEditingProfile("testProfile")); //Invalid profile
        assertEquals(0L, scanAPI.InitializeDataEditingProfile("Wine Collection"));
        assertEquals(0L, scanAPI.InitializeDataEditingProfile(""));                     //Reset profile
        assertEquals(0L, scanAPI.InitializeDataEditingProfile("Inventory"));
    }

    /**
     * EnumSymbology takes a zero-based index into a semicolon-separated list of symbology names
     * and writes the matching id into element 0 of the array. The assertions expect Code 128 to
     * map to 15 and Code 93 to 14.
     */
    public void testEnumSymbology() {
        String pSymbology = "";
        int[] pSymbologyId = new int[1];

        //invalid parameters check
        assertEquals(-18L, SktScanAPI.EnumSymbology(0, null, pSymbologyId));
        // -18 is expected whenever either the name list or the output array is null.
        assertEquals(-18L, SktScanAPI.EnumSymbology(0, pSymbology, null));

        //empty string
        assertEquals(-17L, SktScanAPI.EnumSymbology(0, pSymbology, pSymbologyId));

        //single element
        pSymbology = "Code 128";
        // With only one name in the list, index 1 is past its end, and the call is expected to
        // return -17 rather than throw.
        assertEquals(-17L, SktScanAPI.EnumSymbology(1, pSymbology, pSymbologyId));

        pSymbology = "Code 128;Code 93";
        // Index 1 selects the second entry, Code 93, so 14 is written; index 0 then selects Code
        // 128 and overwrites element 0 with 15.
        assertEquals(0L, SktScanAPI.EnumSymbology(1, pSymbology, pSymbologyId));
        assertEquals(14, pSymbologyId[0]);
        assertEquals(0L, SktScanAPI.EnumSymbology(0, pSymbology, pSymbologyId));
        assertEquals(15, pSymbologyId[0]);

        //special character ';'
        pSymbology = "Code 128" + ";" + "code ABC";
        // The index is in range, but the second entry "code ABC" is not a known symbology name, so
        // the lookup is expected to fail with -17.
        assertEquals(-17L, SktScanAPI.EnumSymbology(1, pSymbology, pSymbologyId));
    }

    /**
     * Selects profiles with InitializeDataEditingProfile and checks edit on one reused decodedData
     * record. Because edit rewrites the record's data, each step sets String again before editing.
     */
    public void testInitializeDataEditingCurrentProfile() {
        SktConfigurationTestFixture config = new SktConfigurationTestFixture(kpszXmlTestContent);

        SktScanAPI scanAPI = new SktScanAPI(null);
        scanAPI.SetScanApiConfiguration(config);

        SktScanTypes.TSktScanDecodedData decodedData = new SktScanTypes.TSktScanDecodedData();
        String test;

        assertEquals(0L, scanAPI.Initialize(false));

        assertEquals(0L, scanAPI.InitializeDataEditingProfile("Wine Collection"));
        decodedData.String.setValue("001P234567890");
        decodedData.SymbologyID = 15;
        decodedData.SymbologyName.setValue("Code 128");

        test = "ProductP234567890";
        // Trace: the first P in 001P234567890 is at index 3; truncating three chars from the start
        // leaves P234567890, and inserting Product before index 0 gives ProductP234567890.
        assertEquals(0L, scanAPI.m_DataEditingProfile.edit(decodedData));
        assertEquals(test, String.valueOf(decodedData.getData()));

        decodedData.String.setValue("001P234567890");
        test = "001P234567890";
        // With the empty profile name selected, edit still returns 0 but leaves the data exactly
        // as scanned.
        assertEquals(0L, scanAPI.InitializeDataEditingProfile(""));
        assertEquals(0L, scanAPI.m_DataEditingProfile.edit(decodedData));
        assertEquals(test, String.valueOf(decodedData.getData()));

        // 002P234567890 lacks the 001 prefix in the Wine Collection trigger, so the text is
        // expected to come back unchanged.
        decodedData.String.setValue("002P234567890");
        test = "002P234567890";
        assertEquals(0L, scanAPI.InitializeDataEditingProfile("Wine Collection"));
        assertEquals(0L, scanAPI.m_DataEditingProfile.edit(decodedData));
        assertEquals(test, String.valueOf(decodedData.getData()));

        decodedData.String.setValue("001P234567890");
        // The same data that was rewritten before now carries the Code 93 id and name, which are
        // not in the trigger's Symbology list, so no edit is expected.
        decodedData.SymbologyID = 14;
        decodedData.SymbologyName.setValue("Code 93");
        test = "001P234567890";
        assertEquals(0L, scanAPI.InitializeDataEditingProfile("Wine Collection"));
        assertEquals(0L, scanAPI.m_DataEditingProfile.edit(decodedData));
        assertEquals(test, String.valueOf(decodedData.getData()));

        // 17 characters, above the trigger's MaxLength of 13, so the profile must not apply even
        // though the prefix, symbology and P all match.
        decodedData.String.setValue("001P234567890AAAA");
        decodedData.SymbologyID = 15;
        decodedData.SymbologyName.setValue("Code 128");
        test = "001P234567890AAAA";
        assertEquals(0L, scanAPI.InitializeDataEditingProfile("Wine Collection"));
        assertEquals(0L, scanAPI.m_DataEditingProfile.edit(decodedData));
        assertEquals(test, String.valueOf(decodedData.getData()));
    }


    /**
     * Same checks as above, but the profile is chosen by writing CurrentProfile into the
     * configuration and then calling LoadDataEditingCurrentProfile. The test expects the name
     * passed to WriteCurrentProfile to be the one the next load applies.
     */
    public void testLoadDataEditingCurrentProfile() {
        SktConfigurationTestFixture config = new SktConfigurationTestFixture(kpszXmlTestContent);

        SktScanAPI scanAPI = new SktScanAPI(null);
        scanAPI.SetScanApiConfiguration(config);

        SktScanTypes.TSktScanDecodedData decodedData= new SktScanTypes.TSktScanDecodedData();
        String test;

        assertEquals(0L, scanAPI.Initialize(false));

        // kpszXmlTestContent starts with an empty CurrentProfile, so a profile name has to be
        // written before the load for the Product rewrite to happen.
        assertEquals(0L, config.WriteCurrentProfile("Wine Collection"));
        assertEquals(0L, scanAPI.LoadDataEditingCurrentProfile());
        decodedData.String.setValue("001P234567890");
        decodedData.SymbologyID = 15;
        decodedData.SymbologyName.setValue("Code 128");

        test = "ProductP234567890";
        assertEquals(0L, scanAPI.m_DataEditingProfile.edit(decodedData));
        assertEquals(test, String.valueOf(decodedData.getData()));

        decodedData.String.setValue("001P234567890");
        test = "001P234567890";
        // Writing an empty name and reloading switches edit back to returning the scanned text
        // unchanged.
        assertEquals(0L, config.WriteCurrentProfile(""));
        assertEquals(0L, scanAPI.LoadDataEditingCurrentProfile());
        assertEquals(0L, scanAPI.m_DataEditingProfile.edit(decodedData));
        assertEquals(test, String.valueOf(decodedData.getData()));

        // Writing the name again after the reset shows that a profile can be reinstated, which
        // restores the Product rewrite on the same input.
        assertEquals(0L, config.WriteCurrentProfile("Wine Collection"));
        assertEquals(0L, scanAPI.LoadDataEditingCurrentProfile());
        decodedData.String.setValue("001P234567890");
        test = "ProductP234567890";
        assertEquals(0L, scanAPI.m_DataEditingProfile.edit(decodedData));
        assertEquals(test, String.valueOf(decodedData.getData()));
    }


}
