/*
 * Lists videos from the media library, limited to one bucket when an id is given, and lets the
 * user pick one or mark several. Marks arrive in the intent or saved state and are kept in
 * selectedVideos, matched by path. A pick either starts EditorActivity with the tool type or only
 * returns the list; back returns the marks as cancelled. The query runs once storage permission is
 * held, immediately or after BaseActivity reports the grant.
 */
package com.elberio.cutter.videochooser;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.elberio.cutter.BaseActivity;
import com.elberio.cutter.GenericRecyclerAdapter;
import com.elberio.cutter.editor.EditorActivity;
import com.elberio.cutter.model.VideoModel;
import com.elberio.cutter.pro.R;
import com.elberio.cutter.video.VideoAdapter;
import com.elberio.utils.FileUtils;
import com.elberio.utils.PermissionHelper;

import java.util.ArrayList;

/**
 * Lists the videos of one bucket (or all videos) for the tools. A tap picks a video, or, when
 * several may be picked, marks it; the picks go to the editor, or back to the caller when it asked
 * for a result.
 */
public class VideoChooserActivity extends BaseActivity implements GenericRecyclerAdapter.OnItemClickListener {

    private TextView emptyView;
    /**
     * The same list object is handed to the adapter, and queryVideos refills it in place, so
     * notifying the adapter is enough.
     */
    private ArrayList<VideoModel> videos = new ArrayList<>();
    private ArrayList<VideoModel> selectedVideos;
    private VideoAdapter adapter;
    private boolean isSingle;
    private boolean returnResult;
    private int editType;
    private long albumId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videos);
        enableHomeButton();
        Intent intent = getIntent();
        // Defaults: a single pick, start the editor, edit type -1, and bucket -1 meaning every
        // video.
        isSingle = intent.getBooleanExtra("com.elberio.cutter.isSingle", true);
        returnResult = intent.getBooleanExtra("com.elberio.cutter.returnResult", false);
        editType = intent.getIntExtra("com.elberio.cutter.editType", -1);
        albumId = intent.getLongExtra("EXTRA_BUCKET_ID", -1);
        String name = intent.getStringExtra("EXTRA_BUCKET_NAME");
        setActionBarTitle(name != null ? name : getString(R.string.chooser_all_videos));
        // Marks made before (in other albums too) are kept, and survive a recreation.
        if (savedInstanceState == null) {
            selectedVideos = intent.getParcelableArrayListExtra("com.elberio.cutter.videoList");
        } else {
            selectedVideos = savedInstanceState.getParcelableArrayList("com.elberio.cutter.videoList");
        }
        // Neither the intent nor the saved state carried a list, so nothing is marked.
        if (selectedVideos == null) {
            selectedVideos = new ArrayList<>();
        }

        emptyView = (TextView) findViewById(R.id.txtMsg);
        emptyView.setText(getString(R.string.msg_no_video));
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rvVideoList);
        setupRecyclerView(recyclerView);
        adapter = new VideoAdapter(this, videos, false) {
            @Override
            public void bindItemViewHolder(VideoViewHolder holder, int position) {
                super.bindItemViewHolder(holder, position);
                // A row is marked when its path is found among selectedVideos; marked rows get the
                // tint color, others a transparent 0 background.
                boolean marked = indexOf(getItem(position)) >= 0;
                holder.itemView.setActivated(marked);
                holder.itemView.setBackgroundColor(marked ? 0x4033B5E5 : 0);
            }
        };
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        // The count depends only on the marks, so it can show before any video is loaded.
        showCount();
        // When checkPermission returns false the list stays empty until the grant for request 1001
        // arrives in onPermissionGranted.
        if (PermissionHelper.checkPermission(this, 1001)) {
            queryVideos();
        }
    }

    @Override
    protected void onPermissionGranted(int requestCode) {
        if (requestCode == 1001) {
            queryVideos();
        }
    }

    void queryVideos() {
        String[] columns = {MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DURATION};
        // The album's id goes in as a parameter; without one every video is listed.
        String[] args = albumId == -1 ? null : new String[]{String.valueOf(albumId)};
        videos.clear();
        try {
            Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns,
                    args == null ? null : MediaStore.Video.Media.BUCKET_ID + "=?", args,
                    MediaStore.Video.Media.DISPLAY_NAME + " ASC");
            // Indexes follow the columns array: 0 id, 1 DATA as the path, 2 DISPLAY_NAME as the
            // title, 3 size, 4 duration; the flag is always true here.
            while (cursor.moveToNext()) {
                videos.add(new VideoModel(cursor.getInt(0), cursor.getString(2), cursor.getString(1),
                        cursor.getLong(3), cursor.getLong(4), true));
            }
            cursor.close();
        } catch (Exception e) {
            // Any failure, a null cursor included, lands here; the videos added before it stay in
            // the list.
            e.printStackTrace();
            FileUtils.showMessage(this, getString(R.string.msg_error_retrieve_video));
        } finally {
            // Runs on success and failure, so the empty text and the rows always match the list's
            // contents.
            emptyView.setVisibility(videos.isEmpty() ? View.VISIBLE : View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Marks are matched by path, since the models that came in the intent are other instances.
     */
    int indexOf(VideoModel video) {
        // Linear scan returning the first match: marks [a.mp4, b.mp4] and a video at b.mp4 give 1.
        for (int i = 0; i < selectedVideos.size(); i++) {
            if (selectedVideos.get(i).getPath().equals(video.getPath())) {
                return i;
            }
        }
        return -1;
    }

    void showCount() {
        // Single mode has no marks to count, so no subtitle.
        if (!isSingle) {
            getSupportActionBar().setSubtitle(getString(R.string.chooser_marked, selectedVideos.size()));
        }
    }

    @Override
    public void onItemClick(int position, View view) {
        VideoModel video = videos.get(position);
        if (isSingle) {
            // A single pick sends just this video and ignores any marks.
            ArrayList<VideoModel> picked = new ArrayList<>();
            picked.add(video);
            pick(picked);
        } else {
            int index = indexOf(video);
            // A tap toggles: an existing mark is removed at its index, otherwise the video is
            // added.
            if (index >= 0) {
                selectedVideos.remove(index);
            } else {
                selectedVideos.add(video);
            }
            // Only this row rebinds, which updates its tint.
            adapter.notifyItemChanged(position);
            showCount();
        }
    }

    /**
     * OK goes back in both cases, so that AlbumActivity closes too once the editor is started.
     */
    void pick(ArrayList<VideoModel> picked) {
        // The result always carries the picked list; the editor gets the same list together with
        // editType.
        Intent data = new Intent();
        data.putParcelableArrayListExtra("com.elberio.cutter.videoList", picked);
        if (!returnResult) {
            Intent intent = new Intent(this, EditorActivity.class);
            intent.putExtra("com.elberio.cutter.editType", editType);
            intent.putParcelableArrayListExtra("com.elberio.cutter.videoList", picked);
            startActivity(intent);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Back and up hand the marks back, which AlbumActivity keeps for the next album.
     */
    @Override
    public void onBackPressed() {
        // RESULT_CANCELED tells the caller nothing was picked while still returning the current
        // marks.
        Intent data = new Intent();
        data.putParcelableArrayListExtra("com.elberio.cutter.videoList", selectedVideos);
        setResult(RESULT_CANCELED, data);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The done item exists only in multiple mode, so action_done cannot occur for a single
        // pick.
        if (!isSingle) {
            getMenuInflater().inflate(R.menu.chooser_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_done:
                // Merge needs at least two videos.
                if (editType == 1 && selectedVideos.size() < 2) {
                    // The screen stays open so more videos can be marked.
                    FileUtils.showMessage(this, getString(R.string.chooser_merge_two));
                } else {
                    pick(selectedVideos);
                }
                return true;
            case android.R.id.home:
                // Up behaves exactly like back, marks included.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Restored in onCreate ahead of the intent's list, so marks made on this screen survive a
        // recreation.
        outState.putParcelableArrayList("com.elberio.cutter.videoList", selectedVideos);
        super.onSaveInstanceState(outState);
    }
}
