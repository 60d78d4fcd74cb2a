package ccc71.widget;

/**
 * The list of widget data types a project offers (at_widget_list_prj): each type's id, category,
 * name and data class, and the categories with their name and icon. Names are filled from their
 * string resources by the picker.
 */
public interface WidgetRegistry {

    final class Category {
        public static final int CPU = 0;
        public static final int SYSTEM = 1;
    }

    final class CategoryInfo {
        public final int id;
        public final int nameRes;
        public final int iconRes;
        public String name;

        public CategoryInfo(int id, int nameRes, int iconRes) {
            this.id = id;
            this.nameRes = nameRes;
            this.iconRes = iconRes;
        }
    }

    final class WidgetInfo {
        public final int id;
        public final int categoryId;
        public final int nameRes;
        public final Class<?> widgetClass;
        public String name;

        public WidgetInfo(int id, int categoryId, int nameRes, Class<?> widgetClass) {
            this.id = id;
            this.categoryId = categoryId;
            this.nameRes = nameRes;
            this.widgetClass = widgetClass;
        }
    }

    WidgetInfo[] getWidgets();

    CategoryInfo[] getCategories();
}
