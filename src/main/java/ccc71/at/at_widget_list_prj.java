package ccc71.at;

import ccc71.pmw2.R;
import ccc71.tuner.BufferFreeWidget;
import ccc71.tuner.BufferUsedWidget;
import ccc71.tuner.CacheFreeWidget;
import ccc71.tuner.CacheWidget;
import ccc71.tuner.CpuLoadWidget;
import ccc71.tuner.DataUsageWidget;
import ccc71.tuner.FixedValueWidget;
import ccc71.tuner.FrequencyWidget;
import ccc71.tuner.GovernorWidget;
import ccc71.tuner.MemoryFreeWidget;
import ccc71.tuner.MemoryUsedWidget;
import ccc71.tuner.SwapFreeWidget;
import ccc71.tuner.SwapUsedWidget;
import ccc71.tuner.SystemDiskFreeWidget;
import ccc71.tuner.SystemDiskUsedWidget;
import ccc71.tuner.VersionWidget;
import ccc71.tuner.WidgetCatalog;

public class at_widget_list_prj implements WidgetCatalog {
    /**
     * Lists the two categories used by the widgets below, each with its label string and icon.
     */
    WidgetCatalog.CategoryInfo[] categories = new WidgetCatalog.CategoryInfo[]{
            new WidgetCatalog.CategoryInfo(WidgetCatalog.Category.CPU, R.string.text_cpu, R.drawable.shortcut_cpu),
            new WidgetCatalog.CategoryInfo(WidgetCatalog.Category.SYSTEM, R.string.text_system, R.drawable.shortcut_mem),
    };

    @Override
    public final WidgetInfo[] getWidgets() {
        // Returns the field itself, not a copy, so a change a caller makes to an element is seen
        // by every later caller.
        return widgets;
    }

    @Override
    public final CategoryInfo[] getCategories() {
        // Same as getWidgets: the live array is returned.
        return categories;
    }

    /**
     * Grouped by category, CPU first. The first number of each entry is not the array position and
     * not in order (0, 5, 26, 6, 42, ...), so look widgets up by that number, never by index.
     */
    public WidgetCatalog.WidgetInfo[] widgets = new WidgetCatalog.WidgetInfo[]{
            new WidgetCatalog.WidgetInfo(0, WidgetCatalog.Category.CPU, R.string.widget_load, FrequencyWidget.class),
            new WidgetCatalog.WidgetInfo(5, WidgetCatalog.Category.CPU, R.string.widget_freq, FixedValueWidget.class),
            new WidgetCatalog.WidgetInfo(26, WidgetCatalog.Category.CPU, R.string.widget_cores, CpuLoadWidget.class),
            new WidgetCatalog.WidgetInfo(6, WidgetCatalog.Category.CPU, R.string.widget_gov, GovernorWidget.class),
            new WidgetCatalog.WidgetInfo(42, WidgetCatalog.Category.SYSTEM, R.string.widget_sleep, DataUsageWidget.class),
            new WidgetCatalog.WidgetInfo(2, WidgetCatalog.Category.SYSTEM, R.string.widget_pc, VersionWidget.class),
            new WidgetCatalog.WidgetInfo(1, WidgetCatalog.Category.SYSTEM, R.string.widget_free_mem, SwapUsedWidget.class),
            new WidgetCatalog.WidgetInfo(3, WidgetCatalog.Category.SYSTEM, R.string.widget_free_int, CacheWidget.class),
            new WidgetCatalog.WidgetInfo(4, WidgetCatalog.Category.SYSTEM, R.string.widget_free_sd, BufferUsedWidget.class),
            new WidgetCatalog.WidgetInfo(11, WidgetCatalog.Category.SYSTEM, R.string.widget_free_extsd, MemoryUsedWidget.class),
            new WidgetCatalog.WidgetInfo(39, WidgetCatalog.Category.SYSTEM, R.string.widget_free_sys, SystemDiskUsedWidget.class),
            new WidgetCatalog.WidgetInfo(8, WidgetCatalog.Category.SYSTEM, R.string.widget_used_mem, SwapFreeWidget.class),
            new WidgetCatalog.WidgetInfo(9, WidgetCatalog.Category.SYSTEM, R.string.widget_used_int, CacheFreeWidget.class),
            new WidgetCatalog.WidgetInfo(10, WidgetCatalog.Category.SYSTEM, R.string.widget_used_sd, BufferFreeWidget.class),
            new WidgetCatalog.WidgetInfo(12, WidgetCatalog.Category.SYSTEM, R.string.widget_used_extsd, MemoryFreeWidget.class),
            new WidgetCatalog.WidgetInfo(40, WidgetCatalog.Category.SYSTEM, R.string.widget_used_sys, SystemDiskFreeWidget.class),
    };
}
