/*
 * Lists the widget types this app offers, grouped into CPU and SYSTEM categories, through the
 * WidgetRegistry interface. getCategories and getWidgets return the stored arrays themselves, so a
 * caller that writes into them changes what every later caller sees. Each WidgetInfo pairs a
 * numeric id, a category, a label string and a data class.
 */
package ccc71.at;

import ccc71.pmw2.R;
import ccc71.widget.CpuGovernorData;
import ccc71.widget.CpuLoadData;
import ccc71.widget.CustomTextData;
import ccc71.widget.DataUsageData;
import ccc71.widget.DiskFreeData;
import ccc71.widget.DiskUsedData;
import ccc71.widget.MemoryBufferData;
import ccc71.widget.MemoryBufferFreeData;
import ccc71.widget.MemoryFreeData;
import ccc71.widget.MemoryUsedData;
import ccc71.widget.ProcessCountData;
import ccc71.widget.SummaryData;
import ccc71.widget.SwapFreeData;
import ccc71.widget.SwapUsedData;
import ccc71.widget.SystemFreeData;
import ccc71.widget.SystemUsedData;
import ccc71.widget.WidgetRegistry;

public class at_widget_list_prj implements WidgetRegistry {
    /**
     * Each category pairs a category constant with a title string and an icon; every widget below
     * uses one of these two.
     */
    WidgetRegistry.CategoryInfo[] categories = new WidgetRegistry.CategoryInfo[]{
            new WidgetRegistry.CategoryInfo(WidgetRegistry.Category.CPU, R.string.text_cpu, R.drawable.shortcut_cpu),
            new WidgetRegistry.CategoryInfo(WidgetRegistry.Category.SYSTEM, R.string.text_system, R.drawable.shortcut_mem),
    };

    /**
     * Field order does not matter here: both arrays are filled by their initializers while the
     * object is constructed, before any method can run.
     */
    @Override
    public final WidgetInfo[] getWidgets() {
        return widgets;
    }

    @Override
    public final CategoryInfo[] getCategories() {
        return categories;
    }

    /**
     * Four CPU entries, then twelve SYSTEM entries. Ids cover 0 to 12 except 7, plus 26, 39, 40
     * and 42, with no repeats, and each data class appears once.
     */
    public WidgetRegistry.WidgetInfo[] widgets = new WidgetRegistry.WidgetInfo[]{
            new WidgetRegistry.WidgetInfo(0, WidgetRegistry.Category.CPU, R.string.widget_load, ProcessCountData.class),
            new WidgetRegistry.WidgetInfo(5, WidgetRegistry.Category.CPU, R.string.widget_freq, SummaryData.class),
            new WidgetRegistry.WidgetInfo(26, WidgetRegistry.Category.CPU, R.string.widget_cores, CpuLoadData.class),
            new WidgetRegistry.WidgetInfo(6, WidgetRegistry.Category.CPU, R.string.widget_gov, CpuGovernorData.class),
            new WidgetRegistry.WidgetInfo(42, WidgetRegistry.Category.SYSTEM, R.string.widget_sleep, DataUsageData.class),
            new WidgetRegistry.WidgetInfo(2, WidgetRegistry.Category.SYSTEM, R.string.widget_pc, CustomTextData.class),
            new WidgetRegistry.WidgetInfo(1, WidgetRegistry.Category.SYSTEM, R.string.widget_free_mem, SwapUsedData.class),
            new WidgetRegistry.WidgetInfo(3, WidgetRegistry.Category.SYSTEM, R.string.widget_free_int, DiskUsedData.class),
            new WidgetRegistry.WidgetInfo(4, WidgetRegistry.Category.SYSTEM, R.string.widget_free_sd, MemoryBufferData.class),
            new WidgetRegistry.WidgetInfo(11, WidgetRegistry.Category.SYSTEM, R.string.widget_free_extsd, MemoryUsedData.class),
            new WidgetRegistry.WidgetInfo(39, WidgetRegistry.Category.SYSTEM, R.string.widget_free_sys, SystemUsedData.class),
            new WidgetRegistry.WidgetInfo(8, WidgetRegistry.Category.SYSTEM, R.string.widget_used_mem, SwapFreeData.class),
            new WidgetRegistry.WidgetInfo(9, WidgetRegistry.Category.SYSTEM, R.string.widget_used_int, DiskFreeData.class),
            new WidgetRegistry.WidgetInfo(10, WidgetRegistry.Category.SYSTEM, R.string.widget_used_sd, MemoryBufferFreeData.class),
            new WidgetRegistry.WidgetInfo(12, WidgetRegistry.Category.SYSTEM, R.string.widget_used_extsd, MemoryFreeData.class),
            new WidgetRegistry.WidgetInfo(40, WidgetRegistry.Category.SYSTEM, R.string.widget_used_sys, SystemFreeData.class),
    };
}
