package com.briribex.android.signhere.run;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;
import org.robolectric.Robolectric;

/**
 * The system's document provider, a plain stand-in used by the start command (the system's pickers
 * are not here): a file that {@code pick} answers a picker with is served as content, as the
 * system's pickers hand files out, with its name, size and type; the app reads it through its
 * content resolver.
 */
public class PickedFiles extends ContentProvider {

    private static final String AUTHORITY = "com.android.externalstorage.documents";

    /** Registers the provider with the app's content resolver, as the system has its own. */
    public static void install() {
        Robolectric.buildContentProvider(PickedFiles.class).create(AUTHORITY);
    }

    /** The content URI of a picked file. */
    public static Uri uriOf(File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("document").appendPath(file.getAbsolutePath()).build();
    }

    /** The type of a file by its extension, as the system's provider gives it. */
    static String typeOf(File file) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()).toLowerCase(Locale.ROOT);
        return ext.equals("pdf") ? "application/pdf" : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }

    private static File fileOf(Uri uri) {
        return new File(uri.getLastPathSegment());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = fileOf(uri);
        String[] columns = projection != null ? projection : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
            else if ("mime_type".equals(columns[i])) row[i] = typeOf(file);
        }
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        if (file.isFile()) cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return typeOf(fileOf(uri));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the picked files are read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the picked files are read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the picked files are read only");
    }
}
