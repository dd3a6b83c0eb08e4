package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

/** Where the ScanAPI keeps its configuration document. */
public abstract class SktConfigurationBase {

    protected abstract long RetrieveConfiguration(SktConfigXml ConfigXml);

    protected abstract long SaveConfiguration(SktConfigXml ConfigXml);

    /** Names the data-editing profile that LoadDataEditingCurrentProfile loads; empty for none. */
    public long WriteCurrentProfile(String profileName) {
        SktConfigXml configXml = new SktConfigXml();
        long nResult = RetrieveConfiguration(configXml);
        if (SktScanErrors.SKTSUCCESS(nResult))
            nResult = configXml.setCurrentProfile(profileName);
        if (SktScanErrors.SKTSUCCESS(nResult))
            nResult = SaveConfiguration(configXml);
        return nResult;
    }
}
