package com.BelvoMex.ScanAPI;

/** The results of the ScanAPI's calls: zero or more is success, a negative value an error. */
public final class SktScanErrors {
    public static final long NO_ERROR = 0;
    public static final long NOT_FOUND = -17;
    public static final long INVALID_PARAMETER = -18;
    public static final long NOT_INITIALIZED = -19;
    public static final long INVALID_FORMAT = -52;
    public static final long UNCLOSED_DELIMITER = -85;

    public static boolean SKTSUCCESS(long result) {
        return result >= NO_ERROR;
    }
}
