/*
 * Asks a printer to return a named file by writing one multipart-style retrieve request to the
 * connection. retrieveFile builds a retriever and checks that the name is non-empty. It then makes
 * a random boundary and writes the request; no reply is read here.
 */
package com.zebra.sdk.util.internal;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.PrinterConnection;

import java.util.UUID;

public class FileRetriever {

    private PrinterConnection connection;
    private String fileName;

    public FileRetriever(PrinterConnection connection, String fileName) {
        this.connection = connection;
        this.fileName = fileName;
    }

    private String generateBoundary() {
        // Dashes in the 36-character UUID become "Z", and doubling it gives 72 characters, of
        // which the first 65 form the boundary.
        String uuid = UUID.randomUUID().toString().replaceAll("\\-|\\{|\\}", "Z");
        return (uuid + uuid).substring(0, 65);
    }

    private void validateAndSend() throws ConnectionException {
        // A null or empty name throws IllegalArgumentException before anything is written.
        if(this.fileName == null || this.fileName.isEmpty())
            throw new IllegalArgumentException("No file name specified");
        this.sendRetrieveRequest();
    }

    public static void retrieveFile(PrinterConnection connection, String fileName) throws ConnectionException {
        new FileRetriever(connection, fileName).validateAndSend();
    }

    private void sendRetrieveRequest() throws ConnectionException {
        final String boundary = this.generateBoundary();
        // The boundary fills the first and last %s and the file name the middle one; nothing is
        // sent between the part headers and the closing boundary.
        final String actionTemplate = "{}--%s\r\nContent-Disposition: filename=\"%s\"; action=\"retrieve\"\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\n\r\n\r\n--%s--\r\n\r\n";
        final String action = String.format(actionTemplate, boundary, this.fileName, boundary);

        connection.writeAll(action.getBytes());
    }
}
