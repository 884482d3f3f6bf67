/*
 * Single factory method whose open() returns a Connection.
 */
package com.zebra.sdk.comm.bluetooth;

public interface ConnectionFactory {
	
	Connection open();

}
