/*
 * Pairs a file name and its content stream with FileMetadata. Path, format and CRC are not stored
 * here but read from the metadata on each call. FileSender builds the header from the name and
 * metadata and reads the stream to its end for the body.
 */
package com.zebra.sdk.util.internal;

import java.io.InputStream;

public class SendableFile {
    private String fileName;
    private FileMetadata metadata;
    private InputStream stream;

    public SendableFile(String fileName, FileMetadata metadata, InputStream stream) {
        this.fileName = fileName;
        this.metadata = metadata;
        this.stream = stream;
    }

    public String getPath() {
        return this.metadata.getPath();
    }

    public String getFormat() {
        return this.metadata.getFormat();
    }

    public long getCrc() {
        return this.metadata.getCrc();
    }

    public String getFileName() {
        return this.fileName;
    }

    public InputStream getStream() {
        return this.stream;
    }
}
