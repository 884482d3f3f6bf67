// Stands in for the Zebra Link-OS SDK enum com.zebra.sdk.printer.DriveType (the SDK can't be had here).
package com.zebra.sdk.printer;

public enum DriveType { UNKNOWN, RAM, READ_ONLY, FLASH, MASS_STORAGE }
