// Stands in for the Zebra Link-OS SDK's parsed file name (drive, name, extension) that FileUtils.parseFileName returns
// (the SDK can't be had here). toString gives the name back as "E:NAME.EXT".
package com.zebra.sdk.util.internal;

public class DriveInfo {
    private final String drive;
    private final String name;
    private final String extension;

    public DriveInfo(String drive, String name, String extension) {
        this.drive = drive;
        this.name = name;
        this.extension = extension;
    }

    public String getDrive() {
        return drive;
    }

    public String getName() {
        return name;
    }

    public String getExtension() {
        return extension;
    }

    @Override
    public String toString() {
        return (drive != null ? drive + ":" : "") + name + (extension != null ? extension : "");
    }
}
