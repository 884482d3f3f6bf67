/*
 * Sends a request over a PrinterConnection and returns the raw response bytes, bounded by a buffer
 * size and a wait time.
 */
package com.zebra.sdk.comm.bluetooth;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.PrinterConnection;

public interface ResponseCollector {
	
	byte[] exchange(PrinterConnection connection, int maxBufferSize, int maxWaitTime) throws ConnectionException;

}
