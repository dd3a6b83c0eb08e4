/*
 * Plain holders for ScanAPI values: a settable string wrapper, and a decoded-data record whose
 * getData copies its string's value into a new char array, so that value must be set first.
 */
package com.BelvoMex.ScanAPICore;

public class SktScanTypes {

    public static class TSktScanString {
        private String m_Value;

        public String getValue() {
            return m_Value;
        }

        public void setValue(String value) {
            m_Value = value;
        }
    }

    public static class TSktScanDecodedData {
        public int SymbologyID;
        public final TSktScanString String = new TSktScanString();
        public final TSktScanString SymbologyName = new TSktScanString();

        public char[] getData() {
            return String.getValue().toCharArray();
        }
    }
}
