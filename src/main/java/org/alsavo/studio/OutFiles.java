package org.alsavo.studio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

/**
 * The files the page writes out, served read-only to the apps they are shared with or
 * viewed in. Its authority is the package name and ".files"; a URI names the file's id
 * folder and its name.
 */
public final class OutFiles extends ContentProvider {

    /** The folder that holds the files the page writes out, one subfolder per id. */
    static File folder(Context context)
    {
        return new File(context.getCacheDir(), "out");
    }

    /** The MIME type of an outgoing file, from its name: the song kinds and pdf, else as the
     *  page's own files are served. */
    static String typeOf(String name)
    {
        // "Song.MXL" gives "mxl".
        switch (name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)) {

            case "solfa":    return "text/plain";
            case "musicxml": return "application/vnd.recordare.musicxml+xml";
            case "mxl":      return "application/vnd.recordare.musicxml";
            case "xml":      return "application/xml";
            case "zip":      return "application/zip";
            case "pdf":      return "application/pdf";
            default:         return MainActivity.Page.typeOf(name);
        }
    }

    /** A content URI through which another app reads this file. */
    static Uri uriOf(Context context, File file)
    {
        return new Uri.Builder()
            .scheme("content")
            .authority(context.getPackageName() + ".files")
            .appendPath(file.getParentFile().getName())
            .appendPath(file.getName())
            .build();
    }

    /** The file a URI names, only when it lies inside the folder. */
    private File fileOf(Uri uri) throws FileNotFoundException
    {
        try {
            var inside = folder(getContext()).getCanonicalPath() + File.separator;
            var file = new File(inside, uri.getPath() == null ? "" : uri.getPath());

            if (file.getCanonicalPath().startsWith(inside) && file.isFile()) {

                return file;
            }
        }
        catch (IOException unreadable) {

            // Not found, as below.
        }

        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String where, String[] whereArgs, String order)
    {
        File file;

        try {
            file = fileOf(uri);
        }
        catch (FileNotFoundException notHere) {

            return null;
        }

        if (columns == null) {

            columns = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        }

        var row = new Object[columns.length];

        for (int one = 0; one < columns.length; one++) {

            if (OpenableColumns.DISPLAY_NAME.equals(columns[one])) row[one] = file.getName();
            else if (OpenableColumns.SIZE.equals(columns[one]))   row[one] = file.length();
        }

        var table = new MatrixCursor(columns, 1);
        table.addRow(row);
        return table;
    }

    @Override
    public String getType(Uri uri)
    {
        try {
            return typeOf(fileOf(uri).getName());
        }
        catch (FileNotFoundException notHere) {

            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        if (!"r".equals(mode)) throw new SecurityException("read only");

        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
    {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs)
    {
        throw new UnsupportedOperationException("read only");
    }
}
