/*
 * Holds an event trigger: a label, two TweakSettings (enabledSettings and disabledSettings), a
 * flags word and the last run time, with a pipe-separated text form. toString writes label,
 * enabled settings and disabled settings, and the String constructor reads the label back but
 * starts both settings empty.
 */
package ccc71.at.data;

import app.billing.FormatUtils;

public final class EventTrigger {
	
	/**
	 * Each constant is a single bit, so several can be OR-ed into flags.
	 */
	public static long FLAG_1 = 0x1;
	public static long FLAG_2 = 0x2;
	public static long FLAG_4 = 0x4;
	public static long FLAG_16 = 0x10;
	public static long FLAG_32 = 0x20;
	public static long FLAG_64 = 0x40;
	public static long FLAG_128 = 0x80;
	public static long FLAG_256 = 0x100;
	public static long FLAG_512 = 0x200;
	public static long FLAG_1024 = 0x400;
	public static long FLAG_4096 = 0x1000;
	public static long FLAG_8192 = 0x2000;
	public static long FLAG_16384 = 0x4000;
	public static long FLAG_32768 = 0x8000;
	public static long FLAG_65536 = 0x10000;
	public static long FLAG_131072 = 0x20000;
	public static long FLAG_262144 = 0x40000;
	public static long FLAG_524288 = 0x80000;
	public static long FLAG_1048576 = 0x100000;

	public String label;
    public TweakSettings enabledSettings;
    public TweakSettings disabledSettings;
    public long flags;
    /**
     * Starts at -1; nothing in this class updates it.
     */
    public long lastRun = -1;

    public EventTrigger() {
        enabledSettings = new TweakSettings();
        disabledSettings = new TweakSettings();
    }

    /**
     * Needs at least three segments. The label "null", which toString writes for a null label,
     * becomes "On boot completed". With fewer than three segments, label and both settings stay
     * null. A null argument gives empty settings and a null label.
     */
    public EventTrigger(String whole) {
        if (whole != null) {
            final String[] segs = FormatUtils.split(whole, '|');
            if (segs.length > 2) {
            	label = segs[0];
            	if (label.equals("null"))
            		label = "On boot completed";
                enabledSettings = new TweakSettings();
                disabledSettings = new TweakSettings();
            }
        }
        else {
            enabledSettings = new TweakSettings();
            disabledSettings = new TweakSettings();
        }
    }

    @Override
    public final String toString() {
        // TweakSettings.toString returns an empty string, so a trigger labelled "x" becomes "x||".
        return label + "|" + enabledSettings.toString() + "|" + disabledSettings.toString();
    }
}
