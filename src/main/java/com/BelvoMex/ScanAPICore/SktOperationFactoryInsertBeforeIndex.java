/*
 * Builds a three-argument operation that splices its third argument into the first at the position
 * the second names.
 */
package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

/** {InsertBeforeIndex(text,index,insert)}: the text with insert put before that index. */
public class SktOperationFactoryInsertBeforeIndex implements SktOperationFactory {
    public SktOperation create() {
        return new SktOperation(3) {
            @Override
            protected long run(SktDataEditingProfile profile, String[] arguments, String[] result) {
                int index = readNumber(arguments[1]);
                if (index < 0 || index > arguments[0].length())
                    return SktScanErrors.INVALID_PARAMETER;
                // Inserting "-" into "ABCD" at 2 gives "AB-CD"; an index equal to the length
                // appends.
                result[0] = arguments[0].substring(0, index) + arguments[2] + arguments[0].substring(index);
                return SktScanErrors.NO_ERROR;
            }
        };
    }
}
