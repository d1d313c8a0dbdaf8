/*
 * A dialog that plays one audio file given as a path, with play/pause, skip by two seconds, and a
 * seek bar measured in milliseconds. onCreateView reads the path from the arguments set by
 * newInstance, loads the duration and title, builds the UI and starts playback. Playback then
 * starts a background poller thread that runs this class's run(). The poller copies the player
 * position into the seek bar every 500 ms, and onProgressChanged turns each bar change into the
 * time label. Pausing, completion, onPause and onDestroy interrupt the poller, and onDestroy also
 * releases the player.
 */
package com.elberio.cutter.dialogs;

import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elberio.cutter.pro.R;
import com.elberio.utils.FileUtils;

import java.io.IOException;

public class AudioPlayerFragment extends DialogFragment implements
        View.OnClickListener, SeekBar.OnSeekBarChangeListener, Runnable {

    // Store instance variables
    private TextView durationView;
    private TextView currentTimeView;
    private TextView audioNameView;
    private ImageView backwardButton;
    private ImageView forwardButton;
    private ImageView playPauseButton;
    private SeekBar seekBar;

    private MediaPlayer mediaPlayer;

    /**
     * Playback position in milliseconds as last shown in the time label; it is updated from seek
     * bar progress rather than read from the player.
     */
    private Integer currentPosition = 0;
    /**
     * Track length in milliseconds from the file's metadata; it stays 0 when the metadata cannot
     * be read, and it also becomes the seek bar's maximum.
     */
    private Integer duration = 0;
    private Thread progressThread;
    private String audioTitle = "";
    private String audioPath = null;

    /**
     * Every progress change, whether from the poller, a skip button or a drag, comes through here,
     * so the label always follows the bar.
     */
    private void updateCurrentTime(Integer progress) {
        currentPosition = progress;
        currentTimeView.setText(FileUtils.formatTime(currentPosition));
    }

    /**
     * Any exception while reading, including a missing or non-numeric duration failing parseInt,
     * is swallowed and leaves duration and audioTitle at their earlier values.
     */
    private void loadMetadata() {
        if (audioPath == null) return;
        // load metadata (audio title, duration)
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(audioPath);
            String durStr = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = Integer.parseInt(durStr);
            // extractMetadata returns null when the file has no title tag, and onCreateView then
            // falls back to the file name.
            audioTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        } catch (Exception e) {

        } finally {
            if (retriever != null)
                try { retriever.release(); } catch (IOException e) { }
        }
    }

    /**
     * Interrupting wakes the poller out of its sleep, and run() breaks out of its loop on the
     * resulting exception.
     */
    private void stopProgressThread() {
        if (progressThread != null)
            progressThread.interrupt();
    }

    // Your Fragment must have a public no-argument constructor
    public static AudioPlayerFragment newInstance(String audioPath) {
        Bundle bundle = new Bundle();
        bundle.putString("ARG_AUDIO_PATH", audioPath);
        AudioPlayerFragment fragment = new AudioPlayerFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        // Inflate the layout for the fragment
        View view = inflater.inflate(R.layout.fragment_player, container);

        // Expects the arguments bundle created by newInstance; the key must match the one written
        // there.
        audioPath = getArguments().getString("ARG_AUDIO_PATH");

        // Metadata is loaded before the views are bound because the title and duration fill them
        // just below.
        loadMetadata();

        // find elements and assign them to instance variables
        durationView = (TextView) view.findViewById(R.id.txtDuration);
        currentTimeView = (TextView) view.findViewById(R.id.txtStartTime);
        audioNameView = (TextView) view.findViewById(R.id.txtAudioName);
        backwardButton = (ImageView) view.findViewById(R.id.imgBackward);
        forwardButton = (ImageView) view.findViewById(R.id.imgForward);
        playPauseButton = (ImageView) view.findViewById(R.id.imgPlayPause);
        seekBar = (SeekBar) view.findViewById(R.id.seekbarMp3);

        // update UI with metadata
        if (audioTitle != null)
            audioNameView.setText(audioTitle);
        else
            audioNameView.setText(FileUtils.getFileName(audioPath));
        // Selected state lets a marquee-ellipsized title scroll.
        audioNameView.setSelected(true);

        durationView.setText(FileUtils.formatTime(duration));
        currentTimeView.setText(FileUtils.formatTime(currentPosition));
        // Because the bar's maximum is the duration in milliseconds, player positions can be
        // written to it directly, e.g. 90000 ms of audio gives a bar from 0 to 90000.
        seekBar.setMax(duration);
        // setup click listeners
        backwardButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        // media player
        mediaPlayer = new MediaPlayer();
        // On completion the poller is stopped and the play icon is restored, so the next
        // play/pause tap takes the start branch in onClick.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopProgressThread();
                playPauseButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
            }
        });
        // On IOException nothing plays and no progress thread starts; a message says so and the
        // player closes.
        try {
            mediaPlayer.setDataSource(audioPath);
            mediaPlayer.prepare(); // might take long! (for buffering, etc)
            mediaPlayer.start();
            progressThread = new Thread(this);
            progressThread.start();
        } catch (IOException e) {
            FileUtils.showMessage(getActivity(), getString(R.string.error_play_video));
            dismiss();
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Routes the hardware volume keys to the music stream while this activity is shown.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public void onDestroy() {
        stopProgressThread();
        if (mediaPlayer != null)
            mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgForward:
                // Jumps two seconds from the player's own position, e.g. 5000 ms becomes 7000 ms;
                // setting the bar also updates the time label through onProgressChanged.
                Integer forwardPos = mediaPlayer.getCurrentPosition() + 2000;
                mediaPlayer.seekTo(forwardPos);
                seekBar.setProgress(forwardPos);
                break;
            case R.id.imgBackward:
                Integer backwardPos = mediaPlayer.getCurrentPosition() - 2000;
                mediaPlayer.seekTo(backwardPos);
                seekBar.setProgress(backwardPos);
                break;
            case R.id.imgPlayPause:
                // The player's isPlaying state, not the icon, decides the branch; each resume
                // creates a fresh poller because an interrupted one has already ended.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playPauseButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                    stopProgressThread();
                } else {
                    mediaPlayer.start();
                    playPauseButton.setImageResource(R.drawable.ic_pause_white_24dp);
                    progressThread = new Thread(this);
                    progressThread.start();
                }
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updateCurrentTime(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Seeks both when a drag starts and when it ends; positions in between only move the
        // label, so audio jumps on release.
        mediaPlayer.seekTo(seekBar.getProgress());
        updateCurrentTime(seekBar.getProgress());
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mediaPlayer.seekTo(seekBar.getProgress());
        updateCurrentTime(seekBar.getProgress());
    }

    @Override
    public void run() {
        // Polls every 500 ms until interrupted.
        while (!progressThread.isInterrupted()) {
            try {
                Thread.sleep(500);
                if (mediaPlayer != null) {
                    seekBar.setProgress(mediaPlayer.getCurrentPosition());
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses only when something is playing, leaving the player in place so play/pause can
        // resume after the fragment returns.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playPauseButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
            stopProgressThread();
        }
    }
}
