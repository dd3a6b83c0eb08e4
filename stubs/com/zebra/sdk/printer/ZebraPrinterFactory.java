// Stand-in for the Zebra SDK's ZebraPrinterFactory: the printer on a connection.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;

public class ZebraPrinterFactory {
	/** The printer is taken to speak CPCL; its language is not asked, so nothing is thrown. */
	public static ZebraPrinter getInstance(Connection connection) throws ZebraPrinterLanguageUnknownException {
		return new ZebraPrinter(connection);
	}
}
