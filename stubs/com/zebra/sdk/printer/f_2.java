// Stands in for the Zebra Link-OS SDK's storage information of one printer drive, under the minified name the tree's
// util/internal/n.java uses (the SDK can't be had here): a = drive letter, b = drive type.
package com.zebra.sdk.printer;

public class f_2 {
    public char a;
    public DriveType b;
}
