/*
 * Builds a two-argument operation that drops a leading count of characters from its first
 * argument.
 */
package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

/** {TruncateFromBeginning(text,count)}: the text without its first count characters. */
public class SktOperationFactoryTruncateFromBeginning implements SktOperationFactory {
    public SktOperation create() {
        return new SktOperation(2) {
            @Override
            protected long run(SktDataEditingProfile profile, String[] arguments, String[] result) {
                int count = readNumber(arguments[1]);
                if (count < 0 || count > arguments[0].length())
                    return SktScanErrors.INVALID_PARAMETER;
                // For "ABCDE" and count 2 the result is "CDE"; a count equal to the length gives
                // an empty string.
                result[0] = arguments[0].substring(count);
                return SktScanErrors.NO_ERROR;
            }
        };
    }
}
