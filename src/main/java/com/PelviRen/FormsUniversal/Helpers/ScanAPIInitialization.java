/*
 * Opens a scan API on a separate thread and passes the result code from Open to a callback, so the
 * caller starts this thread and waits for completed.
 */
package com.PelviRen.FormsUniversal.Helpers;

import com.BelvoMex.ScanAPI.ISktScanApi;

public class ScanAPIInitialization extends Thread {
    private ISktScanApi _scanAPI = null;
    private ICallback _callback = null;

    public interface ICallback {
        public void completed(long result);
    }

    public ScanAPIInitialization(
            ISktScanApi scanApi,
            ICallback callback){
        _scanAPI = scanApi;
        _callback = callback;
    }

    public void run(){
        long result = _scanAPI.Open(null);
        // When the thread is started with start(), completed runs on this worker thread, not on
        // the caller's thread.
        _callback.completed(result);
    }
}
