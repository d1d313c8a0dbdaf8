/*
 * Plays the path given in the intent in a VideoView with playback controls. When the view reports
 * an error, the same path goes to VideoListFragment.playExternal and this screen finishes.
 */
package com.elberio.cutter;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import com.elberio.cutter.pro.R;
import com.elberio.cutter.video.VideoListFragment;

/**
 * Plays the video file of "com.elberio.cutter.path" with playback controls. A file the built-in
 * player cannot play is handed to another app.
 */
public class VideoViewerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_viewer);
        // final because the error listener captures the path to pass it on.
        final String path = getIntent().getStringExtra("com.elberio.cutter.path");
        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                VideoListFragment.playExternal(VideoViewerActivity.this, path);
                finish();
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own.
                return true;
            }
        });
        videoView.setVideoPath(path);
        // start can be called right after setVideoPath; the view begins playing once the file is
        // prepared.
        videoView.start();
    }
}
