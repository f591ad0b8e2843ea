package com.briribex.kmpdfkit.common;

import java.util.Locale;

/**
 * A date as PDF writes it: "D:YYYYMMDDHHmmSS+HH'mm'"; the time zone is a whole number of hours
 * from UTC (8 is UTC+8).
 */
public class KMPDFDate {
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;
    private int timeZone;

    public KMPDFDate(int year, int month, int day, int hour, int minute, int second, int timeZone) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.timeZone = timeZone;
    }

    public boolean isValid() {
        return year > 0 && month >= 1 && month <= 12 && day >= 1 && day <= 31 && hour >= 0 && hour <= 23
                && minute >= 0 && minute <= 59 && second >= 0 && second <= 59 && timeZone >= -12 && timeZone <= 14;
    }

    /**
     * Parses a PDF date string; the fields after the year may be left out, as PDF allows. Returns
     * null for null or a string that is not a PDF date.
     */
    public static KMPDFDate standardDateStr2Date(String dateStr) {
        if (dateStr == null) {
            return null;
        }
        String s = dateStr.startsWith("D:") ? dateStr.substring(2) : dateStr;
        int[] fields = {0, 1, 1, 0, 0, 0};
        int[] widths = {4, 2, 2, 2, 2, 2};
        int pos = 0;
        for (int i = 0; i < fields.length && pos + widths[i] <= s.length(); i++) {
            String part = s.substring(pos, pos + widths[i]);
            if (!part.matches("\\d+")) {
                break;
            }
            fields[i] = Integer.parseInt(part);
            pos += widths[i];
        }
        if (pos < 4) {
            return null;
        }
        int timeZone = 0;
        if (pos + 3 <= s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
            String hours = s.substring(pos + 1, pos + 3);
            if (hours.matches("\\d+")) {
                timeZone = Integer.parseInt(hours) * (s.charAt(pos) == '-' ? -1 : 1);
            }
        }
        return new KMPDFDate(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], timeZone);
    }

    public static String toStandardDate(KMPDFDate date) {
        return String.format(Locale.US, "D:%04d%02d%02d%02d%02d%02d%c%02d'00'", date.year, date.month, date.day,
                date.hour, date.minute, date.second, date.timeZone < 0 ? '-' : '+', Math.abs(date.timeZone));
    }
}
