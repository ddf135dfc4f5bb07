/*
 * Static helpers share rootDir, which initRootDir sets once; getRootDir falls back to a "root"
 * folder when it is unset. Copy and read loops use 8 KB buffers, and closeQuietly closes every
 * stream in a finally, so failures leave no open handle.
 */
package com.melsavio.browser_lite.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers. Text is read and written as UTF-8; a failed read gives null, a failed write or
 * copy gives false or is logged.
 */
public class FileUtils {
    /**
     * Stays null until initRootDir runs.
     */
    private static String rootDir;

    /**
     * The app's own folder on external storage (the app's files folder when none is mounted).
     */
    public static void initRootDir(String dirName, Context context) {
        File base = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory() : context.getFilesDir();
        File dir = new File(base, dirName);
        // If the folder neither exists nor can be made, the same folder name under the app's files
        // folder is used.
        if (!dir.exists() && !dir.mkdirs()) {
            dir = new File(context.getFilesDir(), dirName);
            dir.mkdirs();
        }
        rootDir = dir.getAbsolutePath();
    }

    public static String getRootDir(Context context) {
        // The fallback is made but not stored, so a later initRootDir still takes effect.
        if (rootDir == null) {
            File dir = new File(context.getFilesDir(), "root");
            dir.mkdirs();
            return dir.getAbsolutePath();
        }
        return rootDir;
    }

    public static boolean copyFile(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            // FileOutputStream replaces any existing dst; dst is left partly written if the copy
            // fails midway.
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    public static String readAssetText(Context context, String asset) {
        try {
            // readStream closes the asset stream itself.
            return readStream(context.getAssets().open(asset));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String readFile(String path) {
        return readFile(new File(path));
    }

    public static String readFile(File file) {
        try {
            // A missing file throws FileNotFoundException, an IOException, so it returns null like
            // a read error.
            return readStream(new FileInputStream(file));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void deleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * Appends the text to the file, creating it when needed.
     */
    public static void writeText(String text, String path) {
        FileWriter writer = null;
        try {
            // true opens in append mode; a missing file is created.
            writer = new FileWriter(path, true);
            writer.write(text);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(writer);
        }
    }

    public static void saveBitmap(Bitmap bitmap, String path) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // Always JPEG at quality 90, whatever the path's extension.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Decoding the whole buffer at once keeps a multi-byte UTF-8 character split across
            // two reads intact.
            return out.toString("UTF-8");
        } finally {
            // Closed even when a read throws.
            closeQuietly(in);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
