/*
 * Makes a fresh SktOperation each time a template names an operation.
 */
package com.BelvoMex.ScanAPICore;

public interface SktOperationFactory {
    public SktOperation create();
}
