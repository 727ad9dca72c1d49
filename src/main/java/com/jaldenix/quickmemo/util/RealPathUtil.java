package com.jaldenix.quickmemo.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked file's Uri into a path that can be opened as a File.
 */
public class RealPathUtil {

    /**
     * A file Uri gives its own path. A content Uri gives the media store's path for it; when the
     * provider has none, its content is copied into the cache folder and that copy's path is
     * given.
     */
    public static String getRealPath(Context context, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) return uri.getPath();

        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            try {
                int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (column >= 0 && cursor.moveToFirst() && cursor.getString(column) != null)
                    return cursor.getString(column);
            } finally {
                cursor.close();
            }
        }

        File copy = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis());
        InputStream in = context.getContentResolver().openInputStream(uri);
        OutputStream out = new FileOutputStream(copy);
        try {
            byte[] buf = new byte[4096];
            int read;
            while ((read = in.read(buf)) != -1) out.write(buf, 0, read);
        } finally {
            in.close();
            out.close();
        }
        return copy.getAbsolutePath();
    }
}
