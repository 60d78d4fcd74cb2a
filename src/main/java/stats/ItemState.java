/*
 * Holds one scheduled item's settings, times and source sample in public fields, compared field by
 * field in equals.
 */
package stats;

import java.util.Date;

import ccc71.at.data.SystemSample;

public final class ItemState {
    public int id;
    public String name;
    public int startHour;
    public int startMinute;
    public int endHour;
    public int endMinute;
    public int repeatDays;
    public int priority;
    public int level;
    public int status;
    public int flags;
    public SystemSample source;
    public Date startDate;
    public Date endDate;
    public int group;
    public int mode;
    public int target;
    public int offset;
    public final int version = 1;
    public Date lastUpdate = null;
    /**
     * Default colour as a packed ARGB int with full alpha.
     */
    public int color = 0xff888888;

    @Override
    public final boolean equals(Object obj) {
        // Any argument that is not an ItemState makes the cast below throw ClassCastException
        // rather than return false.
        if (obj == null)
            return (false);
        ItemState s = (ItemState) obj;
        // name must be non-null on this object or the comparison throws. The dates and lastUpdate
        // are compared by reference, so distinct Date objects holding the same time count as
        // different. version is not compared.
        if (id != s.id)
            return (false);
        else if (name.equals(s.name) == false)
            return (false);
        else if (startHour != s.startHour)
            return (false);
        else if (startMinute != s.startMinute)
            return (false);
        else if (endMinute != s.endMinute)
            return (false);
        else if (priority != s.priority)
            return (false);
        else if (endHour != s.endHour)
            return (false);
        else if (level != s.level)
            return (false);
        else if (repeatDays != s.repeatDays)
            return (false);
        else if (status != s.status)
            return (false);
        else if (flags != s.flags)
            return (false);
        else if (startDate != s.startDate || endDate != s.endDate)
            return (false);
        else if (lastUpdate != s.lastUpdate)
            return (false);
        else if (color != s.color)
            return (false);
        else if (mode != s.mode)
            return (false);
        else if (offset != s.offset)
            return (false);
        else if (group != s.group)
            return (false);
        else if (target != s.target)
            return (false);
        else if (source == null || s.source == null) {
            return (source == null && s.source == null); // equal only when both are null
        }
        // Both sources are non-null here, so equality is left to SystemSample.equals.
        return (source.equals(s.source));
    }

}
