/*
 * Compares CpuTuner's core count, online-core list and CPU load with figures the test reads itself
 * from the host kernel's /sys and /proc, and checks the log line written when switching a core
 * fails. For the load, /proc/stat is sampled around two getCpuLoad calls while a busy loop keeps
 * the CPU working.
 */
package ccc71.cpu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import ccc71.start.Host;

/**
 * The CPU figures the task manager and the widgets show, read from this machine's /proc and /sys.
 */
@RunWith(RobolectricTestRunner.class)
public class CpuTunerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.freshSettings(context);
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path))).trim();
    }

    /** user+nice+system+irq+softirq+steal and all columns of the first /proc/stat line. */
    private static long[] busyAndTotal() throws Exception {
        // The first /proc/stat line is the "cpu" total; after splitting on spaces, column 0 is
        // that label and column 1 onward are tick counts.
        String[] columns = read("/proc/stat").split("\n")[0].split(" +");
        long total = 0;
        // Sums columns 1 to 8 (user through steal), or fewer if the line is shorter.
        for (int i = 1; i < Math.min(9, columns.length); i++) total += Long.parseLong(columns[i]);
        // Busy is the total minus idle (column 4) and iowait (column 5); for "cpu 100 0 50 800 50
        // 0 0 0", total is 1000 and busy is 150.
        return new long[] { total - Long.parseLong(columns[4]) - Long.parseLong(columns[5]), total };
    }

    /**
     * Busy-waits for ms milliseconds so the load reading is not near zero; the sqrt call only
     * gives the loop work.
     */
    private static void spin(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) Math.sqrt(end);
    }

    /** Cores, the cores online and the CPU load, as this machine's kernel gives them. */
    @Test
    public void coresAndLoadAreThisMachines() throws Exception {
        CpuTuner tuner = new CpuTuner(context);
        // Starts at 1 with cpu0 taken as present and stops at the first missing cpuN, so a gap in
        // the numbering ends the count.
        int count = 1;
        while (new File("/sys/devices/system/cpu/cpu" + count).exists()) count++;
        assertEquals(count, tuner.detectCpuCount());
        List<Integer> online = new ArrayList<>();
        // cpu0 is counted online without reading any file.
        online.add(0);
        for (int i = 1; i < count; i++) {
            File state = new File("/sys/devices/system/cpu/cpu" + i + "/online");
            if (state.exists() && read(state.getPath()).equals("1")) online.add(i);
        }
        assertEquals(online, tuner.getOnlineCpus());

        spin(1000);
        long[] before = busyAndTotal();
        // This first call sets the baseline; the second call, after the spin, reports the load
        // over that interval, which the two /proc/stat samples bracket.
        tuner.getCpuLoad();
        spin(1500);
        int load = tuner.getCpuLoad();
        long[] after = busyAndTotal();
        // If busy ticks rose by 300 out of 1000, expected is 30, and the tuner's figure may differ
        // by up to 10 points.
        int expected = (int) (100 * (after[0] - before[0]) / (after[1] - before[1]));
        assertTrue(load + " vs " + expected, Math.abs(load - expected) <= 10);
    }

    /** Switching a core that does not answer: the state is read back, set again and reported. */
    @Test
    public void aCoreThatDoesNotSwitchIsReported() {
        // Core indices run from 0 to count minus 1, so an index equal to the count names a core
        // that does not exist.
        int missing = new CpuTuner(context).detectCpuCount();
        CpuTuner.setCpuOnline(context, missing, true);
        assertTrue(ShadowLog.getLogsForTag("android_tuner").stream()
                .anyMatch(l -> l.msg.equals("Failed to set CPU " + missing + " online state true vs null")));
    }
}
