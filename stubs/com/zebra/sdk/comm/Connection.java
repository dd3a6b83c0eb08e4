// Stand-in for the Zebra SDK's Connection: a link to a printer.
package com.zebra.sdk.comm;

public interface Connection {
	void open() throws ConnectionException;

	void close() throws ConnectionException;

	void write(byte[] data) throws ConnectionException;

	boolean isConnected();
}
