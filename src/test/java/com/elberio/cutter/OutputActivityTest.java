/*
 * Robolectric tests that use the output screen as a user would. The home grid starts the screen,
 * and the tests then exercise its tabs, search, sort menu, row option dialogs, the video and image
 * viewers, the audio player and the images tab's edit mode, checking the results against the files
 * and the views. Every test starts from install and creates its media on disk before the screen
 * opens, so the lists find it. The main looper runs only when idle is called, so each check
 * follows an idle after the action it tests. SettingsActivityTest reuses the static helpers.
 */
package com.elberio.cutter;

import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.elberio.cutter.dialogs.ExtractedFragment;
import com.elberio.cutter.imageviewer.ImageViewerActivity;
import com.elberio.cutter.menuactivity.MenuActivity;
import com.elberio.cutter.pro.R;
import com.elberio.utils.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import device.Device;
import device.TestMedia;

/** The output screen, its lists and grids, the players and the image viewer. */
@RunWith(RobolectricTestRunner.class)
public class OutputActivityTest {
    private Application app;
    /**
     * Read in setUp after install. The tests put their media inside this folder or in its
     * ExtAudio, ExtImage and Gif subfolders.
     */
    private File out;

    @Before
    public void setUp() {
        app = install();
        out = new File(AppSettings.getInstance(app).getOutputFolder());
    }

    static Application install() {
        // Static so that SettingsActivityTest can share it. The permissions are granted on the
        // application shadow, so the storage permission checks pass without a request dialog.
        Application app = RuntimeEnvironment.getApplication();
        Device.clearStorage();
        Device.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return app;
    }

    /** Taps a cell of the home grid and returns the intent it started. */
    static Intent fromMenu(int cell) {
        // Builds a new home screen on every call and clicks the cell with the same position and
        // id. The result is the intent the click started, or null if it started none.
        MenuActivity menu = buildActivity(MenuActivity.class).setup().get();
        ((GridView) menu.findViewById(R.id.grid_main)).performItemClick(null, cell, cell);
        return shadowOf(menu).getNextStartedActivity();
    }

    /** An mp3, jpg or gif made by ffmpeg. */
    static File make(File file, String source) throws Exception {
        // Passes ffmpeg a lavfi source and caps the video at one frame. A test pattern source
        // therefore gives one still image, while "sine=d=3" gives a three-second tone.
        return TestMedia.ffmpeg(file, "-f", "lavfi", "-i", source, "-frames:v", "1");
    }

    static void idle() {
        // Runs only tasks that are already due. Delayed work needs idleFor, as the search steps
        // use.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <V extends View> V layout(V view) {
        // Idling first lets pending adapter updates reach the view. Measuring and laying out at a
        // fixed 480 by 800 then creates the child views, which a RecyclerView or GridView lacks
        // until it is laid out.
        idle();
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        return view;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static List<String> rows(ViewGroup list, int titleId) {
        layout(list);
        List<String> titles = new ArrayList<>();
        // Reads only the children that are laid out, in screen order.
        for (int i = 0; i < list.getChildCount(); i++) titles.add(text(list.getChildAt(i), titleId));
        return titles;
    }

    private OutputActivity open() {
        // Cell 10 of the home grid opens this screen, so the test uses the intent the app itself
        // builds.
        OutputActivity activity = buildActivity(OutputActivity.class, fromMenu(10)).setup().get();
        idle();
        return activity;
    }

    private View tab(OutputActivity activity, int position) {
        ((ViewPager) activity.findViewById(R.id.outputPager)).setCurrentItem(position, false);
        idle();
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.outputPager + ":" + position).getView();
    }

    /** Taps a row, then one of the options play (0), share (1), delete (2). */
    private void choose(RecyclerView list, int row, int option) {
        // The tap opens a list dialog, and the option is chosen by clicking its position in the
        // dialog's ListView.
        layout(list).findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
        idle();
    }

    @Test
    public void outputTabsListFilesWithSearchSortsAndEmptyMessage() throws Exception {
        TestMedia.makeVideo(new File(out, "a.mp4"), 3);
        TestMedia.makeVideo(new File(out, "b.mp4"), 2);
        // elsewhere.mp4 sits in the output folder's parent, so only the two files inside the
        // folder may appear.
        TestMedia.makeVideo(new File(out.getParentFile(), "elsewhere.mp4"), 1);
        OutputActivity activity = open();
        ViewPager pager = activity.findViewById(R.id.outputPager);
        assertEquals(4, pager.getAdapter().getCount());
        for (int i = 0; i < 4; i++) assertEquals("Videos Audio Images GIFs".split(" ")[i], pager.getAdapter().getPageTitle(i));

        RecyclerView list = tab(activity, 0).findViewById(R.id.rvVideoList);
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNull(menu.findItem(R.id.action_edit));
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        search.setQuery("b", false);
        // The filter runs only after the clock moves on, so the looper is advanced 300 ms after
        // each query change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(Arrays.asList("b.mp4"), rows(list, R.id.txtTitle));
        search.setQuery("", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Each of these sorts must keep both rows. The order is checked only after the last one,
        // duration, and then again after a title sort, which gives alphabetical order.
        for (int sort : new int[]{R.id.action_sort_date, R.id.action_sort_album, R.id.action_sort_artist, R.id.action_sort_duration}) {
            shadowOf(activity).clickMenuItem(sort);
            assertEquals(2, rows(list, R.id.txtTitle).size());
        }
        assertEquals(Arrays.asList("b.mp4", "a.mp4"), rows(list, R.id.txtTitle));
        shadowOf(activity).clickMenuItem(R.id.action_sort_title);
        assertEquals(Arrays.asList("a.mp4", "b.mp4"), rows(list, R.id.txtTitle));

        TextView empty = tab(activity, 1).findViewById(R.id.txtMsg);
        // With no audio files, the audio tab shows its message view with msg_no_audio.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app.getString(R.string.msg_no_audio), empty.getText().toString());
        tab(activity, 2);
        // On the images tab the edit item is visible and search is gone, the reverse of the videos
        // tab.
        assertTrue(menu.findItem(R.id.action_edit).isVisible());
        assertNull(menu.findItem(R.id.action_search));
    }

    @Test
    public void videoRowPlaysInViewerSharesAndDeletesAfterConfirm() throws Exception {
        File video = new File(out, "a.mp4");
        TestMedia.makeVideo(video, 2);
        OutputActivity activity = open();
        View page = tab(activity, 0);
        RecyclerView list = page.findViewById(R.id.rvVideoList);

        choose(list, 0, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        // Option 0 starts the video viewer with the path in the "com.elberio.cutter.path" extra.
        assertEquals(video.getPath(), play.getStringExtra("com.elberio.cutter.path"));
        VideoViewerActivity viewer = buildActivity(VideoViewerActivity.class, play).setup().get();
        ShadowVideoView videoView = shadowOf((VideoView) viewer.findViewById(R.id.videoView));
        assertEquals(video.getPath(), videoView.getVideoPath());
        assertEquals(ShadowVideoView.START, videoView.getCurrentVideoState());
        // A forced player error makes the viewer pass the file Uri to another activity and finish.
        videoView.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(Uri.fromFile(video), shadowOf(viewer).getNextStartedActivity().getData());
        assertTrue(viewer.isFinishing());

        choose(list, 0, 1);
        // Sharing wraps an ACTION_SEND in a chooser, so the inner intent is read from
        // EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(video), send.getParcelableExtra(Intent.EXTRA_STREAM));

        choose(list, 0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(video.exists());
        assertEquals(0, rows(list, R.id.txtTitle).size());
        assertEquals(View.VISIBLE, page.findViewById(R.id.txtMsg).getVisibility());
    }

    @Test
    public void audioPlayerShowsNameAndDurationPlaysPausesSkipsAndSeeks() throws Exception {
        make(new File(out, "ExtAudio/c.mp3"), "sine=d=3");
        final List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer created, so the one the player fragment made can be taken as
        // the last in the list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        OutputActivity activity = open();
        choose((RecyclerView) tab(activity, 1).findViewById(R.id.rvVideoList), 0, 0);
        View view = activity.getSupportFragmentManager().findFragmentByTag("PlayerFragment").getView();
        assertEquals("c.mp3", text(view, R.id.txtAudioName));
        // The three-second tone shows as "0:03".
        assertEquals("0:03", text(view, R.id.txtDuration));
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        view.findViewById(R.id.imgPlayPause).performClick();
        assertFalse(player.isPlaying());
        view.findViewById(R.id.imgPlayPause).performClick();
        assertTrue(player.isPlaying());
        int start = player.getCurrentPosition();
        // Forward and backward each move 2000 ms, so one tap of each returns to the starting
        // position.
        view.findViewById(R.id.imgForward).performClick();
        idle();
        assertEquals(start + 2000, player.getCurrentPosition());
        view.findViewById(R.id.imgBackward).performClick();
        idle();
        assertEquals(start, player.getCurrentPosition());
        // Playback is paused before the seek bar moves. Progress 1500 shows as "0:01" because the
        // sub-second part is dropped.
        view.findViewById(R.id.imgPlayPause).performClick();
        SeekBar bar = view.findViewById(R.id.seekbarMp3);
        bar.setProgress(1500);
        assertEquals("0:01", text(view, R.id.txtStartTime));
    }

    /** Starts edit mode on the images tab and returns its action mode. */
    private ActionMode edit(OutputActivity activity) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        // actionMode is private in ExtractedFragment, so it is read by reflection from the images
        // page, found by its pager tag.
        Field field = ExtractedFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.outputPager + ":2"));
    }

    /** Selects all, confirms the delete and returns its background work, not yet run. */
    private Runnable deleteAll(Menu edit) {
        // Everything is selected first so that the delete has work to do. With nothing selected, a
        // toast appears instead, as imageGridsOpenViewerAndEditModeDeletesSelected checks.
        edit.performIdentifierAction(R.id.action_select_all, 0);
        edit.performIdentifierAction(R.id.action_delete, 0);
        List<Runnable> tasks = new ArrayList<>();
        // Confirming queues the delete's AsyncTask. The executor is replaced by one that only
        // collects the Runnable, so the test decides when the background work runs.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return tasks.get(0);
    }

    @Test
    public void imageDeleteGoesOnWhenTheScreenTurnsMeanwhile() throws Exception {
        File image = make(new File(out, "ExtImage/x.jpg"), "testsrc=s=64x48");
        // The controller is kept so the activity can be recreated while the delete is still
        // pending.
        ActivityController<OutputActivity> controller = buildActivity(OutputActivity.class, fromMenu(10)).setup();
        tab(controller.get(), 2);
        Menu edit = edit(controller.get()).getMenu();
        Runnable task = deleteAll(edit);
        // The activity is recreated before the background work runs, and the file must still be
        // gone afterwards.
        controller.recreate();
        task.run();
        idle();
        assertFalse(image.exists());
    }

    @Test
    public void imageGridsOpenViewerAndEditModeDeletesSelected() throws Exception {
        make(new File(out, "ExtImage/x.jpg"), "testsrc=s=64x48");
        make(new File(out, "ExtImage/y.jpg"), "testsrc=s=64x48");
        make(new File(out, "Gif/z.gif"), "testsrc=s=64x48");
        OutputActivity activity = open();
        // The GIFs tab shows only the Gif folder's file, while the images tab holds the two jpgs.
        assertEquals(1, ((GridView) tab(activity, 3).findViewById(R.id.gridImage)).getCount());
        GridView grid = layout((GridView) tab(activity, 2).findViewById(R.id.gridImage));
        assertEquals(2, grid.getCount());
        String second = (String) grid.getItemAtPosition(1);

        // Tapping the second cell opens the viewer at index 1, and sharing from the viewer sends
        // that same file.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        ImageViewerActivity viewer = buildActivity(ImageViewerActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.viewPager)).getCurrentItem());
        shadowOf(viewer).clickMenuItem(R.id.action_share);
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(second)), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Leaving the tab ends edit mode: a tap opens the viewer again instead of selecting.
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        tab(activity, 3);
        tab(activity, 2);
        // The grid is laid out again because switching pages can rebuild its children.
        grid.performItemClick(layout(grid).getChildAt(0), 0, 0);
        assertEquals(ImageViewerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        ActionMode mode = edit(activity);
        Menu edit = mode.getMenu();
        edit.performIdentifierAction(R.id.action_delete, 0);
        // Deleting with nothing selected shows a toast and leaves edit mode open.
        assertEquals(app.getString(R.string.error_select_videos), ShadowToast.getTextOfLatestToast());
        grid.performItemClick(layout(grid).getChildAt(0), 0, 0);
        // In edit mode a tap selects the cell, which shows its indicator.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.imgIndicator).getVisibility());
        edit.performIdentifierAction(R.id.action_select_all, 0);
        // The subtitle carries the selected count: 2 after select all and 0 after unselect all.
        assertTrue(mode.getSubtitle().toString().contains("2"));
        edit.performIdentifierAction(R.id.action_unselect_all, 0);
        assertTrue(mode.getSubtitle().toString().contains("0"));
        // deleteAll selects everything again, so both jpgs are deleted.
        Runnable task = deleteAll(edit);
        // The progress dialog stays up while the background work is pending.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        task.run();
        // The files have gone, but the grid, not yet told, still draws both from the list.
        assertEquals(grid.getCount(), grid.getAdapter().getCount());
        // Idling delivers the result on the main thread, which closes the dialog, empties the grid
        // and shows the success toast.
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(new File(second).exists());
        assertEquals(0, grid.getCount());
        assertEquals(app.getString(R.string.lbl_deleted_successfully), ShadowToast.getTextOfLatestToast());
    }
}
