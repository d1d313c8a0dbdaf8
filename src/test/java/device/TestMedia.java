package device;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** Writes small real media files with Debian's ffmpeg for tests. */
public class TestMedia {

    /** A 320x240 test-pattern video with a sine audio track, seconds long. */
    public static File makeVideo(File out, int seconds) throws Exception {
        return ffmpeg(out, "-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=320x240:rate=10",
                "-f", "lavfi", "-i", "sine=duration=" + seconds, "-shortest",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac");
    }

    /** Runs ffmpeg with args, writing out (its folder made first); fails with ffmpeg's log. */
    public static File ffmpeg(File out, String... args) throws Exception {
        out.getAbsoluteFile().getParentFile().mkdirs();
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-nostdin", "-v", "error"));
        command.addAll(Arrays.asList(args));
        command.add(out.getPath());
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Scanner log = new Scanner(process.getInputStream()).useDelimiter("\\A");
        String text = log.hasNext() ? log.next() : "";
        if (process.waitFor() != 0) {
            throw new IllegalStateException("ffmpeg failed for " + out + ": " + text);
        }
        return out;
    }
}
