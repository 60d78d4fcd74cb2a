package ccc71.start;

import android.os.StatFs;
import java.io.File;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part: on a device StatFs reads the file system behind a path; Robolectric's only answers
 * what a test registered. This one reads this machine's file system, which stands for the device's.
 */
@Implements(StatFs.class)
public class RealStatFs {
    private File path;

    @Implementation
    protected void __constructor__(String path) {
        // a device folder missing here (such as /data) reads the file system that would hold it
        File file = new File(path).getAbsoluteFile();
        while (!file.exists() && file.getParentFile() != null) file = file.getParentFile();
        this.path = file;
    }

    @Implementation
    protected int getBlockSize() {
        return 4096;
    }

    @Implementation
    protected long getBlockSizeLong() {
        return 4096;
    }

    @Implementation
    protected long getBlockCountLong() {
        return getTotalBytes() / 4096;
    }

    @Implementation
    protected long getAvailableBlocksLong() {
        return getAvailableBytes() / 4096;
    }

    @Implementation
    protected long getFreeBytes() {
        return path.getFreeSpace();
    }

    @Implementation
    protected long getTotalBytes() {
        return path.getTotalSpace();
    }

    @Implementation
    protected long getAvailableBytes() {
        return path.getUsableSpace();
    }
}
