package com.elberio.cutter.editor;

import android.app.ProgressDialog;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.elberio.cutter.BaseActivity;
import com.elberio.cutter.dialogs.ExportDialogFragment;
import com.elberio.cutter.dialogs.ImagePreviewDialog;
import com.elberio.cutter.dialogs.OptionDialogFragment;
import com.elberio.cutter.model.VideoModel;
import com.elberio.cutter.pro.R;
import com.elberio.cutter.video.VideoListFragment;
import com.elberio.utils.AppSettings;
import com.elberio.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The edit screen of the ten tools, chosen by editType: 0 trim, 1 merge, 2 mute, 3 extract audio,
 * 4 rotate, 5 speed, 6 gif, 7 grab frame, 8 compress, 9 effect. The save item opens the tool's
 * dialog; its listener runs ffmpeg with the chosen values behind a progress dialog.
 */
public class EditorActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener,
        OptionDialogFragment.OnEncodeListener, OptionDialogFragment.OnFilenameEnteredListener,
        OptionDialogFragment.OnRotateListener, OptionDialogFragment.OnSpeedListener,
        OptionDialogFragment.OnConvertListener, ExportDialogFragment.OnMp3SelectedListener,
        ExportDialogFragment.OnMergeSelectedListener, ExportDialogFragment.OnEffectSelectedListener {

    /** The FFmpeg filter of each entry of R.array.video_effects, in its order; "original" has none. */
    private static final String[] EFFECT_FILTERS = {null, "curves=preset=cross_process", "hflip",
            "lutyuv=y=negval", "lutyuv=u=128:v=128", "negate", "edgedetect", "swapuv",
            "scale=iw/2:ih/2,tile=2x2", "unsharp", "unsharp=luma_msize_x=7:luma_msize_y=7",
            "vignette", "curves=preset=vintage"};

    /**
     * The dialog type of each tool; merge, extract audio, compress and effect use
     * ExportDialogFragment, the others OptionDialogFragment.
     */
    private static final int[] DIALOG_TYPES = {6, 2, 1, 1, 2, 4, 5, 1, 2, 3};

    private int editType;
    private ArrayList<VideoModel> videos;
    private VideoView videoView;
    private SeekBar seekStart;
    private SeekBar seekEnd;
    private TextView txtStart;
    private TextView txtEnd;

    @Override
    protected void onPermissionGranted(int requestCode) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        enableHomeButton();
        editType = getIntent().getIntExtra("com.elberio.cutter.editType", 0);
        videos = getIntent().getParcelableArrayListExtra("com.elberio.cutter.videoList");
        setActionBarTitle(getResources().getStringArray(R.array.menu_titles)[editType]);

        videoView = (VideoView) findViewById(R.id.videoView);
        seekStart = (SeekBar) findViewById(R.id.seekStart);
        seekEnd = (SeekBar) findViewById(R.id.seekEnd);
        txtStart = (TextView) findViewById(R.id.txtStart);
        txtEnd = (TextView) findViewById(R.id.txtEnd);

        if (editType == 1) {
            videoView.setVisibility(View.GONE);
            StringBuilder names = new StringBuilder();
            for (VideoModel video : videos) {
                names.append(video.getTitle()).append('\n');
            }
            ((TextView) findViewById(R.id.txtVideos)).setText(names.toString().trim());
        } else {
            videoView.setMediaController(new MediaController(this));
            videoView.setVideoPath(videos.get(0).getPath());
        }

        // Trim and gif take a start and an end on the video, grab frame only the frame's time.
        int duration = (int) videos.get(0).getDuration();
        seekStart.setMax(duration);
        seekEnd.setMax(duration);
        seekEnd.setProgress(duration);
        seekStart.setOnSeekBarChangeListener(this);
        seekEnd.setOnSeekBarChangeListener(this);
        findViewById(R.id.layoutStart).setVisibility(
                editType == 0 || editType == 6 || editType == 7 ? View.VISIBLE : View.GONE);
        findViewById(R.id.layoutEnd).setVisibility(
                editType == 0 || editType == 6 ? View.VISIBLE : View.GONE);
        updateLabels();
    }

    private void updateLabels() {
        txtStart.setText(getString(editType == 7 ? R.string.lbl_frame_time : R.string.lbl_start_time,
                FileUtils.formatTime(seekStart.getProgress())));
        txtEnd.setText(getString(R.string.lbl_end_time, FileUtils.formatTime(seekEnd.getProgress())));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updateLabels();
        if (fromUser) {
            videoView.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.editor_menu, menu);
        menu.findItem(R.id.action_frame_settings).setVisible(editType == 7);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                showSaveDialog();
                return true;
            case R.id.action_frame_settings:
                ExportDialogFragment.newFrameSettingsInstance().show(getSupportFragmentManager(), "FRAME");
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the tool's dialog with the output folder (its sub folder for audio, gif and frames,
     * created when missing), the video's title as default name and the tool's extension.
     */
    private void showSaveDialog() {
        String folder = AppSettings.getInstance(this).getOutputFolder();
        String ext = ".mp4";
        if (editType == 3) {
            folder += File.separator + VideoListFragment.EXT_AUDIO;
            ext = ".mp3";
        } else if (editType == 6) {
            folder += File.separator + VideoListFragment.EXT_GIF;
            ext = ".gif";
        } else if (editType == 7) {
            folder += File.separator + VideoListFragment.EXT_IMAGE;
            ext = ".jpg";
        }
        new File(folder).mkdirs();

        // The title may be the file name; the dialog adds the extension.
        String name = videos.get(0).getTitle().replaceFirst("\\.\\w+$", "");
        if (editType == 1 || editType == 3 || editType >= 8) {
            ExportDialogFragment dialog = ExportDialogFragment.newInstance(folder, name, ext, DIALOG_TYPES[editType]);
            dialog.setMp3Listener(this);
            dialog.setMergeListener(this);
            dialog.setEffectListener(this);
            dialog.show(getSupportFragmentManager(), "EXPORT");
        } else {
            OptionDialogFragment dialog = OptionDialogFragment.newInstance(folder, name, ext, DIALOG_TYPES[editType]);
            dialog.setEncodeListener(this);
            dialog.setFilenameListener(this);
            dialog.setRotateListener(this);
            dialog.setSpeedListener(this);
            dialog.setConvertListener(this);
            dialog.show(getSupportFragmentManager(), "OPTION");
        }
    }

    @Override
    public void onEncodeSelected(String filePath, final boolean isReEncode) {
        new FfmpegTask(filePath) {
            @Override
            List<String> args() {
                List<String> args = spanInput();
                if (!isReEncode) {
                    args.addAll(list("-c", "copy"));
                }
                return args;
            }
        }.execute();
    }

    /**
     * Mute (the video stream alone) or grab frame (one picture at the chosen time, with the saved
     * frame settings).
     */
    @Override
    public void onFilenameEntered(String filePath) {
        new FfmpegTask(filePath) {
            @Override
            List<String> args() {
                if (editType == 2) {
                    return list("-i", input(0), "-c:v", "copy", "-an");
                }
                AppSettings settings = AppSettings.getInstance(EditorActivity.this);
                return withFilters(list("-ss", seconds(seekStart.getProgress()), "-i", input(0),
                        "-frames:v", "1", "-q:v", "2"), "-vf",
                        scale(settings.getPictureSize()), EFFECT_FILTERS[settings.getEffectPosition()]);
            }
        }.execute();
    }

    @Override
    public void onMp3Selected(String filename, final int bitratePosition) {
        new FfmpegTask(filename) {
            @Override
            List<String> args() {
                // The entries are ffmpeg bitrates such as "128k".
                return list("-i", input(0), "-vn", "-b:a", getResources().getStringArray(R.array.bitrates)[bitratePosition]);
            }
        }.execute();
    }

    @Override
    public void onRotateSelected(String filePath, final int angle) {
        new FfmpegTask(filePath) {
            @Override
            List<String> args() {
                // 90 turns clockwise, 270 counter-clockwise; -1 and -2 are the horizontal and
                // vertical flips. 0 (nothing checked) leaves the picture as it is.
                String filter = angle == 90 ? "transpose=1" : angle == 180 ? "hflip,vflip"
                        : angle == 270 ? "transpose=2" : angle == -1 ? "hflip" : angle == -2 ? "vflip" : null;
                return withFilters(list("-i", input(0), "-c:a", "copy"), "-vf", filter);
            }
        }.execute();
    }

    @Override
    public void onSpeedSelected(String filePath, final int speed, final boolean isSlowDown,
                                final boolean hasVideo, final boolean hasAudio, final int quality) {
        new FfmpegTask(filePath) {
            @Override
            List<String> args() {
                // atempo takes 0.5 to 2 per stage, so larger factors chain several stages.
                double tempo = isSlowDown ? 1.0 / speed : speed;
                StringBuilder audio = new StringBuilder();
                for (; tempo > 2; tempo /= 2) {
                    audio.append("atempo=2,");
                }
                for (; tempo < 0.5; tempo *= 2) {
                    audio.append("atempo=0.5,");
                }
                audio.append("atempo=").append(tempo);
                List<String> args = withFilters(list("-i", input(0)), "-filter:v",
                        hasVideo ? "setpts=PTS" + (isSlowDown ? "*" : "/") + speed : null);
                withFilters(args, "-filter:a", hasAudio ? audio.toString() : null);
                args.addAll(quality(quality));
                return args;
            }
        }.execute();
    }

    @Override
    public void onConvertSelected(String filePath, final String size) {
        new FfmpegTask(filePath) {
            @Override
            List<String> args() {
                return withFilters(spanInput(), "-vf", scale(size));
            }
        }.execute();
    }

    /** Merge (all picked videos one after another, in one size) or compress (the size and quality). */
    @Override
    public void onMergeSelected(String filename, final int scalePosition, final int qualityPosition) {
        if (editType == 8) {
            // Compress is the effect tool with the "original" effect.
            onEffectSelected(filename, scalePosition, qualityPosition, 0);
            return;
        }
        new FfmpegTask(filename) {
            @Override
            List<String> args() {
                String size = pictureSize(scalePosition);
                // concat needs one size and frame rate: the chosen size, else the first video's.
                if (scale(size) == null) {
                    size = exec("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                            "stream=width,height", "-of", "csv=s=x:p=0", input(0));
                }
                List<String> args = new ArrayList<>();
                StringBuilder graph = new StringBuilder();
                StringBuilder parts = new StringBuilder();
                for (int i = 0; i < videos.size(); i++) {
                    args.addAll(list("-i", input(i)));
                    graph.append(String.format(Locale.US, "[%d:v]%s,fps=30[v%d];", i, scale(size), i));
                    parts.append(String.format(Locale.US, "[v%d][%d:a]", i, i));
                }
                args.addAll(list("-filter_complex",
                        graph.toString() + parts + "concat=n=" + videos.size() + ":v=1:a=1"));
                args.addAll(quality(qualityPosition));
                return args;
            }
        }.execute();
    }

    @Override
    public void onEffectSelected(String filename, final int scalePosition, final int qualityPosition,
                                 final int effectPosition) {
        new FfmpegTask(filename) {
            @Override
            List<String> args() {
                List<String> args = withFilters(list("-i", input(0), "-c:a", "copy"), "-vf",
                        scale(pictureSize(scalePosition)), EFFECT_FILTERS[effectPosition]);
                args.addAll(quality(qualityPosition));
                return args;
            }
        }.execute();
    }

    private String input(int index) {
        return videos.get(index).getPath();
    }

    /** The first video from the start to the end seek bar. */
    private List<String> spanInput() {
        return list("-ss", seconds(seekStart.getProgress()),
                "-t", seconds(seekEnd.getProgress() - seekStart.getProgress()), "-i", input(0));
    }

    private String pictureSize(int position) {
        return getResources().getStringArray(R.array.picture_sizes)[position];
    }

    private static List<String> list(String... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    private static String seconds(int ms) {
        return String.format(Locale.US, "%.3f", ms / 1000f);
    }

    /** The scale filter of a size such as "640x480"; null for any other entry, which keeps the size. */
    private static String scale(String size) {
        return size != null && size.matches("\\d+x\\d+") ? "scale=" + size.replace('x', ':') + ",setsar=1" : null;
    }

    /** Quality position 0 is the best: -crf 18, then 5 more for each step. */
    private static List<String> quality(int position) {
        return list("-crf", String.valueOf(18 + 5 * position), "-pix_fmt", "yuv420p");
    }

    /** Adds option with the filters that are not null, joined by commas; nothing when all are null. */
    private static List<String> withFilters(List<String> args, String option, String... filters) {
        StringBuilder chain = new StringBuilder();
        for (String filter : filters) {
            if (filter != null) {
                chain.append(chain.length() > 0 ? "," : "").append(filter);
            }
        }
        if (chain.length() > 0) {
            args.addAll(list(option, chain.toString()));
        }
        return args;
    }

    /** Runs the command and returns its trimmed output, or null when it fails. */
    private static String exec(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            return process.waitFor() == 0 ? out.toString().trim() : null;
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }

    /**
     * Runs ffmpeg with args() and the output path on a background thread behind a progress dialog.
     * A new file goes to the media scanner and a message names it (a frame is shown in the
     * preview); on failure an error shows and the half-written file is deleted.
     */
    abstract class FfmpegTask extends AsyncTask<Void, Void, Boolean> {
        private final String outPath;
        private ProgressDialog progressDialog;

        FfmpegTask(String outPath) {
            this.outPath = outPath;
        }

        abstract List<String> args();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(EditorActivity.this, null, getString(R.string.lbl_processing));
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            List<String> command = list("ffmpeg", "-nostdin", "-y", "-loglevel", "error");
            command.addAll(args());
            command.add(outPath);
            return exec(command.toArray(new String[0])) != null && new File(outPath).exists();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // A screen that turned meanwhile has taken its dialog with it and can show no other.
            boolean shown = !getSupportFragmentManager().isDestroyed();
            if (progressDialog != null && shown) progressDialog.dismiss();

            if (success) {
                MediaScannerConnection.scanFile(EditorActivity.this, new String[]{outPath}, null, null);
                String message = getString(R.string.msg_file_saved, outPath);
                if (editType == 7 && shown) {
                    ImagePreviewDialog.newInstance(message, outPath).show(getSupportFragmentManager(), "PREVIEW");
                } else {
                    FileUtils.showMessage(EditorActivity.this, message);
                }
            } else {
                new File(outPath).delete();
                FileUtils.showMessage(EditorActivity.this, getString(R.string.error_process_failed));
            }
        }
    }
}
