/*
 * Normalizes a MAC address string by trimming it, putting a colon after each character pair when
 * exactly 12 characters remain, and uppercasing the result.
 */
package com.zebra.sdk.comm.bluetooth;

public class MacAddress {

	public static String formatMacAddress(String macAddress) {
		if (macAddress == null) {
			return null;
		}

		macAddress = macAddress.trim();

		StringBuilder formattedMacAddress = new StringBuilder();;

		// Only 12-character input is split into pairs, e.g. "00a0b1c2d3e4" becomes
		// "00:A0:B1:C2:D3:E4". Any other length, such as an address that already has colons, is
		// only uppercased.
		if (macAddress.length() == 12) {
			formattedMacAddress.append(macAddress.substring(0,2)).append(":");

			formattedMacAddress.append(macAddress.substring(2,4)).append(":");

			formattedMacAddress.append(macAddress.substring(4,6)).append(":");

			formattedMacAddress.append(macAddress.substring(6,8)).append(":");

			formattedMacAddress.append(macAddress.substring(8,10)).append(":");

			formattedMacAddress.append(macAddress.substring(10,12));
		} else {
			formattedMacAddress.append(macAddress);
		}

		return formattedMacAddress.toString().toUpperCase();
	}

}
