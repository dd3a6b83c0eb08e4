/*
 * Builds a one-argument operation that reads its argument as hexadecimal and turns it into a
 * single character.
 */
package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

/** {EscapeCharacter(hex)}: the character of that hexadecimal code. */
public class SktOperationFactoryEscapeCharacter implements SktOperationFactory {
    public SktOperation create() {
        return new SktOperation(1) {
            @Override
            protected long run(SktDataEditingProfile profile, String[] arguments, String[] result) {
                try {
                    // "0D" gives the character with code 13. Empty or non-hexadecimal text throws
                    // here and becomes INVALID_PARAMETER.
                    result[0] = String.valueOf((char) Integer.parseInt(arguments[0], 16));
                    return SktScanErrors.NO_ERROR;
                } catch (NumberFormatException e) {
                    return SktScanErrors.INVALID_PARAMETER;
                }
            }
        };
    }
}
