package com.briribex.android.signhere.run;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The system's print service, a plain stand-in used by the start command (named in
 * robolectric.properties as PrintManager's shadow; Android's print spooler is not here): a job
 * handed to {@code PrintManager.print} is laid out with the job's attributes and written by its
 * adapter into a file, as the spooler would before a printer takes it, and the job's name, its page
 * count (the written PDF's page objects) and the file are printed. No printer is reached.
 */
@Implements(PrintManager.class)
public class PrintService {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    @Implementation
    protected PrintJob print(String jobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        adapter.onStart();
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                write(jobName, adapter);
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                System.out.println("-- print \"" + jobName + "\": layout failed: " + error);
            }
        }, new Bundle());
        adapter.onFinish();
        return null;
    }

    private static void write(String jobName, PrintDocumentAdapter adapter) {
        try {
            File out = File.createTempFile("print-", ".pdf");
            ParcelFileDescriptor destination = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE);
            adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, destination, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                @Override
                public void onWriteFinished(PageRange[] pages) {
                    try {
                        destination.close();
                        long count = PAGE.matcher(new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1)).results().count();
                        System.out.println("-- print \"" + jobName + "\": " + count + " page(s), written to " + out);
                    } catch (IOException e) {
                        System.out.println("-- print \"" + jobName + "\": " + e);
                    }
                }

                @Override
                public void onWriteFailed(CharSequence error) {
                    System.out.println("-- print \"" + jobName + "\": write failed: " + error);
                }
            });
        } catch (IOException e) {
            System.out.println("-- print \"" + jobName + "\": " + e);
        }
    }
}
