/*
 * Unit tests for a mutable character buffer used in template parsing. They cover construction,
 * copying, extraction, searching, number detection and removal. Extract, ExtractBefore and Remove
 * change the source buffer in place as well as returning a result, so the assertions check both
 * the returned piece and what is left in the source.
 */
package com.BelvoMex.ScanAPICore;

import junit.framework.TestCase;

public class SktParsingStringTest extends TestCase {

    public void testSktParsingString() {

        // A default buffer has length 0, a null character array and flag 0, so isEmpty is true.
        SktParsingString string1 = new SktParsingString();

        assertEquals(0, string1.getLength());
        assertNull(string1.getString());
        assertEquals(0, string1.getFlag());
    }

    public void testSktParsingStringString() {

        String string = "This is a string for test";
        SktParsingString string1 = new SktParsingString(string);

        assertEquals(string.length(), string1.getLength());
        assertEquals(0, string.compareTo(String.valueOf(string1.getString())));

        assertEquals(0, string1.getFlag());

    }

    public void testSktParsingStringSktParsingString() {

        String string = "this is a string for test";
        SktParsingString string1 = new SktParsingString(string);
        // The copy has the same length and characters as the source buffer.
        SktParsingString string2 = new SktParsingString(string1);

        assertEquals(string.length(), string2.getLength());
        assertEquals(0, string.compareTo(String.valueOf(string2.getString())));
    }

    public void testExtract() {

        String string1 = "string";
        String testString = "This is a {" + string1 + "} test!";
        SktParsingString parsingString1 = new SktParsingString(testString);

        assertEquals(testString.length(), parsingString1.getLength());

        // For "This is a {string} test!" the result is "string", without the braces. The source
        // drops "This is a " and the inner text and keeps "{} test!".
        SktParsingString parsingString2 = parsingString1.Extract('{', '}');

        assertEquals(string1.length(), parsingString2.getLength());
        assertEquals(0, string1.compareTo(String.valueOf(parsingString2.getString())));
        assertEquals(0, "{} test!".compareTo(String.valueOf(parsingString1.getString())));
    }

    public void testExtractBefore() {

        String string1 = "This is a ";
        String testString = string1 + "{string} test!";
        SktParsingString parsingString1 = new SktParsingString(testString);

        assertEquals(testString.length(), parsingString1.getLength());
        assertEquals(0, testString.compareTo(String.valueOf(parsingString1.getString())));

        // test extraction before '{'
        SktParsingString parsingString2 = parsingString1.ExtractBefore('{');

        // Everything before the first '{' is returned, which is the 10 characters "This is a ".
        // The source now begins at that brace.
        assertEquals(string1.length(), parsingString2.getLength());
        assertEquals(0, string1.compareTo(String.valueOf(parsingString2.getString())));

        // test the original shortened string
        String.valueOf(parsingString1.getString());
        assertEquals(0, "{string} test!".compareTo(String.valueOf(parsingString1.getString())));
    }

    public void testExtractBeforeIndex() {

        String firstTestString = "This is a test string!";
        SktParsingString parsingString = new SktParsingString(firstTestString);
        char index = 'a';
        // Extraction stops at the first 'a', at index 8, so "This is " comes back even though more
        // 'a's follow.
        SktParsingString resultString = parsingString.ExtractBefore(index);
        assertEquals(0, "This is ".compareTo(String.valueOf(resultString.getString())));
    }

    public void testIsEmpty() {

        SktParsingString string1 = new SktParsingString();

        assertTrue(string1.isEmpty());
        string1.WriteString("This is a test string");
        assertFalse(string1.isEmpty());
    }

    public void testIsNumber() {

        {
            // simple number
            SktParsingString strNumber = new SktParsingString("1234");
            assertEquals(true, strNumber.isNumber());
        }
        {
            // pure string
            SktParsingString strNumber = new SktParsingString("ABC !@#$%^&* 123456");
            assertEquals(false, strNumber.isNumber());
        }
        {
            // number followed by a string
            SktParsingString strNumber = new SktParsingString("1234 ABCDEF");
            // A leading run of digits is enough for isNumber, even with letters after it. Text
            // that starts with a letter is not a number, even if it contains digits.
            assertEquals(true, strNumber.isNumber());
        }
    }

    public void testWriteString()
    {
        String testString = "This is a test string";
        SktParsingString parsingString = new SktParsingString();

        // WriteString returns 0 and fills an empty buffer, setting its length to that of the text.
        long errorReturnValue = parsingString.WriteString(testString);
        assertEquals(0, errorReturnValue);
        assertEquals(testString.length(), parsingString.getLength());
        assertEquals(0, testString.compareTo(String.valueOf(parsingString.getString())));
    }

    public void testSetFlag() {

        SktParsingString string1 = new SktParsingString();

        assertEquals(0, string1.getFlag());
        string1.setFlag(29);
        assertEquals(29, string1.getFlag());
    }

    public void testFind() {

        String testString1 = "this is a string test";
        SktParsingString string1 = new SktParsingString(testString1);

        // find gives the same index as String.indexOf for the first match, which is 8 for 'a'
        // here.
        assertEquals(testString1.indexOf('a'), string1.find('a'));
    }

    public void testRemove() {

        String testString = "this is a string{}test";
        String removeStringTest = "remove";
        SktParsingString stringToRemove = new SktParsingString(removeStringTest);
        SktParsingString string = new SktParsingString(testString);

        // Removing text that is absent returns -17 and leaves the buffer unchanged.
        assertEquals(-17L, string.Remove(stringToRemove));
        assertEquals(testString, String.valueOf(string.getString()));

        removeStringTest = "{}";
        stringToRemove = new SktParsingString(removeStringTest);
        // Removing "{}" drops everything up to and including the match, so "this is a
        // string{}test" becomes "test".
        assertEquals(0, string.Remove(stringToRemove));
        assertEquals("test", String.valueOf(string.getString()));
    }
}
