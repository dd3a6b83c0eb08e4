// Stand-in for the Zebra SDK's ConnectionException: a printer link that failed.
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {
	public ConnectionException(String message) {
		super(message);
	}
}
