/*
 * Pins FileUtils formatting: times as m:ss or h:mm:ss with leftover milliseconds dropped (59999 ms
 * is 0:59), sizes in 1024 steps with one decimal, and the MIME type taken from an upper-case
 * extension.
 */
package com.elberio.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void formatsTimesSizesAndTypes() {
        assertEquals("0:59", FileUtils.formatTime(59999));
        assertEquals("1:01", FileUtils.formatTime(61000));
        assertEquals("1:02:03", FileUtils.formatDuration(3723000L));
        assertEquals("512 B", FileUtils.formatFileSize(512));
        assertEquals("1.5 KB", FileUtils.formatFileSize(1536));
        assertEquals("1.5 MB", FileUtils.formatFileSize(1572864));
        assertEquals("2.0 GB", FileUtils.formatFileSize(2L << 30));
        assertEquals("video/mp4", FileUtils.getMimeType("/s/My clip.MP4"));
    }
}
