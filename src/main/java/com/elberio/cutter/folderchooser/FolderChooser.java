/*
 * Lets the user browse folders below a default directory, create new ones and save the chosen
 * folder as the target location. currentDir is the single piece of navigation state: clicks, the
 * create dialog and restored instance state change it, and each change in this activity is
 * followed by loadFolders. loadFolders rebuilds entries and passes them to the FolderAdapter. It
 * does nothing until the permission check with code 1001 passes, and onPermissionGranted runs it
 * again after a grant. Choosing apply writes currentDir's absolute path to AppSettings, returns
 * RESULT_OK and closes.
 */
package com.elberio.cutter.folderchooser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.elberio.cutter.BaseActivity;
import com.elberio.cutter.GenericRecyclerAdapter;
import com.elberio.cutter.pro.R;
import com.elberio.utils.AppSettings;
import com.elberio.utils.FileUtils;
import com.elberio.utils.PermissionHelper;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

public class FolderChooser extends BaseActivity implements GenericRecyclerAdapter.OnItemClickListener {

    /**
     * Starts at the default directory; onCreate replaces it with the saved path when the activity
     * is recreated.
     */
    private File currentDir = new File(AppSettings.DEFAULT_DIR);
    /**
     * Shared with the adapter at construction; a null element stands for the up row.
     */
    private ArrayList<File> entries = new ArrayList<File>();
    private RecyclerView folderList;
    private FolderAdapter adapter;

    private void saveTargetLocation() {
        AppSettings.getInstance(this).setTargetLocation(currentDir.getAbsolutePath());
        FileUtils.showToast(FolderChooser.this, getString(R.string.updated_target_location));
        setResult(RESULT_OK);
        finish();
    }

    private void showCreateFolderDialog() {
        final EditText input = new EditText(FolderChooser.this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint(getResources().getString(R.string.title_folder_name));

        // The positive button gets a null listener here and its real one after show, so a click
        // that fails validation leaves the dialog open instead of dismissing it.
        final AlertDialog dialog = new AlertDialog.Builder(FolderChooser.this)
                .setTitle(R.string.title_new_folder)
                .setView(input)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null).create();
        // Clearing these flags lets the EditText in the dialog take focus and receive the soft
        // keyboard, which SOFT_INPUT_STATE_VISIBLE then shows at once.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // getButton only returns the button once the dialog has been shown, so this call must come
        // after show.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Surrounding spaces are trimmed, so input made only of spaces counts as empty.
                String dirName = input.getText().toString().trim();
                if (dirName.equals("")) {
                    FileUtils.showToast(FolderChooser.this, getResources().getString(R.string.error_empty_folder_name));
                    return;
                }

                File file = new File(currentDir, dirName);
                if (!file.exists()) {
                    // mkdirs also creates missing parents, so a name like a/b creates both levels;
                    // on success the chooser moves into the new folder.
                    boolean success = file.mkdirs();
                    if (success) {
                        currentDir = file;
                        loadFolders();
                        FileUtils.showToast(FolderChooser.this, getResources().getString(R.string.success_create_folder));
                        dialog.dismiss();
                    } else {
                        FileUtils.showToast(FolderChooser.this, getResources().getString(R.string.error_create_folder));
                    }
                } else {
                    FileUtils.showToast(FolderChooser.this, getResources().getString(R.string.error_exist_folder));
                }
            }
        });
    }

    private void loadFolders() {
        if (PermissionHelper.checkPermission(this, 1001)) {
            //Clear the list
            entries.clear();

            // The up row is offered only below the default directory and only when a parent
            // exists, so the up row never appears in the default directory itself.
            if (!(currentDir.getAbsolutePath().equals(AppSettings.DEFAULT_DIR))) {
                if (currentDir.getParentFile() != null) {
                    // A null entry stands for the "up" item
                    entries.add(null);
                }
            }

            FileFilter folderFilter = new FileFilter() {
                @Override
                public boolean accept(File pathName) {
                    if (!pathName.isHidden() && pathName.isDirectory()) {
                        return true;
                    }
                    return false;
                }
            };

            // listFiles returns null when the directory cannot be read, which leaves only the up
            // row, if there is one.
            File[] tmpDirs = currentDir.listFiles(folderFilter);

            if (tmpDirs != null) {
                // Files sort by their abstract path names, and these all share one parent, so the
                // list ends up ordered by folder name.
                Arrays.sort(tmpDirs);

                for (File tmpDir : tmpDirs) {
                    entries.add(tmpDir);
                }
            }

            setActionBarTitle(currentDir.getName());

            //Inform Adapter
            adapter.setItems(entries);
        }
    }

    @Override
    public void onItemClick(int position, View view) {
        // The same guards as in loadFolders are repeated, so an up click never moves above the
        // default directory or past the filesystem root.
        if (entries.get(position) == null) {
            if (currentDir.getAbsolutePath().equals(AppSettings.DEFAULT_DIR)) {
                return;
            }
            File parentDir = currentDir.getParentFile();

            if (parentDir == null) {
                return;
            }

            currentDir = parentDir;
            loadFolders();
        } else {
            currentDir = entries.get(position);
            loadFolders();
        }
    }

    @Override
    protected void onPermissionGranted(int code) {
        if (code == 1001) {
            loadFolders();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chooser);
        enableHomeButton();
        // A saved path wins over the default, so recreation keeps the folder that was being
        // browsed.
        if (savedInstanceState != null) {
            currentDir = new File(savedInstanceState.getString("com.elberio.cutter.EXTRA_CURR_DIR"));
        }

        folderList = (RecyclerView) findViewById(R.id.rvFolderList);
        setupRecyclerView(folderList);
        adapter = new FolderAdapter(this, entries);
        adapter.setOnItemClickListener(this);
        folderList.setAdapter(adapter);

        loadFolders();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.folder_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_apply:
                saveTargetLocation();
                break;
            case R.id.action_add_folder:
                showCreateFolderDialog();
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("com.elberio.cutter.EXTRA_CURR_DIR", currentDir.getAbsolutePath());
        super.onSaveInstanceState(outState);
    }
}
