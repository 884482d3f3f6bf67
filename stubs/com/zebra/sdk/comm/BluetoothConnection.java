// Stands in for the Zebra Link-OS SDK class com.zebra.sdk.comm.BluetoothConnection (the SDK can't be had here).
// A printer is a Bluetooth device that Android's BluetoothAdapter knows; open() needs the adapter on and a valid MAC
// address, and what is written is recorded per address in WRITTEN instead of going over a socket.
package com.zebra.sdk.comm;

import android.bluetooth.BluetoothAdapter;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BluetoothConnection {
    public static final Map<String, ByteArrayOutputStream> WRITTEN = new ConcurrentHashMap<>();
    private final String macAddress;
    private boolean connected;

    public BluetoothConnection(String macAddress) {
        this.macAddress = macAddress;
    }

    public void open() throws ConnectionException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled() || macAddress == null || !BluetoothAdapter.checkBluetoothAddress(macAddress.toUpperCase())) {
            throw new ConnectionException("Could not connect to device: " + macAddress);
        }
        connected = true;
    }

    public boolean isConnected() {
        return connected;
    }

    public void write(byte[] data) throws ConnectionException {
        if (!connected) throw new ConnectionException("The connection is not open");
        ByteArrayOutputStream out = WRITTEN.computeIfAbsent(macAddress, k -> new ByteArrayOutputStream());
        synchronized (out) {
            out.write(data, 0, data.length);
        }
    }

    public void close() {
        connected = false;
    }

    public String getMACAddress() {
        return macAddress;
    }
}
