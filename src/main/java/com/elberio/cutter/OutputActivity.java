/*
 * Builds the output screen as a tabbed pager. The tab titles come from a string array, and the
 * pager adapter takes its tab count and labels from that array while creating one fragment per
 * position. A page change listener then reaches into the support fragment manager and ends the
 * action mode of every ExtractedFragment it holds, so edit mode never carries over to another tab.
 * The up button simply closes the screen.
 */
package com.elberio.cutter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.elberio.cutter.dialogs.ExtractedFragment;
import com.elberio.cutter.pro.R;
import com.elberio.cutter.video.VideoListFragment;

/**
 * Output screen: one tab each for the videos, audio files, images and GIFs in the output folder.
 * The adapter shows only the shown tab's options menu.
 */
public class OutputActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_output);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // titles is final so the anonymous adapter can read it; getCount and getPageTitle both use
        // it, so the array's length alone decides how many tabs exist.
        final String[] titles = getResources().getStringArray(R.array.output_tabs);
        ViewPager viewPager = (ViewPager) findViewById(R.id.outputPager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Positions 0 to 3 give video, audio, images and GIFs; every position above 2
                // falls to default, so a fifth title in the array would get another GIF tab.
                switch (position) {
                    case 0:
                        return VideoListFragment.newVideoInstance();
                    case 1:
                        return VideoListFragment.newAudioInstance();
                    case 2:
                        return ExtractedFragment.newJpgInstance();
                    default:
                        return ExtractedFragment.newGifInstance();
                }
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Leaving an images or GIFs tab ends its edit mode.
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    // instanceof is false for null, so empty slots in the fragment list are
                    // skipped along with the video list fragments.
                    if (fragment instanceof ExtractedFragment) {
                        ((ExtractedFragment) fragment).finishActionMode();
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up ends this screen instead of navigating to a declared parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
