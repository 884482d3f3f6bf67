/*
 * Part of the stand-in for the sales-ordering app's backend (the sales REST API), used for local
 * runs and tests: the byte-level pieces the server needs. It writes small valid PDF documents
 * (invoice, order and print-job PDFs), PNG placeholders for item, brand and category visuals,
 * the payment receipt the app prints (HTML for Android printing, ZPL for a Zebra printer), and
 * it reads multipart/form-data bodies (the signature upload).
 */
package salesapi;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Builds every byte itself from JDK classes alone. pdf writes five numbered objects in Latin-1,
 * records each object's byte offset as it goes, and then builds the cross-reference table and
 * trailer from those offsets. pdfText escapes backslash and parentheses and turns control and
 * non-Latin-1 characters into '?'. png takes three colour channels from the name's hashCode, fills
 * scanlines that each start with filter byte 0 and hold a 32-pixel inner square in a second shade,
 * deflates them, and wraps them in IHDR, IDAT and IEND chunks; chunk closes each one with a CRC32
 * over its type and data. multipart finds boundary delimiters with a byte search, trims the line
 * break before each delimiter, splits headers from data at a blank line in CRLF or LF form, and
 * reads the name, filename and content type through headerParam. The two receipt builders share
 * one layout of title, header pairs, three-column rows and total, escaping text for HTML or
 * blanking ZPL control characters.
 */
final class Render {
    private Render() {
    }

    /** One part of a multipart/form-data body. */
    static final class Part {
        String name;
        String fileName;
        String contentType;
        byte[] data;

        boolean isFile() {
            return fileName != null;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /**
     * A one-page A4 PDF 1.4 with a title and up to about fifty text lines in Helvetica. Text is
     * written in WinAnsi (Latin-1 range), so characters outside it become '?'.
     */
    static byte[] pdf(String title, List<String> lines) {
        StringBuilder content = new StringBuilder();
        content.append("BT /F1 16 Tf 50 790 Td (").append(pdfText(title)).append(") Tj ET\n");
        int y = 760;
        for (String line : lines) {
            if (y < 40) {
                break;
            }
            content.append("BT /F1 10 Tf 50 ").append(y).append(" Td (").append(pdfText(line)).append(") Tj ET\n");
            y -= 14;
        }
        String stream = content.toString();
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            "<< /Length " + stream.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + stream + "endstream",
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        latin1(out, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = out.size();
            latin1(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            table.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        }
        table.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
            .append(xref).append("\n%%EOF\n");
        latin1(out, table.toString());
        return out.toByteArray();
    }

    private static String pdfText(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : (s == null ? "" : s).toCharArray()) {
            if (c == '\\' || c == '(' || c == ')') {
                b.append('\\').append(c);
            } else if (c < 32 || c > 255) {
                b.append('?');
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    private static void latin1(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** A 64x64 RGB PNG whose colours follow the name, so every visual looks different. */
    static byte[] png(String name) {
        int size = 64;
        int hash = name == null ? 0 : name.hashCode();
        int r = 64 + (hash & 0x7f), g = 64 + ((hash >> 8) & 0x7f), b = 64 + ((hash >> 16) & 0x7f);
        byte[] raw = new byte[size * (1 + size * 3)];
        int p = 0;
        for (int y = 0; y < size; y++) {
            raw[p++] = 0;
            for (int x = 0; x < size; x++) {
                boolean inner = x >= 16 && x < 48 && y >= 16 && y < 48;
                raw[p++] = (byte) (inner ? 255 - r / 2 : r);
                raw[p++] = (byte) (inner ? 255 - g / 2 : g);
                raw[p++] = (byte) (inner ? 255 - b / 2 : b);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2)
            .put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", compressed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(typeBytes);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /**
     * Splits a multipart/form-data body at the boundary named in the Content-Type header.
     * Returns an empty list when the header carries no boundary.
     */
    static List<Part> multipart(byte[] body, String contentType) {
        List<Part> parts = new ArrayList<>();
        String boundary = headerParam(contentType, "boundary");
        if (boundary == null || boundary.isEmpty()) {
            return parts;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                break; // closing delimiter
            }
            partStart = skipLineBreak(body, partStart);
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int partEnd = next;
            if (partEnd >= 2 && body[partEnd - 2] == '\r' && body[partEnd - 1] == '\n') {
                partEnd -= 2;
            } else if (partEnd >= 1 && body[partEnd - 1] == '\n') {
                partEnd -= 1;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            int dataStart = headerEnd + 4;
            if (headerEnd < 0 || headerEnd > partEnd) {
                headerEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
                dataStart = headerEnd + 2;
            }
            if (headerEnd >= 0 && headerEnd <= partEnd) {
                Part part = new Part();
                String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
                for (String line : headers.split("\r?\n")) {
                    int colon = line.indexOf(':');
                    if (colon < 0) {
                        continue;
                    }
                    String key = line.substring(0, colon).trim();
                    String value = line.substring(colon + 1).trim();
                    if (key.equalsIgnoreCase("Content-Disposition")) {
                        part.name = headerParam(value, "name");
                        part.fileName = headerParam(value, "filename");
                    } else if (key.equalsIgnoreCase("Content-Type")) {
                        part.contentType = value;
                    }
                }
                part.data = java.util.Arrays.copyOfRange(body, Math.min(dataStart, partEnd), partEnd);
                parts.add(part);
            }
            start = next;
        }
        return parts;
    }

    private static int skipLineBreak(byte[] body, int i) {
        if (i < body.length && body[i] == '\r') {
            i++;
        }
        if (i < body.length && body[i] == '\n') {
            i++;
        }
        return i;
    }

    /** Value of a `key=value` parameter in a header such as Content-Type or Content-Disposition. */
    static String headerParam(String header, String key) {
        if (header == null) {
            return null;
        }
        for (String piece : header.split(";")) {
            String p = piece.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String v = p.substring(eq + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** HTML receipt handed to the Android print framework (payment print type 0). */
    static String receiptHtml(String title, List<String[]> header, List<String[]> rows, String total) {
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
            .append(html(title)).append("</title><style>body{font-family:sans-serif;font-size:12px}")
            .append("table{border-collapse:collapse;width:100%}td,th{border:1px solid #999;padding:4px;text-align:left}")
            .append("</style></head><body><h2>").append(html(title)).append("</h2><p>");
        for (String[] kv : header) {
            h.append("<b>").append(html(kv[0])).append(":</b> ").append(html(kv[1])).append("<br>");
        }
        h.append("</p><table><tr><th>Document</th><th>Type</th><th>Amount</th></tr>");
        for (String[] row : rows) {
            h.append("<tr><td>").append(html(row[0])).append("</td><td>").append(html(row[1]))
                .append("</td><td>").append(html(row[2])).append("</td></tr>");
        }
        h.append("<tr><th colspan=\"2\">Total</th><th>").append(html(total)).append("</th></tr></table></body></html>");
        return h.toString();
    }

    /** ZPL label text sent to a Zebra printer (payment print type 1). */
    static String receiptZpl(String title, List<String[]> header, List<String[]> rows, String total) {
        StringBuilder z = new StringBuilder("^XA^CI28^CF0,30^FO30,30^FD").append(zpl(title)).append("^FS^CF0,22");
        int y = 80;
        for (String[] kv : header) {
            z.append("^FO30,").append(y).append("^FD").append(zpl(kv[0] + ": " + kv[1])).append("^FS");
            y += 30;
        }
        for (String[] row : rows) {
            z.append("^FO30,").append(y).append("^FD").append(zpl(row[0] + "  " + row[1] + "  " + row[2])).append("^FS");
            y += 30;
        }
        z.append("^FO30,").append(y + 10).append("^FDTotal: ").append(zpl(total)).append("^FS^XZ");
        return z.toString();
    }

    private static String html(String s) {
        return (s == null ? "" : s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String zpl(String s) {
        return (s == null ? "" : s).replace("^", " ").replace("~", " ");
    }
}
