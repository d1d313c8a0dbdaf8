// The stand-in for the phone's storage, MediaStore and media playback under Robolectric.
package device;

import android.content.Context;
import android.os.Environment;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

public class Device {

    /** The external storage root: system property device.storage, default target/storage. */
    public static final File STORAGE = new File(System.getProperty("device.storage", "target/storage")).getAbsoluteFile();

    /** Call after Robolectric made the app: mounts STORAGE, registers the MediaStore, feeds the players. */
    public static void install(Context app) {
        STORAGE.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaProvider provider = new MediaProvider();
        provider.attachInfo(app, null);
        ShadowContentResolver.registerProviderInternal("media", provider);
        // A player opened on any file gets the file's real duration, as a phone's decoder would;
        // one where ffprobe finds no duration fails with an IOException, as a phone's player does.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                String path = ReflectionHelpers.getField(source, "dataSource");
                long duration = MediaProvider.probe(new File(path)).duration;
                if (duration == 0) throw Device.<RuntimeException>unchecked(new IOException("Prepare failed: " + path));
                return new ShadowMediaPlayer.MediaInfo((int) duration, 0);
            }
        });
    }

    /** Throws the checked exception from a method that declares none, as the player's setDataSource lets it. */
    @SuppressWarnings("unchecked")
    private static <E extends Exception> E unchecked(Exception e) throws E {
        throw (E) e;
    }

    /** Deletes everything under STORAGE. */
    public static void clearStorage() {
        delete(STORAGE);
        STORAGE.mkdirs();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
