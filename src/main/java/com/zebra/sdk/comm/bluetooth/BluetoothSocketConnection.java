/*
 * Adapts an Android BluetoothSocket to Connection, rethrowing IOExceptions from streams and close
 * without declaring them. Before the blocking socket connect, connect() posts a watchdog to the
 * main thread's Handler. If the watchdog fires, it closes the socket, which aborts the pending
 * connect, and then removes the device's bond by reflection. The watchdog is cancelled as soon as
 * connect returns or throws.
 */
package com.zebra.sdk.comm.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

public class BluetoothSocketConnection implements Connection {
	private BluetoothSocket socket;


	public BluetoothSocketConnection(BluetoothSocket socket){
		this.socket = socket;
	}

	// removeBond is not public API, so it is called by reflection
	private void removeBond(final BluetoothDevice device){
		Method method = null;
		try {
			// Looks up a public no-argument removeBond on the runtime class; a failure in lookup
			// or invocation is only printed.
			method = device.getClass().getMethod("removeBond");
			method.invoke(device);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public OutputStream getOutputStream(){
		try {
			return socket.getOutputStream();
		}catch (IOException e){
			throw sneakyThrow(e);
		}
	}

	@Override
	public InputStream getInputStream(){
		try {
			return socket.getInputStream();
		}catch (IOException e){
			throw sneakyThrow(e);
		}
	}

	@Override
	public void close(){
		try{
			socket.close();
		}catch (IOException e){
			throw sneakyThrow(e);
		}
	}

	public void connect() throws IOException {
		// Closes the socket and drops the bond if connect() has not returned after 35 seconds
		final Runnable runnable = new Runnable() {
			@Override
			public void run(){
				try {
					// The device is read before closing so its bond can still be removed
					// afterwards.
					final BluetoothDevice device = socket.getRemoteDevice();
					socket.close();
					removeBond(device);
				}catch (IOException e){
					System.out.println("Exception Thrown during runnable: " + e.getMessage());
					e.printStackTrace();
				}
			}
		};

		// Bound to the main Looper, so the watchdog runs on the main thread and fires only when
		// that thread is free to process it.
		final Handler handler = new Handler(Looper.getMainLooper());
		try {
			// Armed before the blocking connect, with a delay of 35000 ms.
			handler.postDelayed(runnable, 35000);
			socket.connect();
		}finally{
			// Runs on success and on failure, so a link that came up in time is not later closed
			// by a stale watchdog.
			handler.removeCallbacks(runnable);
		}
	}

	// Throws a checked exception from a method that does not declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
