/*
 * Common surface of a link: its output stream, its input stream, and close.
 */
package com.zebra.sdk.comm.bluetooth;

import java.io.InputStream;
import java.io.OutputStream;

public interface Connection {

	OutputStream getOutputStream();
	
	InputStream getInputStream();
	
	void close();
}
