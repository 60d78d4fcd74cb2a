/*
 * One timed entry held in public fields, built either from full settings or from just a date and a
 * day.
 */
package stats;

import java.util.Date;

public final class TimeRecord {
    public Date date;
    public float weight;
    public int day;
    public int stepCount;
    public int offsetMinutes;
    public int slot;
    public int interval;
    public int level;
    public boolean enabled;
    public byte code;
    public String label;
    public int count;
    public boolean isFirst;
    public boolean isLast;
    public boolean repeating;
    public boolean startFlag;

    public TimeRecord(long time, int slot, int offset, float weight, int day, byte code,
                      boolean enabled, int level, int stepCount, int repeatPosition) {
        this.date = new Date(time);
        this.day = day;
        this.stepCount = stepCount;
        this.slot = slot;
        this.level = level;
        this.offsetMinutes = offset;
        this.weight = weight;
        this.code = code;
        this.enabled = enabled;
        // repeatPosition 1 marks the first entry of a repetition and 2 the last; any other value,
        // such as 0, sets neither flag.
        this.isFirst = repeatPosition == 1;
        this.isLast = repeatPosition == 2;
    }

    public TimeRecord(Date date, int day) {
        // The date is cloned so later changes to the caller's Date do not move this record.
        this.date = (Date) date.clone();
        this.day = day;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof TimeRecord) {
            TimeRecord test = (TimeRecord) obj;
            // Equality ignores date, label, count, interval and the position flags. The weight
            // check uses float ==, so a NaN weight never matches.
            if (test.slot == slot && test.offsetMinutes == offsetMinutes && test.weight == weight && test.day == day &&
                    test.level == level && test.stepCount == stepCount && test.enabled == enabled && test.code == code) {
                return (true);
            }
        }

        return (false);
    }

}
