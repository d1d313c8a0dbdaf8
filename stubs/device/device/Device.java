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
        // A player opened on any file gets the file's real duration, as a phone's decoder would.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                String path = ReflectionHelpers.getField(source, "dataSource");
                return new ShadowMediaPlayer.MediaInfo((int) MediaProvider.probe(new File(path)).duration, 0);
            }
        });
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
