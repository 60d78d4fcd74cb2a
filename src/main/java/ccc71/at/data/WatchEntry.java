/*
 * A watch record: start time, level, repeat count, last trigger time, optional settings, toggle
 * and condition, and an optional label, read from and written to a pipe-separated string. The
 * settings text is stored ByteCodec-encoded, the toggle uses ToggleSpec's underscore form, and the
 * condition uses at_condition.fromString and toString.
 */
package ccc71.at.data;

import android.util.Log;

import app.billing.FormatUtils;
import app.billing.Parsers;
import ccc71.at.data.conditions.at_condition;

public final class WatchEntry {

    public long startTime = -1;
    public int level;
    public static int DEFAULT_REPEAT = 1;
    public int repeat = DEFAULT_REPEAT;
    public long lastTrigger = -1;
    public WatchSettings settings;
    public ToggleSpec toggle;
    public String label;
    public at_condition condition;

    public WatchEntry(String whole) {
        super();
        if (whole != null) {
            String[] segs = FormatUtils.split(whole, '|');
            // With fewer than seven segments the string is only logged, and the fields keep their
            // defaults (startTime -1, repeat 1, lastTrigger -1, the rest 0 or null).
            if (segs.length > 6) {
                Log.i("android_tuner", "Loading watch from " + whole);
                startTime = Parsers.parseLong(segs[0]);
                level = Parsers.parseInteger(segs[1]);
                repeat = Parsers.parseInteger(segs[2]);
                lastTrigger = Parsers.parseLong(segs[3]);
                // An empty segment leaves the field null, mirroring toString, which writes nothing
                // for a null field.
                if (segs[4].length() != 0)
                    this.settings = new WatchSettings(new String(ccc71.codec.ByteCodec.decode(segs[4])));
                if (segs[5].length() != 0)
                    this.toggle = new ToggleSpec(segs[5]);
                if (segs[6].length() != 0)
                    this.condition = at_condition.fromString(segs[6]);
                // The label segment is optional, and an empty label is stored as null.
                if (segs.length > 7) {
                    label = segs[7];
                    if (label.length() == 0)
                    	label = null;
                }
            }
            else
                Log.w("android_tuner", "Can't load watch from " + whole);
        }
    }

    @Override
    public final String toString() {
        // toString always writes eight segments, e.g. startTime 100, level 5, repeat 1, no trigger
        // and only a toggle give "100|5|1|-1||wifi_true_false_false||".
        StringBuilder result = new StringBuilder();
        result.append(startTime);
        result.append("|");
        result.append(level);
        result.append("|");
        result.append(repeat);
        result.append("|");
        result.append(lastTrigger);
        result.append("|");
        if (settings != null)
            result.append(ccc71.codec.ByteCodec.encode(settings.toString().getBytes()));
        result.append("|");
        if (toggle != null) {
        	String toggleString = toggle.toString();
            result.append(toggleString);
        }
        result.append("|");
        if (condition != null)
            result.append(condition.toString());
        result.append("|");
        if (label != null)
        	result.append(label);
        return result.toString();
    }
}
