/*
 * Measures free space on /system through a FileSystemStats owned by this entry, refreshing it with
 * update("/system") before each text or bar read. Percent mode shows 100 minus the used percent;
 * size mode shows total minus used.
 */
package ccc71.widget;

import android.content.Context;

import tuner.at.data.FileSystemStats;
import app.support.Formatter;

public class SystemFreeData extends WidgetData {
    FileSystemStats fileSystem;

    public SystemFreeData(Context context, WidgetState stats, WidgetEntry settings) {
        super(context, stats, settings);
        fileSystem = new FileSystemStats(context);
    }

    @Override
    public final String getText() {
        fileSystem.update("/system");
        return settings.showPercent?
                Formatter.formatPlainPercent(100-fileSystem.getUsedPercent()):
                Formatter.formatSize((int) (fileSystem.total-fileSystem.used));
    }

    @Override
    public final int getMaxValue() {
        fileSystem.update("/system");
        return 100-fileSystem.getUsedPercent();
    }

    @Override
    public final boolean isDynamic() {
        return true;
    }

    @Override
    public final String formatValue(int currentValue) {
        // No update happens here, so the size uses the total left by the most recent getText or
        // getMaxValue call.
        return Formatter.formatSize((int) (fileSystem.total * currentValue / 100L));
    }
}
