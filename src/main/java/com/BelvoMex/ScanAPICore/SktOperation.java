package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

import java.util.ArrayList;

/**
 * One operation of a data-editing template. Each of its arguments is an expression: a list of
 * operations whose results are joined.
 */
public abstract class SktOperation {
    final int m_ArgumentCount;
    final ArrayList<ArrayList<SktOperation>> m_Arguments = new ArrayList<ArrayList<SktOperation>>();

    protected SktOperation(int argumentCount) {
        m_ArgumentCount = argumentCount;
    }

    /** Writes the result of the operation on the arguments' values into result[0]. */
    protected abstract long run(SktDataEditingProfile profile, String[] arguments, String[] result);

    static long evaluate(ArrayList<SktOperation> expression, SktDataEditingProfile profile, String[] result) {
        StringBuilder text = new StringBuilder();
        for (SktOperation operation : expression) {
            String[] arguments = new String[operation.m_ArgumentCount];
            long nResult = SktScanErrors.NO_ERROR;
            for (int i = 0; i < arguments.length && SktScanErrors.SKTSUCCESS(nResult); i++) {
                nResult = evaluate(operation.m_Arguments.get(i), profile, result);
                arguments[i] = result[0];
            }
            if (SktScanErrors.SKTSUCCESS(nResult))
                nResult = operation.run(profile, arguments, result);
            if (!SktScanErrors.SKTSUCCESS(nResult))
                return nResult;
            text.append(result[0]);
        }
        result[0] = text.toString();
        return SktScanErrors.NO_ERROR;
    }

    /** The number that text begins with, or -1 when it doesn't begin with one. */
    protected static int readNumber(String text) {
        return new SktParsingString(text).isNumber() ? Integer.parseInt(text.split("\\D", 2)[0]) : -1;
    }
}
