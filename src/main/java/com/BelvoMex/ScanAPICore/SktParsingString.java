package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

/** A string that a parser consumes from the front. */
public class SktParsingString {
    private String m_String;
    private int m_Flag;

    public SktParsingString() {
    }

    public SktParsingString(String string) {
        m_String = string;
    }

    public SktParsingString(SktParsingString string) {
        m_String = string.m_String;
        m_Flag = string.m_Flag;
    }

    public int getLength() {
        return m_String == null ? 0 : m_String.length();
    }

    public char[] getString() {
        return m_String == null ? null : m_String.toCharArray();
    }

    public int getFlag() {
        return m_Flag;
    }

    public void setFlag(int flag) {
        m_Flag = flag;
    }

    public boolean isEmpty() {
        return getLength() == 0;
    }

    public boolean isNumber() {
        return !isEmpty() && Character.isDigit(m_String.charAt(0));
    }

    public long WriteString(String string) {
        m_String = string;
        return SktScanErrors.NO_ERROR;
    }

    public int find(char character) {
        return m_String.indexOf(character);
    }

    /**
     * Returns the text between the first open and its matching close, nested pairs included, and
     * keeps open followed by the rest from close on. Returns null when either is missing.
     */
    public SktParsingString Extract(char open, char close) {
        int start = find(open);
        if (start < 0)
            return null;
        int depth = 0;
        for (int i = start + 1; i < m_String.length(); i++) {
            char character = m_String.charAt(i);
            if (character == open) {
                depth++;
            } else if (character == close && depth-- == 0) {
                SktParsingString extracted = new SktParsingString(m_String.substring(start + 1, i));
                m_String = open + m_String.substring(i);
                return extracted;
            }
        }
        return null;
    }

    /** Returns the text before the first character, all of it when there is none, and keeps the rest. */
    public SktParsingString ExtractBefore(char character) {
        int index = find(character);
        if (index < 0)
            index = m_String.length();
        SktParsingString before = new SktParsingString(m_String.substring(0, index));
        m_String = m_String.substring(index);
        return before;
    }

    public long Remove(SktParsingString string) {
        int index = m_String.indexOf(String.valueOf(string.getString()));
        if (index < 0)
            return SktScanErrors.NOT_FOUND;
        m_String = m_String.substring(index + string.getLength());
        return SktScanErrors.NO_ERROR;
    }
}
