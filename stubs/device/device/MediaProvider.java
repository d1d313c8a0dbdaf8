// The stand-in for Android's MediaStore provider (authority "media"): the video and audio tables of Device.STORAGE.
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * At each query it indexes the media files really under Device.STORAGE into an in-memory SQLite
 * database, then runs the caller's projection, selection (wrapped in parentheses, as Android's
 * provider does), arguments and sort order there.
 */
public class MediaProvider extends ContentProvider {

    static final List<String> VIDEO = Arrays.asList("mp4", "mkv", "3gp", "webm", "avi", "mov");
    static final List<String> AUDIO = Arrays.asList("mp3", "m4a", "aac", "wav", "ogg");
    private static final String COLUMNS = "(_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
            + " _size INTEGER, duration INTEGER, bucket_id INTEGER, bucket_display_name TEXT, date_added INTEGER,"
            + " datetaken INTEGER, album TEXT, artist TEXT, mime_type TEXT)";

    /** Probe results by path; ids by path, so a file keeps its _id between queries. */
    private static final Map<String, Probe> probes = new HashMap<>();
    private static final Map<String, Integer> ids = new HashMap<>();

    private SQLiteDatabase db;

    static class Probe {
        long modified, size, duration;
        String title, artist, album;
    }

    /** Duration (ms) and title, artist and album tags of a file, from ffprobe, cached per path, time and size. */
    static synchronized Probe probe(File file) {
        Probe p = probes.get(file.getPath());
        if (p != null && p.modified == file.lastModified() && p.size == file.length()) return p;
        p = new Probe();
        p.modified = file.lastModified();
        p.size = file.length();
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                    "format=duration:format_tags=title,artist,album", "-of", "default=nw=1", file.getPath())
                    .redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.startsWith("duration=") && !line.endsWith("N/A")) {
                    p.duration = Math.round(Double.parseDouble(line.substring(9)) * 1000);
                } else if (line.toLowerCase().startsWith("tag:title=")) {
                    p.title = line.substring(10);
                } else if (line.toLowerCase().startsWith("tag:artist=")) {
                    p.artist = line.substring(11);
                } else if (line.toLowerCase().startsWith("tag:album=")) {
                    p.album = line.substring(10);
                }
            }
            process.waitFor();
        } catch (Exception e) {
            throw new RuntimeException("ffprobe failed on " + file, e);
        }
        probes.put(file.getPath(), p);
        return p;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE video " + COLUMNS);
        db.execSQL("CREATE TABLE audio " + COLUMNS);
        return true;
    }

    /** "video" or "audio" for content://media/external/(video|audio)/media[/id], else null. */
    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        return path.size() >= 3 && (path.get(1).equals("video") || path.get(1).equals("audio")) ? path.get(1) : null;
    }

    private synchronized void index() {
        db.execSQL("DELETE FROM video");
        db.execSQL("DELETE FROM audio");
        scan(Device.STORAGE);
    }

    private void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            if (file.isDirectory()) {
                scan(file);
            } else if (VIDEO.contains(ext) || AUDIO.contains(ext)) {
                boolean video = VIDEO.contains(ext);
                String path = file.getPath();
                Probe p = probe(file);
                if (!ids.containsKey(path)) ids.put(path, ids.size() + 1);
                String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
                ContentValues v = new ContentValues();
                v.put("_id", ids.get(path));
                v.put("_data", path);
                v.put("_display_name", name);
                v.put("title", p.title != null ? p.title : base);
                v.put("_size", file.length());
                v.put("duration", p.duration);
                v.put("bucket_id", file.getParent().toLowerCase().hashCode());
                v.put("bucket_display_name", dir.getName());
                v.put("date_added", file.lastModified() / 1000);
                v.put("datetaken", file.lastModified());
                v.put("album", p.album != null ? p.album : dir.getName());
                v.put("artist", p.artist != null ? p.artist : "<unknown>");
                v.put("mime_type", (video ? "video/" : "audio/") + (ext.equals("mp3") ? "mpeg" : ext));
                db.insert(video ? "video" : "audio", null, v);
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(p.duration));
                if (p.title != null) {
                    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, p.title);
                }
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        // Only video and audio tables exist here, so any other MediaStore URI gets null, where
        // Android's provider also serves images and files.
        if (table == null) return null;
        // The index is rebuilt from the files on every query, unlike Android, whose index changes
        // only when media is scanned or inserted.
        index();
        String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection)) + " FROM " + table
                + (selection == null ? "" : " WHERE (" + selection + ")")
                + (sortOrder == null ? "" : " ORDER BY " + sortOrder);
        return db.rawQuery(sql, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        return table == null ? 0 : db.delete(table, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored and null is returned, whereas Android's provider adds a row and
        // returns its URI.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing changes and 0 is returned, whereas Android's provider updates the matching rows.
        return 0;
    }
}
