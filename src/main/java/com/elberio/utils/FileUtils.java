/*
 * Static helpers used directly by the screens: toasts, dp and px conversion, storage state, name
 * and MIME type from a path, size and duration text, file deletion with media library updates, and
 * share and store intents. Apart from the unit table, no state is kept. Deleting takes two steps:
 * the caller removes the file with deleteFile, then calls notifyMediaDeleted or notifyFilesChanged
 * so the media library matches the disk.
 */
package com.elberio.utils;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * File, media library, store and formatting helpers shared by the screens.
 */
public class FileUtils {

    /**
     * Each step is 1024 of the one before. formatFileSize stops at the last entry, so anything
     * beyond the TB range still prints in TB.
     */
    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Divides by the display density and rounds. At density 2.0, 101 px gives 50.5, which rounds
     * to 51 dp.
     */
    public static int pxToDp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * At density 1.5, 10 dp becomes 15 px, and 3 dp becomes 4.5, which rounds to 5 px.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED counts, so a read-only mount is reported as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getFileName(String path) {
        return new File(path).getName();
    }

    /**
     * The MIME type of the file's extension, or null when the extension is unknown.
     */
    public static String getMimeType(String path) {
        // Takes the text after the last dot and lowercases it with the root locale, so
        // "/x/Clip.MP4" looks up "mp4". With no dot, lastIndexOf gives -1 and the whole path is
        // looked up as the extension.
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * Size in the largest unit that keeps the value at 1 or more, e.g. "512 B", "1.5 MB".
     */
    public static String formatFileSize(long size) {
        // Example: 1536 passes the loop once and becomes 1.5 with unit 1, giving "1.5 KB". 1000
        // never enters the loop and stays "1000 B". The format uses the default locale, so the
        // decimal mark can be a comma.
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        if (unit == 0) {
            // Bytes print from the original long as a whole number, without a decimal place.
            return size + " B";
        }
        return String.format("%.1f %s", value, SIZE_UNITS[unit]);
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from one hour on.
     */
    public static String formatDuration(long ms) {
        // The sub-second part is dropped, so 3999 ms gives "0:03". For 3,725,000 ms: 3725 s, hours
        // 1, minutes 2, seconds 5, giving "1:02:05". Under an hour the minutes are not padded, so
        // 65,000 ms gives "1:05".
        long seconds = ms / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatTime(int ms) {
        return formatDuration(ms);
    }

    /**
     * Deletes the file; the callers tell the media library afterwards.
     */
    public static boolean deleteFile(Context context, String path) {
        // Returns false when nothing was removed, which includes a path that does not exist.
        return new File(path).delete();
    }

    /**
     * Removes the file's row from the media library's audio or video table.
     */
    public static void notifyMediaDeleted(Context context, String path, boolean isAudio) {
        Uri table = isAudio ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // The row is matched on its DATA column through a bound argument, so the path has to equal
        // the one the library stored.
        context.getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
    }

    /**
     * Asks the media scanner to look again at the output folder and everything under it. Safe on a
     * background thread.
     */
    public static void notifyFilesChanged(Context context) {
        // Lists the folder first and then, depth first, everything below it. The whole list goes
        // to one scan request with no MIME types and no callback.
        List<String> paths = new ArrayList<String>();
        collectPaths(new File(AppSettings.getInstance(context).getOutputFolder()), paths);
        MediaScannerConnection.scanFile(context, paths.toArray(new String[paths.size()]), null, null);
    }

    private static void collectPaths(File file, List<String> paths) {
        // The start path is added even when it does not exist. listFiles returns null for plain
        // files and for unreadable or missing paths, and that ends the recursion there.
        paths.add(file.getAbsolutePath());
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                collectPaths(child, paths);
            }
        }
    }

    public static void shareFile(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(getMimeType(path));
        // The type comes from the extension, and the file goes in EXTRA_STREAM as a file Uri. The
        // chooser is shown with no title.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        context.startActivity(Intent.createChooser(intent, null));
    }

    public static void openStorePage(Context context, String packageName) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Sends this package's store link as plain text.
        intent.putExtra(Intent.EXTRA_TEXT, "market://details?id=" + context.getPackageName());
        context.startActivity(Intent.createChooser(intent, null));
    }

    public static void showMoreApps(Context context) {
        // Opens a store search that lists the publisher's apps.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Elberio")));
    }
}
