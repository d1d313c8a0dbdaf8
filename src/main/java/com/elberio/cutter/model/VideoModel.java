/*
 * Holds one media library entry: id, title, path, size, duration and a flag. Parcelable lets lists
 * of it travel as Intent and Bundle extras. writeToParcel and the Parcel constructor have to use
 * the same field order.
 */
package com.elberio.cutter.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A media file from the media library. It travels between screens in Intents and Bundles.
 */
public class VideoModel implements Parcelable {

    private int id;
    private String title;
    private String path;
    private long size;
    private long duration;
    /**
     * Stored and parcelled only; no getter reads it.
     */
    private boolean flag;

    /**
     * size is in bytes and duration in milliseconds, as the media library gives them.
     */
    public VideoModel(int id, String title, String path, long size, long duration, boolean flag) {
        this.id = id;
        this.title = title;
        this.path = path;
        this.size = size;
        this.duration = duration;
        this.flag = flag;
    }

    /**
     * Reads int, two strings, two longs and an int in exactly the order writeToParcel writes them;
     * changing one order without the other mixes fields up.
     */
    protected VideoModel(Parcel in) {
        this(in.readInt(), in.readString(), in.readString(), in.readLong(), in.readLong(), in.readInt() != 0);
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(path);
        dest.writeLong(size);
        dest.writeLong(duration);
        // The boolean goes as 1 or 0 and is read back as "not zero".
        dest.writeInt(flag ? 1 : 0);
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances and arrays.
     */
    public static final Parcelable.Creator<VideoModel> CREATOR = new Parcelable.Creator<VideoModel>() {
        @Override
        public VideoModel createFromParcel(Parcel in) {
            return new VideoModel(in);
        }

        @Override
        public VideoModel[] newArray(int size) {
            return new VideoModel[size];
        }
    };
}
