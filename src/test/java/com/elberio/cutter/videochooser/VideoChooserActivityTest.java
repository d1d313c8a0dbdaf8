/*
 * Walks the picking flow under Robolectric: the home grid's permission request, AlbumActivity's
 * one row per folder, VideoChooserActivity's list of videos, and the hand-off to EditorActivity or
 * back to the caller. videos writes three real clips in two folders, Movies with two and Camera
 * with one, and grants permissions. list idles the looper and lays out a RecyclerView so its rows
 * exist as children. answer passes a callee's result code and intent into the caller's activity
 * result.
 */
package com.elberio.cutter.videochooser;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.elberio.cutter.albumchooser.AlbumActivity;
import com.elberio.cutter.editor.EditorActivity;
import com.elberio.cutter.menuactivity.MenuActivity;
import com.elberio.cutter.model.VideoModel;
import com.elberio.cutter.pro.R;
import com.elberio.utils.AppSettings;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import device.Device;
import device.TestMedia;

@RunWith(RobolectricTestRunner.class)
public class VideoChooserActivityTest {
    private static final String[] PERMS = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
    /**
     * Prefix shared by every intent extra key these tests read or write.
     */
    private static final String K = "com.elberio.cutter.";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Device.install(app);
        Device.clearStorage();
    }

    private void videos() throws Exception {
        TestMedia.makeVideo(new File(Device.STORAGE, "Movies/a.mp4"), 2);
        TestMedia.makeVideo(new File(Device.STORAGE, "Movies/b.mp4"), 1);
        TestMedia.makeVideo(new File(Device.STORAGE, "Camera/c.mp4"), 1);
        shadowOf(app).grantPermissions(PERMS);
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static RecyclerView list(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = (RecyclerView) activity.findViewById(id);
        // A RecyclerView creates no row views until it is measured and laid out; 2000 px each way
        // is far more than the few rows here need, so getChildAt(i) is row i.
        rv.measure(View.MeasureSpec.EXACTLY | 2000, View.MeasureSpec.EXACTLY | 2000);
        rv.layout(0, 0, 2000, 2000);
        return rv;
    }

    private static String text(RecyclerView rv, int row, int id) {
        return ((TextView) rv.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static ArrayList<VideoModel> picked(Intent intent) {
        return intent.getParcelableArrayListExtra(K + "videoList");
    }

    private static void answer(Activity caller, Intent request, Activity callee) {
        shadowOf(caller).receiveResult(request, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    @Test
    public void toolCellAsksPermissionOnceThenOpensTheChosenList() {
        // Chooser type 2 makes the merge cell open AlbumActivity, and type 1 later makes the trim
        // cell open VideoChooserActivity directly.
        MenuActivity menu = start(MenuActivity.class, null);
        AppSettings.getInstance(menu).setChooserType(2);
        GridView grid = (GridView) menu.findViewById(R.id.grid_main);
        grid.performItemClick(null, 1, 1);
        // Without permission the click requests it with code 1001 instead of opening a list.
        assertEquals(1001, shadowOf(menu).getLastRequestedPermission().requestCode);
        assertTrue(shadowOf(menu).getNextStartedActivity().getAction().endsWith("REQUEST_PERMISSIONS"));
        shadowOf(app).grantPermissions(PERMS);
        // The result is delivered by hand, and the grant lets the pending merge click go on to its
        // list, which allows several picks.
        menu.onRequestPermissionsResult(1001, PERMS, new int[]{0, 0});
        Intent merge = shadowOf(menu).getNextStartedActivity();
        assertEquals(AlbumActivity.class, shadowOf(merge).getIntentClass());
        assertFalse(merge.getBooleanExtra(K + "isSingle", true));

        // no second request
        AppSettings.getInstance(menu).setChooserType(1);
        // With permission now held, the trim cell opens at once and makes no second request.
        grid.performItemClick(null, 0, 0);
        Intent trim = shadowOf(menu).getNextStartedActivity();
        assertEquals(VideoChooserActivity.class, shadowOf(trim).getIntentClass());
        assertEquals(0, trim.getIntExtra(K + "editType", -1));
    }

    @Test
    public void oneRowPerFolderSortsAndEmptyMessage() throws Exception {
        videos();
        AlbumActivity albums = start(AlbumActivity.class, null);
        RecyclerView rv = list(albums, R.id.rvAlbum);
        // Two rows, one per folder, with Camera first before any sort is chosen.
        assertEquals(2, rv.getChildCount());
        assertEquals("Camera", text(rv, 0, R.id.tvAlbum));
        assertEquals(app.getResources().getQuantityString(R.plurals.video_count, 2, 2), text(rv, 1, R.id.tvVideoCount));
        // Sorting by video count puts Movies, with two clips, first.
        shadowOf(albums).clickMenuItem(R.id.action_sort_video_count);
        assertEquals("Movies", text(list(albums, R.id.rvAlbum), 0, R.id.tvAlbum));
        // Making c.mp4 a minute newer puts Camera first under the date sort; MediaProvider
        // re-indexes on every query, so the new time is seen.
        new File(Device.STORAGE, "Camera/c.mp4").setLastModified(System.currentTimeMillis() + 60000);
        shadowOf(albums).clickMenuItem(R.id.action_sort_date);
        assertEquals("Camera", text(list(albums, R.id.rvAlbum), 0, R.id.tvAlbum));

        // With storage wiped, re-sorting runs a fresh query that finds no videos, so the list
        // empties and the no-video message shows.
        Device.clearStorage();
        shadowOf(albums).clickMenuItem(R.id.action_sort_title);
        assertEquals(0, list(albums, R.id.rvAlbum).getChildCount());
        TextView empty = (TextView) albums.findViewById(R.id.tvEmpty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app.getString(R.string.msg_no_video), empty.getText().toString());
    }

    @Test
    public void albumListsItsVideosAndOnePickGoesToTheEditor() throws Exception {
        videos();
        Intent trim = new Intent(app, AlbumActivity.class).putExtra(K + "editType", 0);
        AlbumActivity albums = start(AlbumActivity.class, trim);
        // Row 1 is Movies under the default order.
        list(albums, R.id.rvAlbum).getChildAt(1).performClick();
        Intent open = shadowOf(albums).getNextStartedActivity();
        VideoChooserActivity chooser = start(VideoChooserActivity.class, open);
        // The chooser's title is the folder's name.
        assertEquals("Movies", chooser.getSupportActionBar().getTitle());
        RecyclerView rv = list(chooser, R.id.rvVideoList);
        assertEquals(2, rv.getChildCount());
        assertEquals("a.mp4", text(rv, 0, R.id.txtTitle));

        // In single-pick mode one click starts the editor with that video and passes editType on.
        rv.getChildAt(0).performClick();
        Intent edit = shadowOf(chooser).getNextStartedActivity();
        assertEquals(EditorActivity.class, shadowOf(edit).getIntentClass());
        assertEquals(0, edit.getIntExtra(K + "editType", -1));
        VideoModel a = picked(edit).get(0);
        assertEquals(new File(Device.STORAGE, "Movies/a.mp4").getAbsolutePath(), a.getPath());
        // The duration comes from the media index in milliseconds, close to 2000 for the
        // two-second clip.
        assertTrue(a.getDuration() > 1800 && a.getDuration() < 2300);
        answer(albums, open, chooser);
        // Once the chooser's result reaches it, the album screen finishes, so the user does not
        // land on it again when leaving the editor.
        assertTrue(albums.isFinishing());
    }

    @Test
    public void mergeNeedsTwoMarkedThenDoneOpensTheEditor() throws Exception {
        videos();
        Intent merge = new Intent(app, VideoChooserActivity.class)
                .putExtra(K + "editType", 1).putExtra(K + "isSingle", false);
        VideoChooserActivity chooser = start(VideoChooserActivity.class, merge);
        RecyclerView rv = list(chooser, R.id.rvVideoList);
        // Opened directly rather than through a folder, the chooser lists all three clips.
        assertEquals(3, rv.getChildCount());
        rv.getChildAt(2).performClick();
        shadowOf(chooser).clickMenuItem(R.id.action_done);
        // A single mark is too few to merge: a toast asks for two and the screen stays open.
        assertEquals(app.getString(R.string.chooser_merge_two), ShadowToast.getTextOfLatestToast());
        assertFalse(chooser.isFinishing());

        rv.getChildAt(0).performClick();
        assertTrue(list(chooser, R.id.rvVideoList).getChildAt(0).isActivated());
        // Marked rows are shown activated, and the subtitle counts the marks.
        assertEquals(app.getString(R.string.chooser_marked, 2), chooser.getSupportActionBar().getSubtitle());
        shadowOf(chooser).clickMenuItem(R.id.action_done);
        ArrayList<VideoModel> two = picked(shadowOf(chooser).getNextStartedActivity());
        assertEquals("c.mp4", two.get(0).getTitle());
        // Picks keep the order of marking, not list order: c.mp4 was marked first.
        assertEquals("a.mp4", two.get(1).getTitle());
    }

    @Test
    public void backKeepsMarksAndReturnResultGoesBackToTheCaller() throws Exception {
        videos();
        Intent ask = new Intent(app, AlbumActivity.class)
                .putExtra(K + "isSingle", false).putExtra(K + "returnResult", true);
        AlbumActivity albums = start(AlbumActivity.class, ask);
        RecyclerView rv = list(albums, R.id.rvAlbum);
        rv.getChildAt(0).performClick();
        Intent open = shadowOf(albums).getNextStartedActivity();
        VideoChooserActivity chooser = start(VideoChooserActivity.class, open);
        list(chooser, R.id.rvVideoList).getChildAt(0).performClick();
        // Back hands the marks to the album screen, which passes them to the next chooser it
        // opens; that is why row 0 is still activated there.
        chooser.onBackPressed();
        answer(albums, open, chooser);

        rv.getChildAt(0).performClick();
        open = shadowOf(albums).getNextStartedActivity();
        chooser = start(VideoChooserActivity.class, open);
        assertTrue(list(chooser, R.id.rvVideoList).getChildAt(0).isActivated());
        shadowOf(chooser).clickMenuItem(R.id.action_done);
        // With returnResult set, done starts no activity; the picks go back to the album screen,
        // which returns them as its own RESULT_OK result.
        assertNull(shadowOf(chooser).getNextStartedActivity());
        answer(albums, open, chooser);
        assertEquals(Activity.RESULT_OK, shadowOf(albums).getResultCode());
        assertEquals("c.mp4", picked(shadowOf(albums).getResultIntent()).get(0).getTitle());
    }
}
