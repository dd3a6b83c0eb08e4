/*
 * Builds a zero-argument operation that yields the text the profile recorded for the scan being
 * edited.
 */
package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

/** {DecodedData()}: the data as it was decoded. */
public class SktOperationFactoryDecodedData implements SktOperationFactory {
    public SktOperation create() {
        return new SktOperation(0) {
            @Override
            protected long run(SktDataEditingProfile profile, String[] arguments, String[] result) {
                // Set by SktDataEditingProfile.edit before evaluation starts.
                result[0] = profile.getOriginalDecodedData();
                return SktScanErrors.NO_ERROR;
            }
        };
    }
}
