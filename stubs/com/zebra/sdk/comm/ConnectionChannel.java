// Stands in for the Zebra Link-OS SDK enum com.zebra.sdk.comm.ConnectionChannel (the SDK can't be had here).
package com.zebra.sdk.comm;

public enum ConnectionChannel { STATUS_CHANNEL, PRINTING_CHANNEL }
