/*
 * Measures used space on /system with a FileSystemStats owned by this entry. getText and
 * getMaxValue each call update before reading, so their values reflect the moment of the call.
 */
package ccc71.widget;

import android.content.Context;

import tuner.at.data.FileSystemStats;
import app.support.Formatter;

public class SystemUsedData extends WidgetData {
    FileSystemStats fileSystem;

    public SystemUsedData(Context context, WidgetState stats, WidgetEntry settings) {
        super(context, stats, settings);
        fileSystem = new FileSystemStats(context);
    }

    @Override
    public final String getText() {
        fileSystem.update("/system");
        return settings.showPercent ?
                Formatter.formatPlainPercent(fileSystem.getUsedPercent()) :
                Formatter.formatSize((int) fileSystem.used);
    }

    @Override
    public final int getMaxValue() {
        fileSystem.update("/system");
        return fileSystem.getUsedPercent();
    }

    @Override
    public final String formatValue(int currentValue) {
        // Uses the total from the last update: a total of 2000 and a value of 40 give 800.
        return Formatter.formatSize((int) (fileSystem.total * currentValue / 100L));
    }

}
