/*
 * Shows the privacy layout as the whole screen, with no further behavior.
 */
package com.elberio.cutter;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.elberio.cutter.pro.R;

/**
 * Shows the privacy text.
 */
public class PrivacyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
    }
}
