/*
 * Holds a shared palette of signer colors, a channel-based file copy and a timestamp-based PDF
 * name generator, all independent static helpers.
 */
package com.briribex.android.signhere.utils;

import android.graphics.Color;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
    /**
     * Twenty colors, parsed once when the class loads; the array is public and not final, so a
     * write by any caller changes it for every other user.
     */
    public static int[] SignerColors = new int[] {
            Color.parseColor("#33BEDB"),
            Color.parseColor("#F2A65A"),
            Color.parseColor("#C556E3"),
            Color.parseColor("#779FA1"),
            Color.parseColor("#773344"),
            Color.parseColor("#FF6542"),
            Color.parseColor("#0076FF"),
            Color.parseColor("#2B7D70"),
            Color.parseColor("#88498F"),
            Color.parseColor("#E59F99"),
            Color.parseColor("#EF5152"),
            Color.parseColor("#616163"),
            Color.parseColor("#F7BA3E"),
            Color.parseColor("#34CF58"),
            Color.parseColor("#2B7500"),
            Color.parseColor("#E5547E"),
            Color.parseColor("#2165A3"),
            Color.parseColor("#2E96CF"),
            Color.parseColor("#586AF2"),
            Color.parseColor("#C89479") };


    public static void copyFileUsingFileChannels(File source, File dest) throws IOException {
        // Source opens first, so a missing source throws before dest is touched; append false
        // truncates dest, and try-with-resources closes both channels and with them their streams.
        try(FileChannel sourceChannel = new FileInputStream(source).getChannel();
            FileChannel destChannel = new FileOutputStream(dest, false).getChannel()) {
            destChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
        }
    }

    public static String generatePdfFileName() {
        String timeStampPattern = "yyyyMMddHHmmss";
        // Locale.US keeps the digits ASCII whatever the device locale; the pattern gives 14 digits
        // at one-second resolution, so two calls in the same second return the same name.
        SimpleDateFormat sdf = new SimpleDateFormat(timeStampPattern, Locale.US);
        String createdDate = sdf.format(new Date(System.currentTimeMillis()));
        return createdDate + ".pdf";
    }
}
