/*
 * Shows the main grid of tools and opens the screen for the tapped one once the permission check
 * passes. onCreate pairs icons with the menu_titles strings into MenuItem rows for MenuAdapter,
 * centers the grid on wide screens and, on a fresh start, advances a launch counter that
 * eventually shows a rating dialog. A tap stores its position in pendingPosition before the
 * permission check. onPermissionGranted with code 1001 can then open the same item after a grant.
 */
package com.elberio.cutter.menuactivity;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.elberio.cutter.BaseActivity;
import com.elberio.cutter.OutputActivity;
import com.elberio.cutter.SettingsActivity;
import com.elberio.cutter.albumchooser.AlbumActivity;
import com.elberio.cutter.dialogs.OptionDialogFragment;
import com.elberio.cutter.pro.R;
import com.elberio.cutter.videochooser.VideoChooserActivity;
import com.elberio.utils.AppSettings;
import com.elberio.utils.FileUtils;
import com.elberio.utils.PermissionHelper;

import java.util.ArrayList;
import java.util.List;

public class MenuActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private int[] iconIds;
    private String[] titles;
    private GridView gridView;
    private int pendingPosition;

    @Override
    protected void onPermissionGranted(int code) {
        if (code == 1001) {
            openItem(pendingPosition);
        }
    }

    /**
     * Positions 10 and 11 match the output and settings icons at the end of iconIds. Every other
     * position opens a picker, the video chooser when AppSettings chooser type is 1 and the album
     * screen otherwise, and passes the position as editType so the picker knows which tool was
     * chosen.
     */
    void openItem(int pos) {
        Intent intent;
        switch (pos) {
            case 10:
                intent = new Intent(MenuActivity.this, OutputActivity.class);
                startActivity(intent);
                break;
            case 11:
                intent = new Intent(MenuActivity.this, SettingsActivity.class);
                startActivity(intent);
                break;
            default:
                if (AppSettings.getInstance(this).getChooserType() == 1) {
                    intent = new Intent(MenuActivity.this, VideoChooserActivity.class);
                } else {
                    intent = new Intent(MenuActivity.this, AlbumActivity.class);
                }
                // Position 1, the second grid entry, is the only one that sends isSingle as false.
                if (pos == 1) {
                    intent.putExtra("com.elberio.cutter.isSingle", false);
                }
                intent.putExtra("com.elberio.cutter.editType", pos);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        titles = getResources().getStringArray(R.array.menu_titles);
        iconIds = new int[]{
                R.drawable.ic_trime,
                R.drawable.ic_merge,
                R.drawable.ic_mute,
                R.drawable.ic_audio,
                R.drawable.ic_rotate,
                R.drawable.ic_speed,
                R.drawable.ic_conv_gif,
                R.drawable.ic_grab_frame,
                R.drawable.ic_compress,
                R.drawable.ic_effect,
                R.drawable.ic_output,
                R.drawable.ic_settings};

        List<MenuItem> items = new ArrayList<>();
        // Looping over iconIds requires menu_titles to hold at least twelve strings, or titles[i]
        // throws.
        for (int i = 0; i < iconIds.length; i++) {
            items.add(new MenuItem(iconIds[i], titles[i]));
        }

        gridView = (GridView) findViewById(R.id.grid_main);
        gridView.setAdapter(new MenuAdapter(MenuActivity.this, items));
        gridView.setOnItemClickListener(this);

        int sideMargin;
        int topMargin;
        int threshold = 600;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int widthInDp = FileUtils.pxToDp(this, displayMetrics.widthPixels);
        int heightInDp = FileUtils.pxToDp(this, displayMetrics.heightPixels);
        topMargin = 0;
        // Center the grid on wide screens
        if (widthInDp >= threshold) {
            sideMargin = FileUtils.dpToPx(this, (widthInDp - threshold) / 2);
            if (heightInDp > 550) {
                topMargin = FileUtils.dpToPx(this, 30);
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(sideMargin, topMargin, sideMargin, 0);
            gridView.setLayoutParams(params);
        }

        // Counting only when there is no saved state keeps rotations from raising the count. Once
        // the count exceeds 10 it stops growing, and the rating dialog shows on every fresh start
        // while isRated stays false.
        if (savedInstanceState == null) {
            if (!AppSettings.getInstance(this).isRated()) {
                int currVal = AppSettings.getInstance(this).getRateCount();
                if (currVal > 10) {
                    OptionDialogFragment rateDialog = OptionDialogFragment.newRatingInstance();
                    rateDialog.show(getSupportFragmentManager(), "RATE");
                } else {
                    AppSettings.getInstance(this).setRateCount(currVal + 1);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        pendingPosition = position;
        if (PermissionHelper.checkPermission(this, 1001)) {
            openItem(position);
        }
    }
}
