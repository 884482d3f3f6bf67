// Stands in for the Zebra Link-OS SDK class com.zebra.sdk.util.internal.ObjectMapperProvider (the SDK can't be had
// here): one shared Jackson ObjectMapper.
package com.zebra.sdk.util.internal;

import com.fasterxml.jackson.databind.ObjectMapper;

public class ObjectMapperProvider {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static ObjectMapper getObjectMapper() {
        return MAPPER;
    }
}
