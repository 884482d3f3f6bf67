/*
 * Serializable description of a file to send: its path, format and CRC.
 */
package com.zebra.sdk.util.internal;

import java.io.Serializable;

public abstract class FileMetadata implements Serializable {

    public abstract String getPath();

    public abstract String getFormat();

    public abstract long getCrc();
}
