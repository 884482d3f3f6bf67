// Stands in for the Zebra Link-OS SDK class com.zebra.sdk.comm.ConnectionException (the SDK can't be had here).
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {
    public ConnectionException(String message) {
        super(message);
    }
}
