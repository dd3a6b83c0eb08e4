// Stand-in for the Zebra SDK's PrinterStatus. The printer is not asked: it counts as ready
// while its connection is open, and no fault is ever reported.
package com.zebra.sdk.printer;

public class PrinterStatus {
	public boolean isReadyToPrint;
	public boolean isPaused;
	public boolean isHeadOpen;
	public boolean isPaperOut;

	PrinterStatus(boolean isReadyToPrint) {
		this.isReadyToPrint = isReadyToPrint;
	}
}
