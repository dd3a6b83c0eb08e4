// Stand-in for the Zebra SDK's ZebraPrinterLanguageUnknownException: a printer whose command
// language could not be told.
package com.zebra.sdk.printer;

public class ZebraPrinterLanguageUnknownException extends Exception {
}
