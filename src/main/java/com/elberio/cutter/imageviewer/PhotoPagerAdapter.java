/*
 * Supplies one zoomable PhotoView per image path to a ViewPager, loading each local file with
 * Glide and showing a placeholder drawable while it loads. Each page's view is itself the key
 * object returned from instantiateItem. That is why isViewFromObject compares by equality and
 * destroyItem simply removes the view.
 */
package com.elberio.cutter.imageviewer;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.chrisbanes.photoview.PhotoView;
import com.elberio.cutter.pro.R;

import java.util.List;

public class PhotoPagerAdapter extends PagerAdapter {

    private Context context;
    /**
     * Holds the position most recently passed to instantiateItem, which getCurrentPosition
     * returns.
     */
    private int position;
    private List<String> paths;

    public PhotoPagerAdapter(Context context, List<String> paths) {
        this.context = context;
        this.paths = paths;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        this.position = position;
        PhotoView photoView = new PhotoView(container.getContext());

        Glide.with(context)
                .load("file://" + paths.get(position))
                .apply(new RequestOptions().placeholder(R.drawable.ic_empty_video))
                .into(photoView);

        container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return photoView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    public int getCurrentPosition() {
        return position;
    }
}
