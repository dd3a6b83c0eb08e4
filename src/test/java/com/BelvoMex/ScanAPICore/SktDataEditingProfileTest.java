/*
 * Unit tests for a data-editing profile: how it parses an edit template, how it rewrites decoded
 * scan data in place, and how trigger conditions decide whether an edit applies. Most tests build
 * a fresh profile, but testEdit reuses one profile and one decoded-data object, so each step
 * resets the string to 1234567890. When a trigger fails, edit still returns 0 and leaves the data
 * unchanged. Trigger conditions of different kinds stay in force together until resetTrigger
 * clears them.
 */
package com.BelvoMex.ScanAPICore;

import junit.framework.TestCase;

public class SktDataEditingProfileTest extends TestCase {

	public void testParse() {

		SktDataEditingProfile profile = new SktDataEditingProfile();
		// A template must open with {}. Null and the short "12" both give -18, a doubled opening
		// brace gives -85, and the longer text with no leading {} gives -52.
		assertEquals(-18L, profile.parse(null));
		assertEquals(-18L, profile.parse("12"));
		assertEquals(-85L, profile.parse("{{this is a test"));
		assertEquals(-52L, profile.parse("this is a test"));
		assertEquals(0, profile.parse("{}this is a test"));
		// Text after {} can mix literal characters with operation calls such as DecodedData(), and
		// parse returns 0.
		assertEquals(0, profile.parse("{}this is a test{DecodedData()}"));
	}

	public void testEdit() {

		String expectedString1 = "Prefix1234567890Suffix";
		String expectedString2 = "1234567890";

		SktDataEditingProfile profile = new SktDataEditingProfile();

		SktScanTypes.TSktScanDecodedData decodedData = new SktScanTypes.TSktScanDecodedData();
		decodedData.SymbologyID = 15;
		decodedData.String.setValue("1234567890");
		decodedData.SymbologyName.setValue("Code 128");

		// With no trigger set, the template applies to every scan, so the decoded string becomes
		// Prefix + 1234567890 + Suffix.
		assertEquals(0, profile.parse("{}Prefix{DecodedData()}Suffix"));
		assertEquals(0, profile.edit(decodedData));
		assertEquals(expectedString1, decodedData.String.getValue());
		// edit writes its result back into decodedData.String, so the original value is restored
		// before each later step.
		decodedData.String.setValue("1234567890");

		// The scan has symbology 15 and the only listed trigger is 11, so edit returns 0 but the
		// string is left as it was.
		assertEquals(0, profile.addTriggerSymbology(11));
		assertEquals(0, profile.edit(decodedData));
		assertEquals(expectedString2, decodedData.String.getValue());
		decodedData.String.setValue("1234567890");

		// The list now holds 11 and 15, and one matching entry is enough for the edit to apply
		// after the template is parsed again.
		assertEquals(0, profile.addTriggerSymbology(15));
		assertEquals(0, profile.parse("{}Prefix{DecodedData()}Suffix"));
		assertEquals(0, profile.edit(decodedData));
		assertEquals(expectedString1, decodedData.String.getValue());
		decodedData.String.setValue("1234567890");

		// A starts-with trigger of "Test" fails for "1234567890". Setting "123" next replaces it
		// and the edit applies again.
		assertEquals(0, profile.writeTriggerStartsWith("Test"));
		assertEquals(0, profile.edit(decodedData));
		assertEquals(expectedString2, decodedData.String.getValue());
		decodedData.String.setValue("1234567890");

		assertEquals(0, profile.writeTriggerStartsWith("123"));
		assertEquals(0, profile.edit(decodedData));
		assertEquals(expectedString1, decodedData.String.getValue());
		decodedData.String.setValue("1234567890");

		// The ends-with and contains checks work the same way. The earlier starts-with "123" stays
		// active and still matches, so only the new condition changes the outcome.
		assertEquals(0, profile.writeTriggerEndsWith("Test"));
		assertEquals(0, profile.edit(decodedData));
		assertEquals(expectedString2, decodedData.String.getValue());
		decodedData.String.setValue("1234567890");

		assertEquals(0, profile.writeTriggerEndsWith("890"));
		assertEquals(0, profile.edit(decodedData));
		assertEquals(expectedString1, decodedData.String.getValue());
		decodedData.String.setValue("1234567890");

		assertEquals(0, profile.writeTriggerContains("Test"));
		assertEquals(0, profile.edit(decodedData));
		assertEquals(expectedString2, decodedData.String.getValue());
		decodedData.String.setValue("1234567890");

		assertEquals(0, profile.writeTriggerContains("456"));
		assertEquals(0, profile.edit(decodedData));
		assertEquals(expectedString1, decodedData.String.getValue());
		decodedData.String.setValue("1234567890");

		// The data has 10 characters. A minimum of 15 blocks the edit, 10 passes (the bound is
		// inclusive) and 5 passes.
		assertEquals(0, profile.writeTriggerMinimumSize(15));
		assertEquals(0, profile.edit(decodedData));
		assertEquals(expectedString2, decodedData.String.getValue());
		decodedData.String.setValue("1234567890");

		assertEquals(0, profile.writeTriggerMinimumSize(10));
		assertEquals(0, profile.edit(decodedData));
		assertEquals(expectedString1, decodedData.String.getValue());
		decodedData.String.setValue("1234567890");

		assertEquals(0, profile.writeTriggerMinimumSize(5));
		assertEquals(0, profile.edit(decodedData));
		assertEquals(expectedString1, decodedData.String.getValue());
		decodedData.String.setValue("1234567890");

		// A maximum of 1 blocks the edit, 10 passes (the bound is inclusive) and 15 passes. The
		// starts, ends and contains conditions set earlier still hold for this data.
		assertEquals(0, profile.writeTriggerMaximumSize(1));
		assertEquals(0, profile.edit(decodedData));
		assertEquals(expectedString2, decodedData.String.getValue());
		decodedData.String.setValue("1234567890");

		assertEquals(0, profile.writeTriggerMaximumSize(10));
		assertEquals(0, profile.edit(decodedData));
		assertEquals(expectedString1, decodedData.String.getValue());
		decodedData.String.setValue("1234567890");

		assertEquals(0, profile.writeTriggerMaximumSize(15));
		assertEquals(0, profile.edit(decodedData));
		assertEquals(expectedString1, decodedData.String.getValue());
		decodedData.String.setValue("1234567890");

		// resetTrigger clears every condition and removeAllOperations drops the parsed operations,
		// so the new template is not added to the old one.
		assertEquals(0, profile.resetTrigger());
		profile.removeAllOperations();
		assertEquals(0, profile.parse("{}Prefix{DecodedDataWithoutTrailer()}Suffix{EscapeCharacter(0d)}"));
		assertEquals(0, profile.edit(decodedData));
		// The expected result shows that DecodedDataWithoutTrailer gives the full 1234567890 for
		// this data and EscapeCharacter(0d) appends a carriage return.
		assertEquals("Prefix1234567890Suffix\r", decodedData.String.getValue());
	}

	/**
	 * Adding a symbology ID already in the list, 15 here, still returns 0.
	 */
	public void testTriggerSymbology() {

		SktDataEditingProfile profile = new SktDataEditingProfile();

		assertEquals(0, profile.resetTrigger());
		assertEquals(0, profile.addTriggerSymbology(15));
		assertEquals(0, profile.addTriggerSymbology(11));
		assertEquals(0, profile.addTriggerSymbology(14));
		assertEquals(0, profile.addTriggerSymbology(7));
		assertEquals(0, profile.addTriggerSymbology(15));
	}

	/**
	 * Null and empty patterns are accepted with a return of 0, the same as normal text.
	 */
	public void testWriteTriggerStartsEndsWithContains() {

		SktDataEditingProfile profile = new SktDataEditingProfile();

		assertEquals(0, profile.writeTriggerStartsWith(null));
		assertEquals(0, profile.writeTriggerStartsWith(""));
		assertEquals(0, profile.writeTriggerStartsWith("Test"));

		assertEquals(0, profile.writeTriggerEndsWith(null));
		assertEquals(0, profile.writeTriggerEndsWith(""));
		assertEquals(0, profile.writeTriggerEndsWith("Test"));

		assertEquals(0, profile.writeTriggerContains(null));
		assertEquals(0, profile.writeTriggerContains(""));
		assertEquals(0, profile.writeTriggerContains("Test"));

	}

	/**
	 * Zero and negative sizes are accepted with 0, so the return code does not check the range.
	 */
	public void testWriteTriggerMinimumMaximumSize()
	{
		SktDataEditingProfile profile = new SktDataEditingProfile();

		assertEquals(0, profile.writeTriggerMinimumSize(0));
		assertEquals(0, profile.writeTriggerMinimumSize(-1));
		assertEquals(0, profile.writeTriggerMinimumSize(3));

		assertEquals(0, profile.writeTriggerMaximumSize(0));
		assertEquals(0, profile.writeTriggerMaximumSize(-1));
		assertEquals(0, profile.writeTriggerMaximumSize(3));
	}

	/**
	 * The stored original data reads back exactly as written, including an empty string.
	 */
	public void testGetOriginalDecodedData()
	{
		SktDataEditingProfile profile = new SktDataEditingProfile();

		assertEquals(0, profile.writeOriginalDecodedData("1234567890"));
		assertEquals("1234567890", profile.getOriginalDecodedData());

		assertEquals(0, profile.writeOriginalDecodedData(""));
		assertEquals("", profile.getOriginalDecodedData());
	}

	/**
	 * With no conditions set, any scan passes. Adding only 14 makes a symbology-15 scan fail, and
	 * adding 15 as well makes it pass again.
	 */
	public void testCheckIfTriggerConditionsAreMet()
	{
		SktDataEditingProfile profile = new SktDataEditingProfile();

        SktScanTypes.TSktScanDecodedData decodedData = new SktScanTypes.TSktScanDecodedData();
		decodedData.SymbologyID = 15;
		decodedData.String.setValue("1234567890");
		decodedData.SymbologyName.setValue("Code 128");

		boolean isMet = profile.checkIfTriggerConditionsAreMet(decodedData);
		assertEquals(true, isMet);

		assertEquals(0, profile.addTriggerSymbology(14));
		isMet = profile.checkIfTriggerConditionsAreMet(decodedData);
		assertEquals(false, isMet);

		assertEquals(0, profile.addTriggerSymbology(15));
		isMet = profile.checkIfTriggerConditionsAreMet(decodedData);
		assertEquals(true, isMet);

		// An empty starts-with pattern counts as a match. "23" fails because the data begins with
		// "1".
		assertEquals(0, profile.writeTriggerStartsWith(""));
		isMet = profile.checkIfTriggerConditionsAreMet(decodedData);
		assertEquals(true, isMet);

		assertEquals(0, profile.writeTriggerStartsWith("23"));
		isMet = profile.checkIfTriggerConditionsAreMet(decodedData);
		assertEquals(false, isMet);

		assertEquals(0, profile.writeTriggerStartsWith("123"));
		isMet = profile.checkIfTriggerConditionsAreMet(decodedData);
		assertEquals(true, isMet);

		assertEquals(0, profile.writeTriggerEndsWith(""));
		isMet = profile.checkIfTriggerConditionsAreMet(decodedData);
		assertEquals(true, isMet);

		// "12" is not at the end of "1234567890", so the check fails, while "890" matches.
		assertEquals(0, profile.writeTriggerEndsWith("12"));
		isMet = profile.checkIfTriggerConditionsAreMet(decodedData);
		assertEquals(false, isMet);

		assertEquals(0, profile.writeTriggerEndsWith("890"));
		isMet = profile.checkIfTriggerConditionsAreMet(decodedData);
		assertEquals(true, isMet);
	}

	public void testDoesStartWith() {

		SktDataEditingProfile profile = new SktDataEditingProfile();

		// The pattern comes first and the data second. "234" occurs in the data, but not at index
		// 0.
		boolean doesStartWithString = profile.doesStartWith("234", "1234567890");
		assertEquals(false, doesStartWithString);

		doesStartWithString = profile.doesStartWith("123", "1234567890");
		assertEquals(true, doesStartWithString);
	}

	public void testDoesEndWith() {

		SktDataEditingProfile profile = new SktDataEditingProfile();

		// "789" sits just before the final 0, so it is not a suffix.
		boolean doesEndWithString = profile.doesEndWith("789", "1234567890");
		assertEquals(false, doesEndWithString);

		doesEndWithString = profile.doesEndWith("7890", "1234567890");
		assertEquals(true, doesEndWithString);
	}

	public void testDoesContain() {

		SktDataEditingProfile profile = new SktDataEditingProfile();

		// "4321" is the reversed run, so it does not appear in "1234567890", while "567" does.
		boolean doesContainString = profile.doesContain("4321", "1234567890");
		assertEquals(false, doesContainString);

		doesContainString = profile.doesContain("567", "1234567890");
		assertEquals(true, doesContainString);
	}

	/**
	 * writeOriginalDecodedData returns 0 for normal, empty and null input.
	 */
	public void testWriteOriginalDecodedData()
	{
		SktDataEditingProfile profile = new SktDataEditingProfile();

		assertEquals(0, profile.writeOriginalDecodedData("1234567890"));
		assertEquals(0, profile.writeOriginalDecodedData(""));
		assertEquals(0, profile.writeOriginalDecodedData(null));
	}
}
