package device;

import java.io.File;
import java.util.Scanner;

/** Writes small real media files with Debian's ffmpeg for tests. */
public class TestMedia {

    /** A 320x240 test-pattern video with a sine audio track, seconds long. */
    public static File makeVideo(File out, int seconds) throws Exception {
        out.getAbsoluteFile().getParentFile().mkdirs();
        Process process = new ProcessBuilder("ffmpeg", "-y", "-nostdin", "-v", "error",
                "-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=320x240:rate=10",
                "-f", "lavfi", "-i", "sine=duration=" + seconds, "-shortest",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", out.getPath())
                .redirectErrorStream(true).start();
        Scanner log = new Scanner(process.getInputStream()).useDelimiter("\\A");
        String text = log.hasNext() ? log.next() : "";
        if (process.waitFor() != 0) {
            throw new IllegalStateException("ffmpeg failed for " + out + ": " + text);
        }
        return out;
    }
}
