package com.elberio.cutter.albumchooser;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.elberio.cutter.BaseActivity;
import com.elberio.cutter.GenericRecyclerAdapter;
import com.elberio.cutter.model.VideoAlbum;
import com.elberio.cutter.model.VideoModel;
import com.elberio.cutter.pro.R;
import com.elberio.cutter.videochooser.VideoChooserActivity;
import com.elberio.utils.FileUtils;
import com.elberio.utils.PermissionHelper;

import java.util.ArrayList;

/**
 * Lists the video buckets (albums) found by MediaStore. Tapping one opens VideoChooserActivity for
 * that bucket with the chooser flags and the current selection. An OK result from it is passed
 * straight back to this activity's caller.
 */
public class AlbumActivity extends BaseActivity implements GenericRecyclerAdapter.OnItemClickListener {

    private RecyclerView recyclerView;
    private TextView emptyView;
    private ArrayList<VideoAlbum> albums;
    private AlbumAdapter adapter;
    private String sortOrder = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " ASC";
    private boolean isChooser = false;
    private boolean isSingle;
    private boolean returnResult = false;
    private ArrayList<VideoModel> selectedVideos = new ArrayList<>();
    private int editType = -1;

    /**
     * Created with the activity on the main thread, so posted reloads run there, after the current
     * callback returns.
     */
    private Handler handler = new Handler();
    private Runnable reloadRunnable = new Runnable() {

        @Override
        public void run() {
            queryAlbums(sortOrder);
        }
    };

    /**
     * Goes through loadAlbums, so a new sort order also waits on the permission check.
     */
    private void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
        loadAlbums();
    }

    @Override
    public void onItemClick(int position, View view) {
        // The position indexes albums, which is the list handed to the adapter in onCreate.
        VideoAlbum album = albums.get(position);
        Intent intent = new Intent(this, VideoChooserActivity.class);
        intent.putExtra("com.elberio.cutter.isChooser", isChooser);
        intent.putExtra("com.elberio.cutter.isSingle", isSingle);
        intent.putExtra("com.elberio.cutter.editType", editType);
        intent.putExtra("com.elberio.cutter.returnResult", returnResult);
        intent.putExtra("EXTRA_BUCKET_ID", album.getId());
        intent.putExtra("EXTRA_BUCKET_NAME", album.getName());
        // The current selection goes along, so picks made in other albums are kept.
        intent.putExtra("com.elberio.cutter.videoList", selectedVideos);
        // 105 is the request code that onActivityResult matches.
        startActivityForResult(intent, 105);
    }

    void queryAlbums(String sortOrder) {
        try {
            // The third column is aliased vCount so that getColumnIndex("vCount") and the "vCount
            // DESC" sort can refer to it. The selection becomes WHERE (1) GROUP BY 1,(2), which
            // gives one row per pair of bucket id and bucket name.
            String[] projection = {MediaStore.Video.Media.BUCKET_ID,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                    "COUNT(" + MediaStore.Video.Media._ID + ") AS vCount"};
            // the selection closes the WHERE clause early so the videos are grouped by bucket
            Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    "1) GROUP BY 1,(2", null,
                    sortOrder);

            // Hidden before refilling, and shown again only if no album passes the filter below.
            emptyView.setVisibility(View.GONE);
            albums.clear();
            // A null cursor throws here into the catch, which shows the retrieve error.
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID));
                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                    int videoCount = cursor.getInt(cursor.getColumnIndex("vCount"));
                    // Buckets with no display name or a zero count are left out.
                    if (name != null && videoCount > 0) {
                        albums.add(new VideoAlbum(id, name, videoCount));
                    }
                } while (cursor.moveToNext());
            }


            if (albums.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
            FileUtils.showMessage(this, getResources().getString(R.string.msg_error_retrieve_video));
        } finally {
            // Runs in finally, so the list cleared above is redrawn even when the query fails.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPermissionGranted(int requestCode) {
        // 1001 matches the request code that loadAlbums passes to checkPermission. When that
        // permission is granted, the deferred load is retried.
        if (requestCode == 1001) {
            loadAlbums();
        }
    }

    void loadAlbums() {
        // Without the permission nothing is queried now, and onPermissionGranted starts the load
        // later.
        if (PermissionHelper.checkPermission(this, 1001)) {
            handler.post(reloadRunnable);
        }
    }

    void returnSelection() {
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("com.elberio.cutter.videoList", selectedVideos);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request 105 that carry data are handled here. On OK the chooser's list
        // is returned at once. On cancel it replaces the selection, so picks survive a return to
        // the album list.
        if (requestCode == 105 && data != null) {
            if (resultCode == RESULT_OK) {
                selectedVideos = data.getParcelableArrayListExtra("com.elberio.cutter.videoList");
                returnSelection();
            } else if (resultCode == RESULT_CANCELED) {
                selectedVideos = data.getParcelableArrayListExtra("com.elberio.cutter.videoList");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        enableHomeButton();
        getSupportActionBar().setTitle(getResources().getString(R.string.activity_video_album_title));

        // Intent extras are read only on first creation. After that, the values come from the
        // state that onSaveInstanceState writes under the same keys.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            isChooser = intent.getBooleanExtra("com.elberio.cutter.isChooser", true);
            isSingle = intent.getBooleanExtra("com.elberio.cutter.isSingle", true);
            editType = intent.getIntExtra("com.elberio.cutter.editType", -1);
            returnResult = intent.getBooleanExtra("com.elberio.cutter.returnResult", false);
        } else {
            sortOrder = savedInstanceState.getString("EXTRA_SORT_BY");
            selectedVideos = savedInstanceState.getParcelableArrayList("com.elberio.cutter.videoList");
            isChooser = savedInstanceState.getBoolean("com.elberio.cutter.isChooser", true);
            isSingle = savedInstanceState.getBoolean("com.elberio.cutter.isSingle", true);
            editType = savedInstanceState.getInt("com.elberio.cutter.editType", -1);
            returnResult = savedInstanceState.getBoolean("com.elberio.cutter.returnResult", false);
        }
        recyclerView = (RecyclerView) findViewById(R.id.rvAlbum);
        emptyView = (TextView) findViewById(R.id.tvEmpty);
        emptyView.setText(getResources().getString(R.string.msg_no_video));

        setupRecyclerView(recyclerView);

        // Created before loadAlbums. The query is posted, so the adapter and empty view exist by
        // the time it runs.
        albums = new ArrayList<>();
        adapter = new AlbumAdapter(this, albums);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        loadAlbums();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.album_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.action_sort_title:
                setSortOrder(MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " ASC");
                break;
            case R.id.action_sort_video_count:
                // vCount is the alias defined in the projection of queryAlbums.
                setSortOrder("vCount DESC");
                break;
            case R.id.action_sort_date:
                // The aggregate is taken per group, so albums are ordered by their newest video.
                setSortOrder("MAX(" + MediaStore.Video.Media.DATE_TAKEN + ") DESC");
                break;
            case android.R.id.home:
                // Home cancels without returning any selection.
                setResult(RESULT_CANCELED);
                finish();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreate.
        outState.putString("EXTRA_SORT_BY", sortOrder);
        outState.putParcelableArrayList("com.elberio.cutter.videoList", selectedVideos);
        outState.putBoolean("com.elberio.cutter.isChooser", isChooser);
        outState.putBoolean("com.elberio.cutter.isSingle", isSingle);
        outState.putInt("com.elberio.cutter.editType", editType);
        outState.putBoolean("com.elberio.cutter.returnResult", returnResult);
        super.onSaveInstanceState(outState);
    }
}
