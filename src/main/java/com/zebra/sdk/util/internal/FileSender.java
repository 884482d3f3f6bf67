/*
 * Sends a list of files to a printer in list order. Each file goes as a FileHeaders header, then
 * the raw stream contents, then the fixed trailer. A null or empty list throws
 * IllegalArgumentException before anything is written, and a ConnectionException stops the loop,
 * so later files go unsent.
 */
package com.zebra.sdk.util.internal;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.PrinterConnection;

import java.util.List;

public class FileSender {

    private PrinterConnection connection;
    private List<SendableFile> files;

    public FileSender(PrinterConnection connection, List<SendableFile> files) {
        this.connection = connection;
        this.files = files;
    }

    private void sendAll() throws ConnectionException {
        if(this.files == null || this.files.isEmpty())
            throw new IllegalArgumentException("No files to send");

        for(SendableFile file : this.files) {
            this.sendFile(file);
        }
    }

    public static void sendFiles(PrinterConnection connection, List<SendableFile> files) throws ConnectionException {
        new FileSender(connection, files).sendAll();
    }

    private void sendFile(SendableFile file) throws ConnectionException {
        // Header, body and trailer must be written in this order for each file.
        connection.writeAll(FileHeaders.buildHeader(file).getBytes());
        FileUtils.writeStream(connection, file.getStream());
        connection.writeAll(FileHeaders.getTrailer());
    }

}
