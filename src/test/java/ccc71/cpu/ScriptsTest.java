package ccc71.cpu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ccc71.start.Host;

/**
 * The boot-script builders' probes and the saved CPU set they are built from.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.freshSettings(context);
    }

    /** A kernel without msm_thermal, thermald or mpdecision offers no thermal or hotplug script. */
    @Test
    public void probesFindOnlyWhatThisMachineHas() {
        assertFalse(ThermalConfig.isSupported());
        assertEquals(-1, ThermalConfig.configIndex);
        assertFalse(MpDecisionConfig.isSupported());
    }

    /** A saved CPU set reads back with all its levels, and with none when it has none. */
    @Test
    public void aSavedCpuSetKeepsItsLevels() {
        TuningParams set = new TuningParams("");
        set.indices = new int[] { 4, 7, 9 };
        set.priority = 2;
        TuningParams back = new TuningParams(set.toString());
        assertArrayEquals(set.indices, back.indices);
        assertEquals(2, back.priority);
        set.indices = null;
        assertEquals(0, new TuningParams(set.toString()).indices.length);
    }
}
