/*
 * Shows one or more image files in a swipeable pager and can share the image on screen. Callers
 * open it through start or startAtPosition, which put the path list and the starting index in the
 * intent. onCreate reads them back, or reads the saved copies after recreation, and hands the list
 * to PhotoPagerAdapter. onSaveInstanceState stores the pager's current page under the same keys,
 * so the viewer reopens on that image.
 */
package com.elberio.cutter.imageviewer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.elberio.cutter.BaseActivity;
import com.elberio.cutter.pro.R;
import com.elberio.cutter.view.CustomViewPager;
import com.elberio.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class ImageViewerActivity extends BaseActivity {

    private CustomViewPager viewPager;
    private ArrayList<String> imagePaths = new ArrayList<String>();
    private PhotoPagerAdapter adapter;

    /**
     * Wraps a single path in an ArrayList and opens the viewer at index 0.
     */
    public static void start(AppCompatActivity activity, String path) {
        List<String> paths = new ArrayList<String>();
        paths.add(path);
        startAtPosition(activity, paths, 0);
    }

    public static void startAtPosition(AppCompatActivity activity, List<String> paths, int pos) {
        Intent intent = new Intent(activity, ImageViewerActivity.class);
        // The cast requires paths to be an ArrayList; any other List type throws
        // ClassCastException here.
        intent.putStringArrayListExtra("com.elberio.cutter.IFL", (ArrayList<String>) paths);
        intent.putExtra("com.elberio.cutter.POS", pos);
        activity.startActivity(intent);
    }

    @Override
    protected void onPermissionGranted(int code) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        enableHomeButton();
        int pos = 0;
        if (savedInstanceState != null) {
            imagePaths = savedInstanceState.getStringArrayList("com.elberio.cutter.IFL");
            pos = savedInstanceState.getInt("com.elberio.cutter.POS");
        } else {
            imagePaths = getIntent().getStringArrayListExtra("com.elberio.cutter.IFL");
            pos = getIntent().getIntExtra("com.elberio.cutter.POS", 0);
        }
        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
        adapter = new PhotoPagerAdapter(ImageViewerActivity.this, imagePaths);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(pos);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_view_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_share) {
            // The pager's current item index selects the path, so the shared file is the one on
            // screen.
            FileUtils.shareFile(this, imagePaths.get(viewPager.getCurrentItem()));
        }
        // Returns true for every item, including ones not handled above.
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("com.elberio.cutter.POS", viewPager.getCurrentItem());
        outState.putStringArrayList("com.elberio.cutter.IFL", imagePaths);
        super.onSaveInstanceState(outState);
    }
}
