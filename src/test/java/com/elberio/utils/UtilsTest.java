package com.elberio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void formatsTimesSizesAndTypes() {
        assertEquals("0:59", FileUtils.formatTime(59999));
        assertEquals("1:01", FileUtils.formatTime(61000));
        assertEquals("1:02:03", FileUtils.formatDuration(3723000L));
        assertEquals("512 B", FileUtils.formatFileSize(512));
        assertEquals("1.5 KB", FileUtils.formatFileSize(1536));
        assertEquals("1.5 MB", FileUtils.formatFileSize(1572864));
        assertEquals("2.0 GB", FileUtils.formatFileSize(2L << 30));
        assertEquals("video/mp4", FileUtils.getMimeType("/s/My clip.MP4"));
    }

    @Test
    public void settingsReadBackWhatScreensStore() {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings settings = AppSettings.getInstance(app);
        assertTrue(settings.getOutputFolder().startsWith(AppSettings.DEFAULT_DIR + "/"));
        AppSettings.getInstance(app).setTargetLocation("/s/out");
        assertEquals("/s/out", settings.getOutputFolder());

        // The settings screen's list stores a String under key_chooser in the default file.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_chooser", "2").commit();
        assertEquals(1, settings.getChooserType());
        settings.setChooserType(2);
        assertEquals(2, AppSettings.getInstance(app).getChooserType());

        assertFalse(settings.isRated());
        settings.setRateCount(11);
        settings.postponeRating(1);
        assertEquals(1, settings.getRateCount());
        settings.setRatingDone(true);
        assertTrue(AppSettings.getInstance(app).isRated());
    }

    @Test
    public void permissionIsRequestedUntilGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(PermissionHelper.checkPermission(activity, 1001));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(PermissionHelper.checkPermission(activity, 1001));
    }
}
