package com.zebra.sdk.util.internal;

public class GetVarCommand {
    /**
     * Builds the getvar command that reads the named setting.
     */
    public static String getVarCommand( final String variableName) {
        // The name is inserted between quotes without escaping.
        return "! U1 getvar \"" + variableName + "\"\r\n";
    }
}
