/*
 * Test applied to a BluetoothDevice, returning true when it matches.
 */
package com.zebra.sdk.printer.discovery;

import android.bluetooth.BluetoothDevice;

public interface BluetoothDeviceFilter {
	boolean matches(BluetoothDevice device);
}
