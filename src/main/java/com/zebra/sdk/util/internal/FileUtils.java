package com.zebra.sdk.util.internal;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.PrinterConnection;

import device.storage.file.util.DriveInfoException;
import device.storage.file.util.ProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtils {
    /**
     * Parses a file name into its drive, name and extension.
     *
     * @param fileName The file name to parse.
     * @return The drive, the sanitized name and the extension of the file name.
     * @throws DriveInfoException if there is a problem parsing the file name
     */
    public static DriveInfo parseFileName(String fileName) throws DriveInfoException {
        // Accepts an optional letter drive with colon, a name without dots or colons, and an
        // optional dot plus at most three characters, e.g. "E:LOGO.GRF".
        Pattern pattern = Pattern.compile("^(([A-Za-z]+):)?([^.:]+)(\\.[^.]{0,3})?$");
        if (fileName == null || fileName.length() <= 0) {
            throw new DriveInfoException("Incorrect file name : ");
        }
        Matcher matcher = pattern.matcher(fileName);
        if (matcher.matches()) {
            String drive = matcher.group(2);
            // The name group is truncated to 16 characters and spaces become underscores; the
            // drive and extension stay as matched.
            String shortName = FileUtils.sanitizeFileName(matcher.group(3));
            String extension = matcher.group(4);

            return new DriveInfo(drive, shortName, extension);
        } else {
            throw new DriveInfoException("Incorrect file name : " + fileName);
        }
    }

    /**
     * Write data from an input stream to the specified connection
     *
     * @param outputConnection the connection to write to
     * @param progressListener listener to call with progress.
     * @param inputStream the input stream to read the file from
     * @param fileLength the length of the file
     */
    public static void writeWithProgress(PrinterConnection outputConnection, ProgressListener progressListener, InputStream inputStream, int fileLength) {
        // A closed connection is reported as an unchecked ConnectionException before any reading
        // starts.
        if (!outputConnection.isConnected()) throw sneakyThrow(new ConnectionException("Connection is not open."));

        int bytesRemaining = fileLength;

        // Reads at most 4096 bytes per round and never more than remains, so a 10000-byte file
        // goes in chunks of 4096, 4096 and 1808.
        while (bytesRemaining > 0) {

            int bufferSize = 4 * 1024;

            if (bufferSize > bytesRemaining) {
                bufferSize = bytesRemaining;
            }

            try {
                byte[] buffer = new byte[bufferSize];

                // A stream that ends early returns -1 here, so fileLength must not exceed what the
                // stream holds.
                int bytesRead = inputStream.read(buffer);
                outputConnection.write(buffer, 0, bytesRead);
                bytesRemaining -= bytesRead;

                // Progress is reported after every chunk as bytes sent so far out of fileLength.
                progressListener.updateProgress(fileLength - bytesRemaining, fileLength);
            } catch (IOException e) {
                throw sneakyThrow(new ConnectionException(e.getMessage()));
            }
        }
    }
    /**
     * Dump data from an input stream to the specified connection.
     *
     * @param outputConnection the connection to write to
     * @param inputStream the input stream
     */
    public static void writeStream(PrinterConnection outputConnection, InputStream inputStream) throws ConnectionException {
        if(!outputConnection.isConnected()) throw new ConnectionException("Connection is not open.");

        int bufferSize = 4096;
        try {
            byte[] buffer = new byte[bufferSize];

            int bytesRead = inputStream.read(buffer);
            // Copies until read returns zero or end of stream; the stream is not closed here.
            while (bytesRead > 0) {
                outputConnection.write(buffer, 0, bytesRead);
                bytesRead = inputStream.read(buffer);
            }
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        }
    }

    /**
     * Truncates fileName and replaces spaces with "_".
     */
    private static String sanitizeFileName(String fileName) {
        String newFileName = StringUtils.truncateName(fileName);
        return newFileName.replace(" ", "_");
    }

    // Throws a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
