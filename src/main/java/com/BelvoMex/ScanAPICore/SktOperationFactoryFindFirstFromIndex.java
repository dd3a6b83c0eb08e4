/*
 * Builds a four-argument operation whose result is a decimal index, so it can feed the index
 * argument of another operation.
 */
package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

/**
 * {FindFirstFromIndex(text,index,character,offset)}: the index of the first character at or after
 * index, plus offset.
 */
public class SktOperationFactoryFindFirstFromIndex implements SktOperationFactory {
    public SktOperation create() {
        return new SktOperation(4) {
            @Override
            protected long run(SktDataEditingProfile profile, String[] arguments, String[] result) {
                int index = readNumber(arguments[1]);
                int offset = readNumber(arguments[3]);
                // readNumber gives -1 when an argument does not start with a digit, and that is
                // rejected here. So is a character argument that is not exactly one character
                // long.
                if (index < 0 || offset < 0 || arguments[2].length() != 1)
                    return SktScanErrors.INVALID_PARAMETER;
                index = arguments[0].indexOf(arguments[2].charAt(0), index);
                if (index < 0)
                    return SktScanErrors.NOT_FOUND;
                // For text "AB-CD", index 0, character "-" and offset 1, indexOf gives 2 and the
                // result is "3".
                result[0] = String.valueOf(index + offset);
                return SktScanErrors.NO_ERROR;
            }
        };
    }
}
