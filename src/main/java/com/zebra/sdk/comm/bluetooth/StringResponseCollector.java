/*
 * Sends a fixed string, set at construction, to a PrinterConnection and returns the reply bytes.
 * exchange and transceive pass the caller's limits straight to sendAndWaitForResponse.
 * transceiveWithSettings reads the limits from the connection and asks for a validated response
 * with default SettingsOptions.
 */
package com.zebra.sdk.comm.bluetooth;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.PrinterConnection;
import com.zebra.sdk.settings.internal.SettingsOptions;

public class StringResponseCollector implements ResponseCollector {
	private String data = "";
	
	public StringResponseCollector(String data) {
		this.data = data;
	}
	
	@Override
	public byte[] exchange(PrinterConnection connection, int maxBufferSize,
			int maxWaitTime) throws ConnectionException {
		
		// Passes a null charset to sendAndWaitForResponse.
		return transceive(connection, maxBufferSize, maxWaitTime, null);
	}
	
	public byte[] transceive(PrinterConnection connection, int maxBufferSize, int maxWaitTime, String charset) 
			throws ConnectionException {
		
		// getBytes() encodes with the platform default charset; the charset argument is only
		// handed to the connection.
		return connection.sendAndWaitForResponse(this.data.getBytes(), maxBufferSize, maxWaitTime, charset);
	}
	
	public byte[] transceiveWithSettings(PrinterConnection connection) throws ConnectionException {
		// This local shadows the field and holds the field's encoded bytes.
		byte[] data = this.data.getBytes();
		int maxBufferSize = connection.getMaxBufferSize();
		int maxWaitTime = connection.getMaxWaitTime();
		
		SettingsOptions settingsOptions = new SettingsOptions();
		
		
		return connection.sendAndWaitForValidResponse(data, maxBufferSize, maxWaitTime, settingsOptions);
	}
}
