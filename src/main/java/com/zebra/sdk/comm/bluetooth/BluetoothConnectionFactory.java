/*
 * Opens an RFCOMM socket to a Bluetooth device found by MAC address, wraps it in a
 * BluetoothSocketConnection and connects it before returning it. The constructor picks the service
 * UUID once from the channel. The status channel gets its own UUID, and every other channel keeps
 * the default. If creating or connecting the socket fails, the caller gets a ConnectionException
 * carrying only the IOException's message.
 */
package com.zebra.sdk.comm.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.zebra.sdk.comm.ConnectionChannel;
import com.zebra.sdk.comm.ConnectionException;

import java.io.IOException;
import java.util.UUID;

public class BluetoothConnectionFactory implements ConnectionFactory {
	private String macAddress;
	/**
	 * Default service record UUID, replaced only when the constructor is given the status channel.
	 */
	private String serviceUuid = "00001101-0000-1000-8000-00805F9B34FB";

	public BluetoothConnectionFactory(String macAddress,
			ConnectionChannel channel) {
		this.macAddress = macAddress;
		
		if (channel == ConnectionChannel.STATUS_CHANNEL) {
			serviceUuid = "AEB33570-0B7B-11E3-8FFD-0800200C9A66";
		}
	}
	
	@Override
	public Connection open() {
		return openSocket();
	}
	
	private Connection openSocket() {
		BluetoothSocketConnection connection = null;
		BluetoothSocket socket = null;

		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			BluetoothDevice device = adapter.getRemoteDevice(macAddress);

			socket = device
					.createInsecureRfcommSocketToServiceRecord(UUID
							.fromString(serviceUuid));

			connection = new BluetoothSocketConnection(socket);
			// Blocks until the link is up or fails; an IOException from here or from socket
			// creation goes to the catch below.
			connection.connect();

		} catch (IOException e) {
			// The socket is closed before rethrowing so a failed attempt does not leave it open;
			// it is still null if creating it was what failed.
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
			// sneakyThrow lets a checked ConnectionException leave open(), which declares no
			// throws clause.
			throw sneakyThrow(new ConnectionException(e.getMessage()));
		}

		return connection;
	}

	// Throws a checked exception from a method that does not declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original exception is thrown unchanged;
		// the RuntimeException return type only lets callers write "throw sneakyThrow(...)".
		throw (T) thrown;
	}

}
