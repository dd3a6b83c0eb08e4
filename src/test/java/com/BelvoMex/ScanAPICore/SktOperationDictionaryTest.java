package com.BelvoMex.ScanAPICore;

import junit.framework.TestCase;

public class SktOperationDictionaryTest extends TestCase {

	public void testInitialize() {

		SktOperationDictionary dictionary = new SktOperationDictionary();
		assertEquals(0, dictionary.initialize());
	}

	public void testGetValue() {

		SktOperationDictionary dictionary = new SktOperationDictionary();

		// the dictionary is not initialized yet, so the lookup finds nothing
		assertNull(dictionary.getValue("DummyCommand".toCharArray(), "DummyCommand".length()));

		// add fails with -19 until initialize has been called.
		assertEquals(-19L, dictionary.add("DummyCommand", new SktOperationFactoryMakeLowerCase()));
		assertEquals(0, dictionary.initialize());
		assertEquals(0, dictionary.add("DummyCommand", new SktOperationFactoryMakeLowerCase()));

		// this call must not return null because db was initialized
		assertNotNull(dictionary.getValue("DummyCommand".toCharArray(), "DummyCommand".length()));
	}
}
