// Stand-in for PhotoView 2 (not served by any registry reachable here): hands on to the served uk.co.senab.photoview.PhotoView of com.github.chrisbanes.photoview:library:1.2.4, which does the zooming.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

public class PhotoView extends uk.co.senab.photoview.PhotoView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
