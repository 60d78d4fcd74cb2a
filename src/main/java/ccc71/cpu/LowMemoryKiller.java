/*
 * Constructing an instance checks whether the minfree parameter is readable and stores the answer
 * in a shared static flag. getLevelText maps a memory index to a label using adj levels that are
 * read once per instance. buildScript turns the value string into shell lines for the script named
 * by getScriptName.
 */
package ccc71.cpu;

import android.content.Context;
import android.util.Log;

import ccc71.at.ScriptConstants;
import app.filesystem.FileEntries;
import app.filesystem.FileInfo;
import ccc71.pmw2.R;
import app.support.SettingsReader;

/**
 * Reads the kernel low-memory-killer levels and writes its minfree values through a boot script.
 */
public final class LowMemoryKiller extends ParamScript {
    private static String minfreePath = "/sys/module/lowmemorykiller/parameters/minfree";

    @SuppressWarnings("SameReturnValue")
    @Override
    protected String getScriptName() {
        return "99_at_oom";
    }

    /**
     * Both flags are static, so the last check is shared by every instance. When userDisabled is
     * set, checkAvailable leaves available at its previous value.
     */
    public static boolean userDisabled = false;
    public static boolean available = false;
    public LowMemoryKiller(Context context) {
        super(context);
        checkAvailable();
    }
    /**
     * available changes only when the minfree file exists, and then it becomes whether its content
     * could be read. A missing file keeps the old value.
     */
    public boolean checkAvailable() {
        if (!userDisabled) {
            FileInfo minFree = FileEntries.get(minfreePath);
            if (minFree.exists())
                available = SettingsReader.getSetting(context, minfreePath) != null;
        }
        return available;
    }
    private int[] adjLevels = null;
    public String getLevelText(Context context, int mem) {
        if (adjLevels == null) {
            if (adjLevels == null) {
                // Without an available killer, the default table 0,1,2,4,9,15 is used.
                if (available) {
                    adjLevels = SettingsReader.parseIntArray("/sys/module/lowmemorykiller/parameters/adj", ',');
                    if (adjLevels.length > 1) {
                        // The values are treated as raw scores and divided by the second entry
                        // when there are fewer than six of them or the second exceeds 19. For
                        // example, 0,58,117,235,529,1000 becomes 0,1,2,4,9,17.
                        if (adjLevels.length < 6 || adjLevels[1] > 19) {
                            // convert to OOM levels
                            int minAdj = adjLevels[1];
                            int[] oomLevels = new int[adjLevels.length];
                            int last = -1;
                            for (int i = 0; i < oomLevels.length; i++) {
                                oomLevels[i] = adjLevels[i] / minAdj;
                                // Any result that is not strictly rising, or that is above 19,
                                // replaces the whole table with the default.
                                if (last >= oomLevels[i] || oomLevels[i] > 19) {
                                    // not ordered properly
                                    oomLevels = new int[]{0, 1, 2, 4, 9, 15};
                                    break;
                                }
                                last = oomLevels[i];
                            }
                            adjLevels = oomLevels;
                        }
                    }
                } else
                    adjLevels = new int[]{0, 1, 2, 4, 9, 15};
            }
        }
        String text = null;
        if (adjLevels != null) {
            int i;
            // Finds the first level at or above mem, stopping at index 5. With 0,1,2,4,9,15, mem 3
            // gives index 3 and mem 20 gives index 5. A shorter table with no match runs to its
            // length, which becomes -1.
            for (i = 0; i < adjLevels.length; i++) {
                if (adjLevels[i] >= mem)
                    break;
                if (i >= 5) {
                    break;
                }
            }
            // no matching level
            if (i == adjLevels.length)
                i = -1;
            // Indexes 0 to 5 pick a label; -1 leaves text null.
            switch (i) {
                case 0:
                    text = context.getString(R.string.text_memory_0);
                    break;
                case 1:
                    text = context.getString(R.string.text_memory_1);
                    break;
                case 2:
                    text = context.getString(R.string.text_memory_2);
                    break;
                case 3:
                    text = context.getString(R.string.text_memory_3);
                    break;
                case 4:
                    text = context.getString(R.string.text_memory_4);
                    break;
                case 5:
                    text = context.getString(R.string.text_memory_5);
                    break;
            }
        }
        return text;
    }
    @Override
    protected String buildScript(Object values) {
        StringBuilder command = new StringBuilder();
        try {
            command.append(ScriptConstants.scriptHeader);
            command.append("chmod 666 ").append(minfreePath).append("\n");
            command.append("echo '").append((String) values).append("' > ").append(minfreePath).append("\n");
        } catch (Exception ex) {
            Log.e("android_tuner", "Failed to read source script: " + ex);
            command = null;
        }
        if (command == null)
            return null;
        return command.toString();
    }
}
