/*
 * Builds a one-argument operation that lower-cases its evaluated argument.
 */
package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

/** {MakeLowerCase(text)}: the text in lower case. */
public class SktOperationFactoryMakeLowerCase implements SktOperationFactory {
    public SktOperation create() {
        return new SktOperation(1) {
            @Override
            protected long run(SktDataEditingProfile profile, String[] arguments, String[] result) {
                // toLowerCase without a locale argument follows the device's default locale.
                result[0] = arguments[0].toLowerCase();
                return SktScanErrors.NO_ERROR;
            }
        };
    }
}
