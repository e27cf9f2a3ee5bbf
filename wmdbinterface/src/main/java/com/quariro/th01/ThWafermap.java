/*
 * Reads a TH01 map's date from its bytes and keeps only that date, and create is the only way to
 * build one.
 */
package com.quariro.th01;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A wafermap in TH01 form: ASCII text, one "KEY value" a line, the line "DATE yyyyMMddHHmmss" giving its date.
 */
public class ThWafermap {
    private static final String DATE = "DATE ";

    private final Date date;

    private ThWafermap(Date date) {
        this.date = date;
    }

    public static ThWafermap create(byte[] wafermap) {
        // Decodes as US-ASCII and splits on LF or CRLF, and the first line starting with DATE
        // decides the result.
        for (String line : new String(wafermap, StandardCharsets.US_ASCII).split("\r?\n")) {
            if (line.startsWith(DATE)) {
                // A new format is made on each call because SimpleDateFormat isn't thread-safe; it
                // is non-lenient, so a month of 13 fails instead of rolling over, and it parses in
                // the default time zone.
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                format.setLenient(false);
                try {
                    return new ThWafermap(format.parse(line.substring(DATE.length()).trim()));
                } catch (ParseException e) {
                    throw new IllegalArgumentException("Invalid TH01 date line: " + line, e);
                }
            }
        }
        throw new IllegalArgumentException("The TH01 wafermap has no DATE line.");
    }

    public Date getDate() {
        return date;
    }
}
