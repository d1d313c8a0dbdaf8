package com.elberio.cutter.model;

/**
 * A media library bucket of videos: its id, name and number of videos.
 */
public class VideoAlbum {

    private long id;
    private String name;
    private int videoCount;

    public VideoAlbum(long id, String name, int videoCount) {
        this.id = id;
        this.name = name;
        this.videoCount = videoCount;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getVideoCount() {
        return videoCount;
    }
}
