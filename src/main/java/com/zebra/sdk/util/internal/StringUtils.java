package com.zebra.sdk.util.internal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StringUtils {
	
    public static Map<String, String> parseJsonMap(String input) {
        try {
            MapType type = TypeFactory.defaultInstance().constructMapType(HashMap.class, String.class, Object.class);

            // Parses a JSON object into string values: nested objects become JSON text, strings
            // and nulls stay, and numbers, booleans and arrays are dropped.
            Map<String, Object> response = ObjectMapperProvider.getObjectMapper().readValue(input, type);
            Map<String, String> stringResponse = new HashMap<>();

            for (String key : response.keySet()) {
                Object value = response.get(key);
                String stringValue;

                if (value instanceof Map<?, ?>) {
                    stringValue = new ObjectMapper().writeValueAsString(value);
                } else if (value instanceof String) {
                    stringValue = (String) value;
                } else if (value == null) {
                    stringValue = null;
                } else {
                    continue;
                }

                stringResponse.put(key, stringValue);
            }

            return stringResponse;
        } catch (IOException e) {
            // Malformed JSON escapes as an unchecked IOException.
            throw sneakyThrow(e);
        }
    }

    public static Map<String, String> parseJsonMapBytes(byte[] inputBytes) throws UnsupportedEncodingException {
        // The bytes must be UTF-8 encoded.
        String inputString = new String(inputBytes, "utf-8");
    	return parseJsonMap(inputString);
    }

    /**
     * Truncates the name part to 16 characters and the extension to 4 characters including the dot.
     *
     * @param name The string to be truncated.
     * @return A truncated string.
     */
    public static String truncateName(String name) {
        return truncateNameTo(name, 16);
    }

    /**
     * The name before the last dot is cut to length and the extension kept to four characters with
     * the dot, e.g. "averyveryverylongname.text" gives "averyveryverylon.tex".
     */
    private static String truncateNameTo(String name, int length) {
        String result = "";
        //Get the last "." before anything else. This is probably the extension.
        int pos = name.lastIndexOf('.');
        String extension = "";

        if(pos != -1) {
            //If we have found a position just make sure it isent > max
            int len = pos > length ? length : pos;
            //Strip the extension from the name
            result = name.substring(0, len);
            extension = name.substring(pos);

            //Keep at most the dot and three extension characters.
            if(extension.length() > 4) {
                extension = extension.substring(0, 4);
            }
        } else {
            //If for some reason there isn't a "." we can just take the first max characters
            //in a file name.
            int maxLength = name.length() < length ? name.length() : length;
            result = name.substring(0, maxLength);
        }

        return result + extension;
    }

    /**
     * Splits str at every occurrence of the literal separator; a trailing empty part is dropped.
     */
    public static String[] split(String str, String regex) {
        List<String> list = new ArrayList<>();
        int free = 0; //last available index
        int prev = 0; //last opportunistical index
        while(prev >= 0)
        {
            prev = str.indexOf(regex, free);
            if (prev >= 0) {
                list.add(str.substring(free, prev));
                free = prev + regex.length();
            } else {
                if (free <= str.length() - 1)
                    list.add(str.substring(free));
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * With prepend false padding goes in front, with true after; padContent repeats once per
     * missing character, so multi-character content overshoots length.
     */
    public static String pad(int length, String padContent, String padded, boolean prepend) {
        if (padded.length() >= length) return padded;

        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < (length - padded.length()); i++) {
            builder.append(padContent);
        }

        if (prepend) {
            builder.insert(0, padded, 0, padded.length());
        } else {
            builder.append(padded);
        }

        return builder.toString();
    }
    
    public static String stripQuotes(String str) 
    {
       if (str == null)
         return null;
       StringBuffer strBuf = new StringBuffer();
       for (int i = 0; i < str.length(); i++) 
       {
         char ch = str.charAt(i);
         if (ch != '\"')
           strBuf.append(ch);
       }
       return strBuf.toString();
    }

    // Throws a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
