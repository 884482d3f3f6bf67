/*
 * Holds byte-built command strings and static helpers for a printer's file system. a() builds a
 * command that names one file from its drive-prefixed path. b() and c() turn two kinds of
 * drive-info response, a JSON map and line-oriented text, into lists of f_2 records, each carrying
 * a drive letter and a DriveType. The methods share no mutable state. In both parsers, type text
 * that is not recognized leaves the drive as DriveType.UNKNOWN.
 */
package com.zebra.sdk.util.internal;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.zebra.sdk.printer.DriveType;
import com.zebra.sdk.printer.f_2;
import device.storage.file.util.DriveInfoException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class n {
    /**
     * In a(), a is placed before each of the tokens XA, HZO and XZ, and b sits between HZO and the
     * drive letter.
     */
    public static final String a = new String(new byte[] { 0x1E });
    public static final String b = new String(new byte[] { 0x1F });
    public static final String e = new String(new byte[] { 0x1E, 0x58, 0x41, 0x1E, 0x48, 0x57, 0x2A, 0x3A,
            0x58, 0x58, 0x58, 0x58, 0x2E, 0x51, 0x51, 0x51, 0x1E, 0x58, 0x5A });
    public static final String c = new String(new byte[] { 0x10, 0x57, 0x43 });
    public static final String d = new String(new byte[] { 0x10, 0x57, 0x4C });

    // Further command strings that are built but not kept
    static {
        new String(new byte[] { 0x10 });
        new String(new byte[] { 0x10, 0x48, 0x49 });
        new String(new byte[] { 0x10, 0x48, 0x53 });
        new String(new byte[] { 0x1E, 0x58, 0x41, 0x1E, 0x57, 0x44, 0x2A, 0x3A, 0x2A, 0x2E, 0x2A, 0x1E, 0x58, 0x5A });
        new String(new byte[] { 0x10, 0x4A, 0x43 });
        new String(new byte[] { 0x10, 0x4A, 0x52 });
        new String(new byte[] { 0x10, 0x57, 0x52 });
        new String(new byte[] { 0x1E, 0x58, 0x41, 0x1E, 0x4A, 0x55, 0x46, 0x1E, 0x58, 0x5A });
        new String(new byte[] { 0x1E, 0x58, 0x41, 0x1E, 0x48, 0x5A, 0x41, 0x1E, 0x58, 0x5A });
    }

    // Deserialized by field name, so the field names must stay as they are
    private static class a {
        /**
         * Type text that b() compares case-insensitively; Jackson fills this public field and b by
         * matching JSON keys to the field names.
         */
        public String a;
        public long b;

        /**
         * Jackson needs this no-argument constructor to create each value before it fills the
         * fields.
         */
        public a() {}
    }

    /**
    * Builds the command string that names the file given by its path.
    * @param filepath Path to the file starting with the drive letter, e.g. "E:test.TXT"
    * @throws DriveInfoException
    */
    public static String a(String filepath)
            throws DriveInfoException
    {
        StringBuilder string = new StringBuilder();

        DriveInfo parsedFileName = FileUtils.parseFileName(filepath);
        // The extension runs from the last dot to the end, dot included, so "E:test.TXT" yields
        // ".TXT". A path with no dot makes lastIndexOf return -1, and substring then throws
        // StringIndexOutOfBoundsException.
        String extension = filepath.substring(filepath.lastIndexOf('.'));
        // Drive and name come from FileUtils.parseFileName, and the extension split off above is
        // appended right after the name.
        string.append(a + "XA" + a + "HZO" + b + parsedFileName.getDrive() + ":" + parsedFileName.getName() + extension + a + "XZ");

        return string.toString();
    }

    /**
    * Parses drive information reported as JSON under the "file.drive_info" key.
    */
    public static List<f_2> b(String rspJson)
    {
        List<f_2> driveInfo = new ArrayList<f_2>();

        ObjectMapper jsonMapper = ObjectMapperProvider.getObjectMapper();

        // Set the type to be used for top level r to be a Map
        TypeFactory typeFactory = jsonMapper.getTypeFactory();
        // The expected JSON has two levels of maps. Outer keys are sections such as
        // "file.drive_info", each inner key names a drive, and each inner value binds to class a.
        // LinkedHashMap keeps the drives in response order.
        MapType typeJsonR = typeFactory.constructMapType(LinkedHashMap.class, String.class, a.class);
        Map<String, a> driveInfoDecon = null;

        Map<String,Map<String, a>> r = null;

        try
        {
            r = jsonMapper.readValue(rspJson,
                    jsonMapper.getTypeFactory().constructMapType(LinkedHashMap.class,
                            jsonMapper.getTypeFactory().constructType(String.class), typeJsonR));
            driveInfoDecon = r.get("file.drive_info");

        }

        catch (JsonParseException ex)
        {
            // JsonParseException is caught before the general handler so malformed text gets its
            // own message; any other failure, such as JSON whose shape doesn't fit the map types,
            // lands in the second handler.
            throw new IllegalArgumentException("Malformed drive info response", ex);
        }
        catch (Exception ex)
        {
            throw new IllegalArgumentException("Unable to read drive info response", ex);
        }

        if (driveInfoDecon == null)
        {
            // Thrown outside the try, so it reaches the caller as it is instead of being
            // rewrapped.
            throw new IllegalArgumentException("Response has no file.drive_info entry");
        }


        for (Iterator<Map.Entry<String, a>> it = driveInfoDecon.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry<String, a> entry = it.next();
            f_2 aDriveInfo = new f_2();
            // Only the first character of each key is kept. For example, {"file.drive_info":
            // {"E:": {"a": "ram", "b": 0}}} yields one f_2 with 'E' and RAM, while an empty key
            // makes charAt throw.
            aDriveInfo.a = entry.getKey().charAt(0);
            aDriveInfo.b = DriveType.UNKNOWN;
            String driveType = entry.getValue().a;
            // Only RAM, READ ONLY and ONBOARD FLASH are mapped; any other text keeps the UNKNOWN
            // value set just above.
            if (driveType.equalsIgnoreCase("RAM"))
                aDriveInfo.b = DriveType.RAM;
            else if (driveType.equalsIgnoreCase(("READ ONLY")))
                aDriveInfo.b = DriveType.READ_ONLY;
            else if (driveType.equalsIgnoreCase("ONBOARD FLASH"))
                aDriveInfo.b = DriveType.FLASH;

            driveInfo.add(aDriveInfo);
        }

        return driveInfo;
    }

    public static List<f_2> c(String rspDrvInfo)
    {
        List<f_2> driveInfo = new ArrayList<f_2>();

        // The greedy .+ makes group 2 the last capital letter that is followed by ": ", and group
        // 3 takes the rest of the line, made of word characters and whitespace.
        Pattern pattern = Pattern.compile("(\\d+).+([A-Z]): ([\\w\\s]+)");
        Matcher matcher = null;

        // Splitting on \n alone leaves a trailing \r on CRLF text, which the trim below removes.
        String[] lines = rspDrvInfo.split("\n");

        for (String s: lines) {
            s = s.trim();
            matcher = pattern.matcher(s);

            // Lines where find fails are skipped without error, and groupCount is fixed at 3 by
            // the pattern. For example, "1024 bytes R: RAM" gives group 2 "R" and group 3 "RAM",
            // so drive 'R' of type RAM.
            if (matcher.find()&& matcher.groupCount() == 3)
            {
                f_2 aDriveInfo = new f_2();
                Long.parseLong(matcher.group(1));
                aDriveInfo.a = matcher.group(2).charAt(0);
                aDriveInfo.b = DriveType.UNKNOWN;
                String driveType = matcher.group(3);
                // This format maps OPTION MEMORY and MEMORY CARD to MASS_STORAGE and has no READ
                // ONLY case, unlike b().
                if (driveType.equalsIgnoreCase("RAM"))
                    aDriveInfo.b = DriveType.RAM;
                else if (driveType.equalsIgnoreCase("OPTION MEMORY") || driveType.equalsIgnoreCase("MEMORY CARD"))
                    aDriveInfo.b = DriveType.MASS_STORAGE;
                else if (driveType.equalsIgnoreCase("ONBOARD FLASH"))
                    aDriveInfo.b = DriveType.FLASH;

                driveInfo.add(aDriveInfo);
            }
        }

        return driveInfo;
    }
}
