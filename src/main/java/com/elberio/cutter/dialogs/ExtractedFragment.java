/*
 * Lists extracted images of one kind from a subfolder of the configured output folder in a grid:
 * JPEG files for type 1, GIF files for type 2. Tapping a cell opens a viewer at that position. The
 * edit menu item starts a support action mode where taps toggle selection and the mode's menu
 * offers select all, unselect all and delete. Ending that mode turns edit mode off and clears the
 * selection. The file list, the selection and the edit flag are fields shared by the adapter, the
 * click handler and the delete task.
 */
package com.elberio.cutter.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.elberio.cutter.video.VideoListFragment;
import com.elberio.cutter.imageviewer.ImageViewerActivity;
import com.elberio.cutter.pro.R;
import com.elberio.utils.AppSettings;
import com.elberio.utils.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class ExtractedFragment extends Fragment {

    /**
     * Argument key whose value picks both the subfolder and the file-name filter.
     */
    private static String outputTypeKey = "com.elberio.cutter.outputType";

    private GridView gridView;

    /**
     * Holds absolute paths, filled in onViewCreated. The adapter and the viewer index this list
     * directly, so grid position i always stands for extractedFiles.get(i).
     */
    private ArrayList<String> extractedFiles = new ArrayList<>();

    private ImageView emptyImageView;

    private ActionMode actionMode = null;

    /**
     * Holds paths chosen in edit mode. The contains checks before each add keep every path in it
     * at most once, compared by string equality with extractedFiles entries.
     */
    private ArrayList<String> selectedFiles = new ArrayList<>();

    private GridAdapter adapter = null;

    /**
     * Decides whether a tap toggles selection or opens the viewer, and whether the adapter draws
     * selection marks.
     */
    private boolean editMode = false;

    /**
     * Stays -1 until onViewCreated reads the argument, which the factories set to 1 or 2.
     */
    private int outputType = -1;
    
    /**
     * The adapter is created on the first call and only notified afterwards. It reads the list
     * field at draw time, so it also sees a list that replaced an earlier one.
     */
    private void updateGrid() {
        if (extractedFiles != null && extractedFiles.size() > 0) {
            emptyImageView.setVisibility(View.GONE);
        } else {
            emptyImageView.setVisibility(View.VISIBLE);
        }

        if (adapter == null) {
            gridView.setAdapter(adapter = new GridAdapter(getActivity()));
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * With nothing selected outside edit mode, it resets the title; otherwise it writes the
     * selection count into the subtitle through lbl_selected. It uses actionMode, which
     * setEditMode(true) starts before its first call here.
     */
    private void updateActionModeTitle() {
        if (selectedFiles.size() <= 0 && !editMode) {
            actionMode.setTitle(R.string.app_name);
        } else {
            actionMode.setSubtitle(String.format(getString(R.string.lbl_selected), selectedFiles.size()));
        }
    }

    public static ExtractedFragment newJpgInstance() {
        ExtractedFragment extractedFragment = new ExtractedFragment();
        Bundle args = new Bundle();
        args.putInt(outputTypeKey, 1);
        extractedFragment.setArguments(args);

        return extractedFragment;
    }

    /**
     * Turning edit mode on starts the action mode, whose destroy callback calls back here with
     * false. Both directions redraw the grid so the marks appear or vanish.
     */
    private void setEditMode(boolean editMode) {
        this.editMode = editMode;

        if (editMode) {
            actionMode = ((AppCompatActivity) getActivity())
                    .startSupportActionMode(new ActionModeCallback());
        } else {
            // Clear all selected files
            selectedFiles.clear();
        }

        updateGrid();
        updateActionModeTitle();
    }

    public static ExtractedFragment newGifInstance() {
        ExtractedFragment extractedFragment = new ExtractedFragment();
        Bundle args = new Bundle();
        args.putInt(outputTypeKey, 2);
        extractedFragment.setArguments(args);

        return extractedFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Adds this fragment's own menu, which holds the edit action handled in
        // onOptionsItemSelected.
        setHasOptionsMenu(true);

        return inflater.inflate(R.layout.fragment_extracted, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.extracted_menu, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read before the folder is built, since both the folder suffix and the name filter depend
        // on it.
        outputType = getArguments().getInt(outputTypeKey);

        gridView = (GridView) view.findViewById(R.id.gridImage);
        emptyImageView = (ImageView) view.findViewById(R.id.imgNoImage);

        String directory = AppSettings.getInstance(getActivity()).getOutputFolder();
        if (outputType == 1) directory += (File.separator + VideoListFragment.EXT_IMAGE);
        else if (outputType == 2) directory += (File.separator  + VideoListFragment.EXT_GIF);

        if (FileUtils.isStorageAvailable()) {
            File folder = new File(directory);
            // The filter is case-sensitive, and any outputType other than 1 gets the GIF test.
            // list returns null when the folder is missing or unreadable, which leaves the list
            // empty and shows the empty-state image.
            String[] files = folder.list(new FilenameFilter() {
                @Override
                public boolean accept(File file, String filename) {
                    return outputType == 1 ? filename.endsWith(".jpg") : filename.endsWith(".gif");
                }
            });

            extractedFiles = new ArrayList<>();
            if (files != null) {
                for (String filename : files) {
                    extractedFiles.add(directory + File.separator + filename);
                }
            }

            updateGrid();
        } else {
            // Storage is not available
            emptyImageView.setVisibility(View.VISIBLE);
            FileUtils.showMessage(getActivity(), getResources().getString(R.string.error_storage));
        }

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped cell's own indicator and overlay are toggled directly, without
                // redrawing the whole grid.
                String selectedFile = extractedFiles.get(position);
                
                ImageView imgIndicator = (ImageView) view.findViewById(R.id.imgIndicator);
                ImageView imgOverlay = (ImageView) view.findViewById(R.id.imgOverlay);

                if (editMode) {
                    // Add or remove the photo file to selection
                    if (selectedFiles.contains(selectedFile)) {
                        selectedFiles.remove(selectedFile);
                        imgIndicator.setVisibility(View.GONE);
                        imgOverlay.setVisibility(View.GONE);
                    } else {
                        selectedFiles.add(selectedFile);
                        imgIndicator.setVisibility(View.VISIBLE);
                        imgOverlay.setVisibility(View.VISIBLE);
                    }

                    updateActionModeTitle();
                } else {
                    // The viewer receives the whole list and the start index so it can page
                    // through every file.
                    ImageViewerActivity.startAtPosition((AppCompatActivity) getActivity(), extractedFiles, position);
                }
            }
        });
    }

    /**
     * Selecting all appends only paths not yet present, so none is added twice. Both branches
     * redraw the grid so every visible cell's marks match the selection.
     */
    public void setAllSelected(boolean selected) {
        if (!selected) {
            // Unselect all files
            selectedFiles.clear();
        } else {
            // Select all files
            for (String file : extractedFiles) {
                if (!selectedFiles.contains(file)) {
                    selectedFiles.add(file);
                }
            }
        }

        updateGrid();
        updateActionModeTitle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the edit action has an effect here.
        if (item.getItemId() == R.id.action_edit) {
            setEditMode(true);
        }

        return true;
    }

    /**
     * Deletes the selected paths off the main thread and posts an "n of total" message for each
     * file. Back on the main thread, it drops those paths from the list and ends edit mode.
     */
    class DeleteFilesTask extends AsyncTask<Void, String, Void> {
        ProgressDialog progressDialog;
        // The application's context, which the background work keeps if the screen goes meanwhile.
        Context context;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            context = getActivity().getApplicationContext();

            progressDialog = ProgressDialog.show(getActivity(), null,
                    getString(R.string.lbl_deleting));

        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Starts at 1 so the messages read 1 of 3, 2 of 3 and 3 of 3 for three files.
            int count = 1;
            for (String selectedFile : selectedFiles) {

                // Delete file
                publishProgress(String.format(context.getString(R.string.lbl_notify_deleting),
                        count, selectedFiles.size()));

                FileUtils.deleteFile(context, selectedFile);

                ++count;
            }

            // Called once after all deletions rather than once per file.
            FileUtils.notifyFilesChanged(context);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // A screen that turned or closed meanwhile took the dialog and the action mode with it.
            if (!isAdded()) return;

            if (progressDialog != null) progressDialog.dismiss();

            // The files leave the list on the main thread, which draws the grid; finishing the
            // action mode below leads to setEditMode(false), which refreshes it.
            extractedFiles.removeAll(selectedFiles);

            // Exit Edit Mode
            if (actionMode != null) actionMode.finish();

            FileUtils.showMessage(getActivity(),
                    getString(R.string.lbl_deleted_successfully));
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Update progress message
            if (progressDialog != null) progressDialog.setMessage(values[0]);
        }
    }

    /**
     * With an empty selection it only shows an error. Otherwise it asks for confirmation, showing
     * the count, and starts the task only when the user answers yes.
     */
    public void confirmDelete() {
        if (selectedFiles.size() == 0) {
            FileUtils.showMessage(getActivity(),
                    getString(R.string.error_select_videos));
            return;
        }

        String confirmMessage = String.format(
                getString(R.string.lbl_confirm_delete_selected),
                selectedFiles.size());

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.lbl_confirm)
                .setMessage(confirmMessage)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        new DeleteFilesTask().execute();
                    }
                }).create().show();
    }

    @SuppressLint("DefaultLocale")
    class GridAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        /**
         * Keeps only the inflater; the data comes from the outer fragment's fields each time a
         * cell is drawn.
         */
        public GridAdapter(Activity context) {
            inflater = (LayoutInflater) context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return extractedFiles.size();
        }

        @Override
        public Object getItem(int position) {
            return extractedFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // A recycled cell reuses the holder stored as its tag, which avoids repeating the view
            // lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_extracted_file, null);
                holder.thumbnailView = (ImageView) convertView.findViewById(R.id.imgView);
                holder.indicatorView = (ImageView) convertView.findViewById(R.id.imgIndicator);
                holder.overlayView = (ImageView) convertView.findViewById(R.id.imgOverlay);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Glide.with(ExtractedFragment.this).load("file://" + extractedFiles.get(position))
                    .apply(new RequestOptions().placeholder(R.drawable.ic_empty_video)
                    .centerCrop()).into(holder.thumbnailView);

            // Both visibilities are set on every pass because a recycled cell may still carry
            // marks from another position.
            if (!editMode) {
                holder.indicatorView.setVisibility(View.GONE);
                holder.overlayView.setVisibility(View.GONE);
            } else {
                if (selectedFiles.contains(extractedFiles.get(position))) {
                    holder.indicatorView.setVisibility(View.VISIBLE);
                    holder.overlayView.setVisibility(View.VISIBLE);
                } else {
                    holder.indicatorView.setVisibility(View.GONE);
                    holder.overlayView.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

        private class ViewHolder {
            ImageView thumbnailView;
            ImageView indicatorView;
            ImageView overlayView;
        }
    }

    class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflates the edit-mode menu whose items are handled in onActionItemClicked.
            getActivity().getMenuInflater().inflate(R.menu.menu_edit_mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {

                case R.id.action_select_all:
                    // Select all photos
                    setAllSelected(true);
                    break;

                case R.id.action_unselect_all:
                    // Unselect all photos
                    setAllSelected(false);
                    break;

                case R.id.action_delete:
                    // Delete photos
                    confirmDelete();
                    break;
            }

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The mode also ends from its own close control, so every way out of edit mode passes
            // through here and clears the selection.
            setEditMode(false);
        }
    }

    /**
     * Finishing the mode triggers onDestroyActionMode, and through it setEditMode(false).
     */
    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }
}
