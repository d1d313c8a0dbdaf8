package com.elberio.cutter.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elberio.cutter.GenericRecyclerAdapter;
import com.elberio.cutter.VideoViewerActivity;
import com.elberio.cutter.dialogs.AudioPlayerFragment;
import com.elberio.cutter.model.VideoModel;
import com.elberio.cutter.pro.R;
import com.elberio.utils.AppSettings;
import com.elberio.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Displays a list of the media files stored in the output folder.
 * <p/>
 * Use the {@link VideoListFragment#newVideoInstance()}
 * or {@link VideoListFragment#newAudioInstance()} factory method to
 * create an instance of this fragment.
 */
public class VideoListFragment extends Fragment implements SearchView.OnQueryTextListener, GenericRecyclerAdapter.OnItemClickListener {
    /**
     * Holds 0 for video or 1 for audio. It is set only by the two factory methods and read in
     * onViewCreated.
     */
    private static String OUTPUT_TYPE_KEY = "com.elberio.cutter.outputType";
    /**
     * Audio files are listed from this subfolder of the output folder.
     */
    public static String EXT_AUDIO = "ExtAudio";
    public static String EXT_IMAGE = "ExtImage";
    public static String EXT_GIF = "Gif";

    private RecyclerView recyclerView;
    private TextView emptyView;
    private VideoAdapter adapter;

    private ArrayList<VideoModel> videos = new ArrayList<>();
    private String searchQuery = "";
    private String sortOrder = MediaStore.Video.Media.DATE_ADDED + " DESC";
    private String storageDir;
    private SearchView searchView;
    // 0 lists videos, 1 lists audio files
    private int mediaType = -1;

    private Handler handler = new Handler();
    /**
     * Reloads use the current query and sort. They are posted so that onQueryTextChange can cancel
     * a pending one.
     */
    private Runnable reloadRunnable = new Runnable() {

        @Override
        public void run() {
            loadMedia(searchQuery, sortOrder);
        }
    };

    /**
     * Shows the audio player dialog under the tag PlayerFragment, the same tag used to look up an
     * existing one.
     */
    public static void showPlayer(AppCompatActivity activity, String file) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction(); // Start a new FragmentTransaction
        AudioPlayerFragment dialogFragment = (AudioPlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("PlayerFragment");
        if (dialogFragment != null) {
            ft.remove(dialogFragment);
        }
        ft.addToBackStack(null); // Add this transaction to the back stack

        AudioPlayerFragment newFragment = AudioPlayerFragment.newInstance(file);
        newFragment.show(ft, "PlayerFragment");
    }

    /**
     * Use this factory instead of the constructor; the media type must be in the arguments before
     * onViewCreated reads it.
     */
    public static VideoListFragment newVideoInstance() {
        VideoListFragment fragment = new VideoListFragment();
        Bundle args = new Bundle();
        args.putInt(OUTPUT_TYPE_KEY, 0);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Any failure, such as no app able to handle the MIME type, shows an error message instead of
     * propagating.
     */
    public static void playExternal(Context context, String videoPath) {
        try {
            Uri intentUri = Uri.fromFile(new File(videoPath));
            Intent playVideo = new Intent(Intent.ACTION_VIEW);
            playVideo.setDataAndType(intentUri, FileUtils.getMimeType(videoPath));
            context.startActivity(playVideo);
        } catch (Exception ex) {
            FileUtils.showMessage(context, context.getString(R.string.error_play_video));
        }
    }

    public static void openViewer(AppCompatActivity activity, String videoPath) {
        Intent intent = new Intent(activity, VideoViewerActivity.class);
        intent.putExtra("com.elberio.cutter.path", videoPath);
        activity.startActivity(intent);
    }

    /**
     * The reload keeps the current search query.
     */
    private void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
        handler.post(reloadRunnable);
    }

    public static VideoListFragment newAudioInstance() {
        VideoListFragment fragment = new VideoListFragment();
        Bundle args = new Bundle();
        args.putInt(OUTPUT_TYPE_KEY, 1);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * This only ever shows the view. loadMedia hides it before refilling.
     */
    private void updateEmptyView() {
        if (videos.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.activity_videos, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.video_menu, menu);
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setQueryHint(getString(R.string.action_search));
        searchView.setOnQueryTextListener(this);
        menu.findItem(R.id.action_gallery).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each sort choice triggers a reload, and the item is then passed to the superclass in
        // every case.
        switch (item.getItemId()) {
            case R.id.action_sort_title:
                // COLLATE LOCALIZED orders titles by the device locale rather than by raw code
                // points.
                setSortOrder(MediaStore.Video.Media.TITLE + " COLLATE LOCALIZED ASC");
                break;
            case R.id.action_sort_duration:
                setSortOrder(MediaStore.Video.Media.DURATION + " ASC");
                break;
            case R.id.action_sort_date:
                setSortOrder(MediaStore.Video.Media.DATE_ADDED + " DESC");
                break;
            case R.id.action_sort_album:
                setSortOrder(MediaStore.Video.Media.ALBUM + " ASC");
                break;
            case R.id.action_sort_artist:
                setSortOrder(MediaStore.Video.Media.ARTIST + " ASC");
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any value other than 0 shows the no-audio message. Only 1 turns on audio mode.
        mediaType = getArguments().getInt(OUTPUT_TYPE_KEY);
        String msg = getString((mediaType == 0) ? R.string.msg_no_video : R.string.msg_no_audio);
        emptyView = (TextView) view.findViewById(R.id.txtMsg);
        emptyView.setText(msg);

        recyclerView = (RecyclerView) view.findViewById(R.id.rvVideoList);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));

        // specify an adapter
        adapter = new VideoAdapter(getActivity(), videos, mediaType == 1);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);

        // This folder becomes the path prefix in the query's LIKE filter.
        storageDir = AppSettings.getInstance(getActivity()).getOutputFolder();
        if (mediaType == 1) {
            // For audio, the prefix is narrowed to the EXT_AUDIO subfolder.
            storageDir = storageDir + File.separator + EXT_AUDIO;
        }
        // Without storage, no query runs and only the empty view and an error are shown.
        if (FileUtils.isStorageAvailable()) {
            handler.post(reloadRunnable);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            FileUtils.showMessage(getActivity(), getResources().getString(R.string.error_storage));
        }
    }

    @Override
    public void onItemClick(int position, View view) {
        showOptionsDialog(adapter.getItem(position), position);
    }

    public void showOptionsDialog(final VideoModel model, final int position) {
        // Icons and labels share indexes with the dialog's which value: 0 is play, 1 is share, and
        // anything else is delete.
        final int[] icons = new int[]{R.drawable.ic_play_circle_outline, R.drawable.ic_share_grey_500_24dp, R.drawable.ic_delete};
        final String[] labels = new String[]{getActivity().getString(R.string.title_action_play), getActivity().getString(R.string.title_action_share), getActivity().getString(R.string.title_action_delete)};
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.item_chooser, labels) {
            @Override
            @SuppressLint("ViewHolder")
            public View getView(int position, View convertView, ViewGroup parent) {
                View itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_option, null);
                ImageView ivIcon = (ImageView) itemView.findViewById(R.id.home_image);
                TextView textView = (TextView) itemView.findViewById(R.id.home_text);
                ivIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), icons[position]));
                textView.setText(labels[position]);
                return itemView;
            }
        };

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // Audio plays in the in-app player dialog, while video opens the viewer
                    // activity.
                    if (mediaType == 1) {
                        showPlayer((AppCompatActivity) getActivity(), model.getPath());
                    } else {
                        openViewer((AppCompatActivity) getActivity(), model.getPath());
                    }
                } else if (which == 1) {
                    FileUtils.shareFile(getActivity(), model.getPath());
                } else {
                    confirmDelete(model, position);
                }
            }
        });
        dialogBuilder.create().show();
    }

    /**
     * Lists files whose path starts with storageDir and whose title, album or artist contains the
     * query. For example, storageDir /sdcard/Out and query "cat" give the arguments "/sdcard/Out%"
     * and "%cat%". An empty query gives "%%", which matches any non-null value.
     */
    public void loadMedia(String query, String sort) {
        String whereVal;
        String[] columns = new String[]{MediaStore.Video.VideoColumns._ID,
                MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns.DISPLAY_NAME,
                MediaStore.Video.VideoColumns.SIZE,
                MediaStore.Video.VideoColumns.DURATION};
        try {
            whereVal = MediaStore.Video.VideoColumns.DATA + " LIKE ? AND " +
                    "(" + MediaStore.Video.VideoColumns.TITLE + " LIKE ?" +
                    " OR " + MediaStore.Video.VideoColumns.ALBUM + " LIKE ?" +
                    " OR " + MediaStore.Video.VideoColumns.ARTIST + " LIKE ?" + ")";
            String pattern = "%" + query + "%";
            String[] whereArgs = new String[]{storageDir + "%", pattern, pattern, pattern};
            Uri contentUri = null;
            // The Video column names used in the projection and filter are also applied to the
            // audio table.
            if (mediaType == 0) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if (mediaType == 1) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            Cursor cursor = getActivity().getContentResolver().query(contentUri, columns, whereVal, whereArgs, sort);

            // The view is hidden and the list cleared first; the finally block shows the view
            // again if nothing was loaded.
            emptyView.setVisibility(View.GONE);
            videos.clear();
            // A null cursor skips the loop, but close() then throws into the catch, so an error is
            // shown.
            if (cursor != null && cursor.moveToFirst()) {
                String filePath;
                Integer id, duration;
                Long size;
                String title;
                do {
                    filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                    id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
                    title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DISPLAY_NAME));
                    size = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE));
                    duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
                    videos.add(new VideoModel(id, title, filePath, size, duration, true));
                } while (cursor.moveToNext());
            }

            cursor.close();

        } catch (Exception e) {
            FileUtils.showMessage(getActivity(), getResources().getString(R.string.msg_error_retrieve_video));
        } finally {
            // Runs in finally, so the list and empty view stay in step even after an error.
            updateEmptyView();
            adapter.setItems(videos);
        }
    }

    public void confirmDelete(final VideoModel model, final int position) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage(R.string.msg_delete_confirm)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        FileUtils.deleteFile(getActivity(), model.getPath());
                        videos.remove(model);
                        FileUtils.notifyMediaDeleted(getActivity(), model.getPath(), mediaType == 1);
                        adapter.setItems(videos);
                        updateEmptyView();
                    }
                })
                .setNegativeButton(android.R.string.no, null).create().show();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to SearchView, since filtering already happens as
        // the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Nothing happens while the query stays empty. Otherwise each change cancels the pending
        // reload and reposts it 300 ms later, so only text that rests for 300 ms is queried.
        if (!(TextUtils.isEmpty(this.searchQuery) && TextUtils.isEmpty(newText))) {
            this.searchQuery = newText;
            handler.removeCallbacks(reloadRunnable);
            handler.postDelayed(reloadRunnable, 300);
        }
        return true;
    }
}
