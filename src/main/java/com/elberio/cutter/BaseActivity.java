package com.elberio.cutter;

import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Common base of the screens: action bar helpers, list setup and the storage permission result.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Called once the permission asked for with this request code has been granted.
     */
    protected abstract void onPermissionGranted(int requestCode);

    protected void enableHomeButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    protected void setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    protected void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the request was cancelled.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (grantResults.length > 0) {
            onPermissionGranted(requestCode);
        }
    }
}
