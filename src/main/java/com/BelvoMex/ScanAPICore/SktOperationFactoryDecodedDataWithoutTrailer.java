/*
 * Builds a zero-argument operation that yields the recorded scan text without its trailing
 * carriage returns and line feeds.
 */
package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

/** {DecodedDataWithoutTrailer()}: the decoded data without the line ends that close it. */
public class SktOperationFactoryDecodedDataWithoutTrailer implements SktOperationFactory {
    public SktOperation create() {
        return new SktOperation(0) {
            @Override
            protected long run(SktDataEditingProfile profile, String[] arguments, String[] result) {
                // Only the final run is removed: "A\nB\r\n" becomes "A\nB".
                result[0] = profile.getOriginalDecodedData().replaceAll("[\\r\\n]+$", "");
                return SktScanErrors.NO_ERROR;
            }
        };
    }
}
