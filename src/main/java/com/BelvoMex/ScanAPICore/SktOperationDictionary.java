/*
 * Maps operation names to factories in a HashMap that exists only after initialize. Before that,
 * add returns NOT_INITIALIZED and getValue returns null.
 */
package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

import java.util.HashMap;

/** The operations that a data-editing template may name, each with the factory that makes it. */
public class SktOperationDictionary {
    private HashMap<String, SktOperationFactory> m_Factories;

    public long initialize() {
        m_Factories = new HashMap<String, SktOperationFactory>();
        return SktScanErrors.NO_ERROR;
    }

    public long add(String name, SktOperationFactory factory) {
        if (m_Factories == null)
            return SktScanErrors.NOT_INITIALIZED;
        // Adding a name again replaces its factory.
        m_Factories.put(name, factory);
        return SktScanErrors.NO_ERROR;
    }

    public SktOperationFactory getValue(char[] name, int length) {
        // Only the first length characters of name form the key, and lookup is exact and
        // case-sensitive.
        return m_Factories == null ? null : m_Factories.get(new String(name, 0, length));
    }
}
