/*
 * One timestamped sample of level, count, rate, load, temperature and power, with a text form
 * joined by underscores and a field-by-field equality check.
 */
package ccc71.at.data;

import java.util.Date;

public final class SystemSample {
    public long timestamp = 0;
    public int level = 0;
    public int count = 0;
    public float rate = 0;
    public float load = 0;
    public float temperature = 0;
    public float power = 0;

    public SystemSample() {
        super();
        // Milliseconds since the epoch at construction.
        timestamp = new Date().getTime();
    }

    @Override
    public final String toString() {
        // The field order here is timestamp, level, load, rate, power, count, temperature, not
        // declaration order.
        return timestamp + "_" + level + "_" + load + "_" + rate + "_" + power + "_" + count + "_" + temperature;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == null)
            return false;
        // An argument of another type throws ClassCastException here instead of returning false.
        SystemSample newEntry = (SystemSample) o;
        if (level != newEntry.level)
            return false;
        if (count != newEntry.count)
            return false;
        if (timestamp != newEntry.timestamp)
            return false;
        if (load != newEntry.load)
            return false;
        if (power != newEntry.power)
            return false;
        if (rate != newEntry.rate)
            return false;
        if (temperature != newEntry.temperature)
            return false;
        return true;
    }
}
