// Stands in for the Zebra Link-OS SDK class com.zebra.sdk.settings.internal.SettingsOptions (the SDK can't be had here).
package com.zebra.sdk.settings.internal;

public class SettingsOptions {
}
