/*
 * Drives EditorActivity under Robolectric through each edit tool and checks the files it writes by
 * running ffprobe on them. setUp gives every test a cleared storage folder, storage permissions
 * and a two-second 320x240 clip. start launches the editor on chosen files with an edit type. save
 * opens the save dialog from the menu and names the output "out", and ok presses its positive
 * button, then done waits for the background job and its main-thread results. Each test reads the
 * output's duration, size, streams or brightness through the probe helpers, and assertSaved checks
 * the media-scanner path and the saved toast.
 */
package com.elberio.cutter.editor;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.*;

import com.elberio.cutter.dialogs.ImagePreviewDialog;
import com.elberio.cutter.model.VideoModel;
import com.elberio.cutter.pro.R;
import com.elberio.utils.AppSettings;
import com.elberio.utils.FileUtils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import device.Device;
import device.TestMedia;

@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {
    private Application app;
    private File video;
    /**
     * Output folder read from AppSettings; the tests expect most tools to write here and some to
     * write into its ExtAudio, ExtImage or Gif subfolders.
     */
    private File out;
    private EditorActivity editor;
    /**
     * Kept so that a test can recreate the running activity, as the frame test does to mimic a
     * screen rotation.
     */
    private ActivityController<EditorActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Device.install(app);
        Device.clearStorage();
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // Two seconds long, so a one-second trim or a double-speed run gives a clearly measurable
        // halving.
        video = TestMedia.makeVideo(new File(Device.STORAGE, "Movies/clip.mp4"), 2);
        out = new File(AppSettings.getInstance(app).getOutputFolder());
    }

    /**
     * Runs ffprobe with only errors logged and CSV output without section names, so two entries of
     * one stream come back as "320,240". It reads all of stdout as one token through the \A
     * delimiter and trims it. An empty output makes Scanner.next throw NoSuchElementException
     * instead of returning an empty string.
     */
    private static String probe(String... args) throws Exception {
        ArrayList<String> command = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error", "-of", "csv=p=0"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).start();
        String text = new Scanner(process.getInputStream()).useDelimiter("\\A").next().trim();
        process.waitFor();
        return text;
    }

    private static double duration(File file) throws Exception {
        return Double.parseDouble(probe("-show_entries", "format=duration", file.getPath()));
    }

    private static String size(File file) throws Exception {
        return probe("-select_streams", "v:0", "-show_entries", "stream=width,height", file.getPath());
    }

    /**
     * Feeds the file through lavfi's movie source and the signalstats filter, and reads the YAVG
     * tag (mean luma) of the first frame only, which -read_intervals %+#1 limits. The text is
     * split on whitespace and only the first number is kept.
     */
    private static double brightness(File file) throws Exception {
        return Double.parseDouble(probe("-f", "lavfi", "-i", "movie=" + file + ",signalstats", "-read_intervals",
                "%+#1", "-show_entries", "frame_tags=lavfi.signalstats.YAVG").split("\\s")[0]);
    }

    /**
     * Builds one VideoModel per file from its name, path, byte size and ffprobe duration in
     * milliseconds (2.0 s gives 2000). These go as a parcelable list in the intent with the edit
     * type, and setup runs the activity through create, start and resume.
     */
    private void start(int editType, File... files) throws Exception {
        ArrayList<VideoModel> videos = new ArrayList<>();
        for (File file : files) {
            videos.add(new VideoModel(1, file.getName(), file.getPath(), file.length(),
                    (long) (duration(file) * 1000), true));
        }
        Intent intent = new Intent(app, EditorActivity.class)
                .putExtra("com.elberio.cutter.editType", editType)
                .putParcelableArrayListExtra("com.elberio.cutter.videoList", videos);
        controller = Robolectric.buildActivity(EditorActivity.class, intent).setup();
        editor = controller.get();
    }

    /**
     * Clicks a menu item, idles the main looper so the resulting dialog is really shown, then
     * returns the newest dialog Robolectric has recorded.
     */
    private Dialog menu(int itemId) {
        shadowOf(editor).clickMenuItem(itemId);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Opens the tool's dialog and names the file "out". */
    private Dialog save() {
        Dialog dialog = menu(R.id.action_save);
        ((EditText) dialog.findViewById(R.id.editFilename)).setText("out");
        return dialog;
    }

    /** Presses OK and waits for ffmpeg and the result. */
    private void ok(Dialog dialog) throws Exception {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        done();
    }

    /**
     * SERIAL_EXECUTOR runs its tasks one at a time in queue order, so this empty task can finish
     * only after work already queued there, such as the editor's AsyncTask job. The wait is capped
     * at 120 s. Idling the main looper afterwards delivers the job's main-thread results, such as
     * toasts and dialogs.
     */
    private void done() throws Exception {
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get(120, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Success means two things here: the media scanner was given the exact path, and the latest
     * toast is msg_file_saved formatted with that path.
     */
    private void assertSaved(File file) {
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
        assertEquals(app.getString(R.string.msg_file_saved, file.getPath()), ShadowToast.getTextOfLatestToast());
    }

    private SeekBar seekBar(int id) {
        return (SeekBar) editor.findViewById(id);
    }

    @Test
    public void trimKeepsOnlyTheChosenSpan() throws Exception {
        start(0, video);
        // The end seekbar's progress is in milliseconds, as the txtEnd label check shows, so 1000
        // keeps the first second of the two-second clip.
        seekBar(R.id.seekEnd).setProgress(1000);
        assertEquals(app.getString(R.string.lbl_end_time, FileUtils.formatTime(1000)), ((TextView) editor.findViewById(R.id.txtEnd)).getText().toString());
        ok(save());
        File file = new File(out, "out.mp4");
        assertSaved(file);
        assertEquals(1.0, duration(file), 0.3);
    }

    @Test
    public void mergeIsAsLongAsAllVideos() throws Exception {
        // A one-second second clip, so the merge should last 2 + 1 = 3 s.
        File second = TestMedia.makeVideo(new File(Device.STORAGE, "Movies/second.mp4"), 1);
        start(1, video, second);
        // Chosen files are listed by name, one per line, in the order they were passed.
        assertEquals("clip.mp4\nsecond.mp4", ((TextView) editor.findViewById(R.id.txtVideos)).getText().toString());
        Dialog dialog = save();
        // "Original": the first video's size
        ((Spinner) dialog.findViewById(R.id.spnPictureSize)).setSelection(0);
        ok(dialog);
        File file = new File(out, "out.mp4");
        assertSaved(file);
        assertEquals(3.0, duration(file), 0.3);
        // Both inputs are 320x240, so the "Original" choice must keep that size.
        assertEquals("320,240", size(file));
    }

    @Test
    public void muteLeavesNoAudioStream() throws Exception {
        start(2, video);
        ok(save());
        File file = new File(out, "out.mp4");
        assertSaved(file);
        // Only one stream line, "video", is printed; a remaining audio stream would add an "audio"
        // line and fail the match.
        assertEquals("video", probe("-show_entries", "stream=codec_type", file.getPath()));
    }

    @Test
    public void extractAudioWritesMp3InExtAudio() throws Exception {
        start(3, video);
        Dialog dialog = save();
        ((Spinner) dialog.findViewById(R.id.spnBitrate)).setSelection(3);
        ok(dialog);
        File file = new File(out, "ExtAudio/out.mp3");
        assertSaved(file);
        // Bitrate spinner position 3 is expected to encode at 128 kb/s, which ffprobe reports next
        // to the codec name.
        assertEquals("mp3,128000", probe("-show_entries", "stream=codec_name,bit_rate", file.getPath()));
    }

    @Test
    public void rotateTurnsThePicture() throws Exception {
        start(4, video);
        ok(save());
        File file = new File(out, "out.mp4");
        assertSaved(file);
        // A quarter turn of the 320x240 clip swaps the sides to 240 wide by 320 high.
        assertEquals("240,320", size(file));
    }

    @Test
    public void speedUpHalvesTheLength() throws Exception {
        start(5, video);
        ok(save());
        File file = new File(out, "out.mp4");
        assertSaved(file);
        // Double speed on the two-second clip should give about one second, within 0.2 s.
        assertEquals(1.0, duration(file), 0.2);
    }

    @Test
    public void gifHasTheChosenSize() throws Exception {
        start(6, video);
        Dialog dialog = save();
        ((Spinner) dialog.findViewById(R.id.spnSize)).setSelection(0);
        ok(dialog);
        File file = new File(out, "Gif/out.gif");
        assertSaved(file);
        // Size spinner position 0 is expected to give 160x120, half the source on each side.
        assertEquals("160,120", size(file));
    }

    @Test
    public void grabFrameUsesTheSavedSettingsAndShowsThePreview() throws Exception {
        start(7, video);
        // The frame settings are stored in AppSettings as soon as OK is pressed, before any save,
        // as the picture-size assertion shows; the later grab then uses 480x360.
        Dialog settings = menu(R.id.action_frame_settings);
        ((Spinner) settings.findViewById(R.id.spnPictureSize)).setSelection(2);
        ((LinearLayout) settings.findViewById(R.id.effectChildLayout)).getChildAt(5).performClick();
        ((AlertDialog) settings).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("480x360", AppSettings.getInstance(app).getPictureSize());

        // The frame is grabbed at the one-second mark.
        seekBar(R.id.seekStart).setProgress(1000);
        ok(save());
        File file = new File(out, "ExtImage/out.jpg");
        assertTrue(file.exists());
        assertEquals("480,360", size(file));
        // After the grab, the image is shown in an ImagePreviewDialog fragment tagged PREVIEW.
        assertTrue(editor.getSupportFragmentManager().findFragmentByTag("PREVIEW") instanceof ImagePreviewDialog);

        // The screen turns while ffmpeg runs: the frame is saved and a message names it.
        Dialog again = save();
        ((EditText) again.findViewById(R.id.editFilename)).setText("turned");
        ((AlertDialog) again).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling before recreate lets the click's work get queued while the first activity
        // instance is still alive.
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        done();
        assertSaved(new File(out, "ExtImage/turned.jpg"));
    }

    @Test
    public void compressMakesASmallerFile() throws Exception {
        start(8, video);
        Dialog dialog = save();
        ((Spinner) dialog.findViewById(R.id.spnQuality)).setSelection(2);
        ok(dialog);
        File file = new File(out, "out.mp4");
        assertSaved(file);
        // Quality position 2 only has to yield fewer bytes than the source clip.
        assertTrue(file.length() < video.length());
    }

    @Test
    public void effectAppliesTheFilter() throws Exception {
        start(9, video);
        Dialog dialog = save();
        ((Spinner) dialog.findViewById(R.id.spnPictureSize)).setSelection(1);
        ((LinearLayout) dialog.findViewById(R.id.effectChildLayout)).getChildAt(5).performClick();
        ok(dialog);
        File file = new File(out, "out.mp4");
        assertSaved(file);
        // Picture size position 1 is expected to give 640x480, double the source on each side.
        assertEquals("640,480", size(file));
        // negate: each brightness is the other's complement
        assertEquals(255, brightness(video) + brightness(file), 5);
    }

    @Test
    public void emptyOrExistingNameIsRefusedAndAFailedRunLeavesNoFile() throws Exception {
        start(2, video);
        Dialog dialog = menu(R.id.action_save);
        EditText name = (EditText) dialog.findViewById(R.id.editFilename);
        // The name field starts as the source file's name without its extension.
        assertEquals("clip", name.getText().toString());
        name.setText(" ");
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A name of only a space is refused just like an empty one.
        assertEquals(app.getString(R.string.error_enter_filename), ShadowToast.getTextOfLatestToast());
        // Making taken.mp4 in the output folder first is what makes the duplicate-name check fire.
        assertTrue(new File(out, "taken.mp4").createNewFile());
        name.setText("taken");
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.error_duplicate_filename), ShadowToast.getTextOfLatestToast());
        // A refused name keeps the dialog open so that the user can correct it.
        assertTrue(dialog.isShowing());

        // the video is gone before ffmpeg runs
        assertTrue(video.delete());
        name.setText("out");
        ok(dialog);
        assertEquals(app.getString(R.string.error_process_failed), ShadowToast.getTextOfLatestToast());
        // After the source is deleted, the run must report error_process_failed and leave no
        // out.mp4 in the output folder.
        assertFalse(new File(out, "out.mp4").exists());
    }
}
