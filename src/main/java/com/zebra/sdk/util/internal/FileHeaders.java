package com.zebra.sdk.util.internal;

import device.storage.file.util.DriveInfoException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class FileHeaders {
	private static final Set<String> supportedExtensions = new HashSet<String>(Arrays.asList(
			"FNT", "ZPL", "GRF", "DAT", "STO", "PNG"
	));

	/**
	 * Truncates the name part of a file name to 16 characters, keeping its drive and extension
	 *
	 * @param fileName the name to normalize
	 */
	private static String normalizeFileName(String fileName) {
		// A name that does not parse yields an empty string, so the header still builds but
		// carries no file name.
		DriveInfo driveInfo;

		try {
			driveInfo = FileUtils.parseFileName(fileName);
		} catch (DriveInfoException e) {
			return "";
		}

		int maxLength = 16;
		// Caps the name at 16 characters; shorter names pass through whole.
		int truncateIndex = (driveInfo.getName().length() <= maxLength) ? driveInfo.getName().length() : maxLength;
		String name = driveInfo.getName().substring(0, truncateIndex);

		return new DriveInfo(driveInfo.getDrive(), name, driveInfo.getExtension()).toString();
	}

    /**
     * Build the HOST_FILE header for a give File
     *
     * @return the file header as a string
     */
    public static String buildHeader(SendableFile file) {
        // The header lines are the CRC command, format, file name, eight-digit upper-case hex CRC
        // and path, each ending in CRLF.
        String crcString = getCrcHeader(file.getFileName());
        String fileName = normalizeFileName(file.getFileName());
        // Zeros are appended after the hex digits because prepend is false, so a CRC of 0x1A
        // becomes "1A000000".
        String crc = StringUtils.pad(8, "0", Long.toHexString(file.getCrc()), false).toUpperCase();
        return crcString + "\r\n"
                + file.getFormat() + "\r\n"
                + fileName + "\r\n"
                + crc + "\r\n"
                + file.getPath() + "\r\n";
    }

    /**
     * Get the footer for a file sent with the HOST_FILE command
     *
     * @return a new String containing the footer for an HOST_FILE command
     */
    public static byte[] getTrailer() {
        return "\r\n\r\n".getBytes();
    }

    /**
     * Checks if the file is in the "R" drive and then sets the crcString to a different value.
     *
     * @return The correct crcString value as a string.
     */
    private static String getCrcHeader(String fileName) {
        String crcString = "! CISDFCRC16";

        try {
            String drive = FileUtils.parseFileName(fileName).getDrive();

            // Any drive starting with R, in either case, selects the alternate CRC command;
            // unparsable names keep the default.
            if (drive != null && drive.toUpperCase().startsWith("R")) {
                crcString = "! CISDFRCRC16";
            }
        } catch (DriveInfoException ignored) { }

        return crcString;
    }

	/**
	 * Matching is case-sensitive and expects the extension without its dot.
	 */
	public static boolean isSupportedExtension(String extension) {
		return supportedExtensions.contains(extension);
	}
}
