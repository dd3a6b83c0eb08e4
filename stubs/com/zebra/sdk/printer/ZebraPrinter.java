// Stand-in for the Zebra SDK's ZebraPrinter: CPCL commands sent over a connection.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

import java.util.Map;
import java.util.TreeMap;

public class ZebraPrinter {
	private final Connection connection;

	ZebraPrinter(Connection connection) {
		this.connection = connection;
	}

	public PrinterStatus getCurrentStatus() {
		return new PrinterStatus(connection.isConnected());
	}

	/** "! UF name" prints the format stored under that name, with the variables' values in key order, one a line. */
	public void printStoredFormat(String formatName, Map<Integer, String> vars) throws ConnectionException {
		StringBuilder command = new StringBuilder("! UF " + formatName + "\n");
		for (String value : new TreeMap<Integer, String>(vars).values())
			command.append(value).append("\n");
		connection.write(command.toString().getBytes());
	}
}
