package com.elberio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

/**
 * The app's stored choices. They live in a file of their own, because the settings screen's
 * ListPreference keeps a String under key_chooser in the default preferences.
 */
public class AppSettings {

    /** The storage root; the folder chooser never browses above it. */
    public static final String DEFAULT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();

    private static final String PREFS = "app_settings";
    private static final String KEY_OUTPUT = "output_folder";
    private static final String KEY_CHOOSER = "chooser_type";
    private static final String KEY_RATE_COUNT = "rate_count";
    private static final String KEY_RATED = "rated";
    private static final String KEY_PICTURE_SIZE = "picture_size";
    private static final String KEY_EFFECT = "effect_position";

    private final SharedPreferences prefs;

    private AppSettings(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** A light instance over the preferences file; no Context is kept across calls. */
    public static AppSettings getInstance(Context context) {
        return new AppSettings(context);
    }

    /** Where results are written: the chosen folder, else the app's folder under the storage root. */
    public String getOutputFolder() {
        return prefs.getString(KEY_OUTPUT, DEFAULT_DIR + "/VideoCutter");
    }

    public void setTargetLocation(String path) {
        prefs.edit().putString(KEY_OUTPUT, path).apply();
    }

    /** 1 = the video list, anything else = the albums. */
    public int getChooserType() {
        return prefs.getInt(KEY_CHOOSER, 1);
    }

    public void setChooserType(int type) {
        prefs.edit().putInt(KEY_CHOOSER, type).apply();
    }

    public boolean isRated() {
        return prefs.getBoolean(KEY_RATED, false);
    }

    public void setRatingDone(boolean rated) {
        prefs.edit().putBoolean(KEY_RATED, rated).apply();
    }

    public int getRateCount() {
        return prefs.getInt(KEY_RATE_COUNT, 0);
    }

    public void setRateCount(int count) {
        prefs.edit().putInt(KEY_RATE_COUNT, count).apply();
    }

    /** Sets the launch count back to count, so the rating prompt comes again only after more launches. */
    public void postponeRating(int count) {
        setRateCount(count);
    }

    /** The frame picture size as the spinner's item text; empty until one is saved. */
    public String getPictureSize() {
        return prefs.getString(KEY_PICTURE_SIZE, "");
    }

    public void setPictureSize(String size) {
        prefs.edit().putString(KEY_PICTURE_SIZE, size).apply();
    }

    public int getEffectPosition() {
        return prefs.getInt(KEY_EFFECT, 0);
    }

    public void setEffectPosition(int position) {
        prefs.edit().putInt(KEY_EFFECT, position).apply();
    }
}
