// Stands in for the Zebra Link-OS SDK's printer connection interface that the tree's SDK pieces write to and read from
// (the SDK can't be had here).
package com.zebra.sdk.comm;

import com.zebra.sdk.settings.internal.SettingsOptions;

public interface PrinterConnection {
    boolean isConnected();

    void write(byte[] data, int offset, int length);

    void writeAll(byte[] data) throws ConnectionException;

    byte[] sendAndWaitForResponse(byte[] data, int maxBufferSize, int maxWaitTime, String charset) throws ConnectionException;

    byte[] sendAndWaitForValidResponse(byte[] data, int maxBufferSize, int maxWaitTime, SettingsOptions options) throws ConnectionException;

    int getMaxBufferSize();

    int getMaxWaitTime();
}
