/*
 * Lets the user pick a widget from a catalog grouped into categories, or one of up to three extra
 * choices, and reports the pick as an int through SelectionListener. onCreate shows a loading
 * layout while a background task loads the catalog and resolves names, then opens either the
 * widget list of the category holding the preselected widget or the category list. Category rows
 * open that category's widgets, the category header returns to the category list, and a widget row
 * or bar button reports and dismisses. Option fields and the with-methods must be set before
 * onCreate, since loading and view building read them.
 */
package ccc71.colorpicker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ccc71.at.at_application;
import ccc71.at.at_widget_list_prj;
import ccc71.cpu.CpuTuner;
import ccc71.dialog.ThemedDialog;
import ccc71.pmw2.R;
import ccc71.tuner.WidgetCatalog;
import ccc71.tuner.WidgetData;
import ccc71.utils.android.BackgroundTask;
import ccc71.utils.widgets.ccc71_gradient_view;
import ccc71.utils.widgets.ccc71_text_view;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;

public final class WidgetPickerDialog extends ThemedDialog implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Receives a widget id (one higher when showIcon or availableOnly is set), 0 for the icon
     * button, -2 for remove, and 0 or -1 for confirm.
     */
    public interface SelectionListener {
        void select(int id);
    }

    private WidgetCatalog.WidgetInfo[] widgets;
    private WidgetCatalog.CategoryInfo[] categories;

    private boolean darkTheme;
    /**
     * Holds a widget id rather than a category id: the widget whose id matches is preselected and
     * bolded, while -1 and -2 highlight bar buttons instead.
     */
    public int selectedCategory;
    private float textSize;
    private int iconSize;
    public boolean showIcon;
    public boolean showRemove;
    public boolean showConfirm;
    private boolean availableOnly;
    public boolean strictFilter;
    public int confirmLabel;
    /**
     * Set when the device has no temperature sensor; showWidgets then hides widget 8 or widget 7.
     */
    private boolean filterPlatform;
    private String title;
    private int padding;
    public SelectionListener listener;

    public WidgetPickerDialog(Activity a, String title, int category) {
        super(a);
        this.title = title;
        selectedCategory = category;
        darkTheme = at_application.isDarkTheme();
        filterPlatform = !CpuTuner.hasTemperatureSensor(a);
        // Five density-independent pixels in pixels, e.g. 10 at density 2.0; used as text padding
        // in rows and the header.
        padding = (int) (a.getResources().getDisplayMetrics().density * 5);
    }

    /**
     * The label resource id doubles as the confirm button's view id, which is what onClick
     * compares against.
     */
    public WidgetPickerDialog withConfirm() {
        showConfirm = true;
        confirmLabel = R.string.nothing;
        return this;
    }

    /**
     * Call at most once and before the dialog is created, since each call lowers selectedCategory
     * again; e.g. a caller holding 6 preselects widget 5.
     */
    public WidgetPickerDialog withAvailableOnly() {
        availableOnly = true;
        --selectedCategory; // selections are reported one higher in this mode
        return this;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        textSize = at_application.getTextSize();
        iconSize = (int) (getContext().getResources().getDisplayMetrics().density * 32);
        setContentView(R.layout.at_loading);
        setTitle(title);
        final Context context = getContext();
        // widgets and categories are written on the background thread and read by onPostExecute
        // and by later clicks.
        new BackgroundTask() {
            private WidgetCatalog.CategoryInfo pendingCategory = null;

            @Override
            public final Object doInBackground(Object[] params) {
                WidgetCatalog catalog = new at_widget_list_prj();
                widgets = catalog.getWidgets();
                categories = catalog.getCategories();
                // Stays 0 when no widget matches selectedCategory, so 0 means no preselection and
                // the category list is shown.
                int category = 0;
                for (WidgetCatalog.WidgetInfo w : widgets) {
                    w.name = context.getString(w.nameRes);
                    if (w.id == selectedCategory)
                        category = w.categoryId;
                }

                for (WidgetCatalog.CategoryInfo c : categories) {
                    c.name = context.getString(c.nameRes);
                    if (category != 0) {
                        if (c.id == category) {
                            pendingCategory = c;
                        }
                    }
                }

                Log.v("android_tuner", "Got " + widgets.length + " widgets in " + categories.length + " categories!");
                return null;
            }

            @Override
            public final void onPostExecute(Object result) {
                // A cancelled load leaves the dialog as it is; an empty catalog closes it since
                // there is nothing to pick.
                if (future.isCancelled())
                    return;
                if (widgets == null || widgets.length == 0) {
                    dismiss();
                    return;
                }
                if (pendingCategory != null)
                    showWidgets(pendingCategory, selectedCategory);
                else
                    showCategories();
            }
        } .executeSerial(new Void[0]);
    }

    private void showCategories() {
        final Context context = getContext();

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        // A 2-pixel gradient line separates the title from the list.
        ll.addView(new ccc71_gradient_view(context), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));

        ListView wl = new ListView(context);
        ll.addView(wl);

        ll.addView(createButtonBar());
        setContentView(ll);

        wl.setAdapter(new CategoryAdapter(WidgetPickerDialog.this, categories));

        wl.setOnItemClickListener(this);
    }

    /**
     * Builds a horizontal row with the icon as child 0 and the name as child 1; CategoryAdapter
     * relies on that order when rebinding recycled rows. Margins are raw pixels, while the text
     * padding is density-based.
     */
    private LinearLayout createCategoryView(WidgetCatalog.CategoryInfo category) {
        final Context context = getContext();

        LinearLayout ll = new LinearLayout(context);
        ImageView iv = new ImageView(context);
        ccc71_text_view tv = new ccc71_text_view(context);
        ll.addView(iv, new LinearLayout.LayoutParams(iconSize, iconSize));
        ((LinearLayout.LayoutParams) iv.getLayoutParams()).setMargins(5, 5, 5, 5);
        ll.addView(tv);
        tv.setTextSize(textSize);
        ((LinearLayout.LayoutParams) tv.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
        ((LinearLayout.LayoutParams) tv.getLayoutParams()).setMargins(10, 5, 5, 5);
        tv.setPadding(padding, padding, padding, padding);
        iv.setImageResource(category.iconRes);
        tv.setText(category.nameRes);
        return ll;
    }

    private void showWidgets(WidgetCatalog.CategoryInfo category, int selected) {
        final Context context = getContext();

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.addView(new ccc71_gradient_view(context), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));

        // The header reuses the category row with a collapse arrow inserted at index 0 (the light
        // image on the dark theme); a header click reaches onClick, whose last branch returns to
        // the category list.
        LinearLayout iv = createCategoryView(category);
        ll.addView(iv);

        ImageView iv1 = new ImageView(context);
        if (darkTheme)
            iv1.setImageResource(R.drawable.navigation_collapse_light);
        else
            iv1.setImageResource(R.drawable.navigation_collapse);
        iv.addView(iv1, 0);
        ((LinearLayout.LayoutParams) iv1.getLayoutParams()).gravity = Gravity.CENTER;

        iv.setOnClickListener(this);

        ll.addView(new ccc71_gradient_view(context), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        ListView wv = new ListView(context);

        ll.addView(wv);

        ll.addView(createButtonBar());

        setContentView(ll);

        int cat = category.id;

        ArrayList<WidgetCatalog.WidgetInfo> wlist = new ArrayList<>();
        for (WidgetCatalog.WidgetInfo widget : widgets) {
            // with the platform filter on, widget 8 is hidden when the icon option shows, widget 7 otherwise
            if (widget.categoryId == cat && (!filterPlatform ||
                                             ((!showIcon || widget.id != 8) &&
                                              (showIcon || widget.id != 7)))) {
                // Only these two filters need an instance: the first entry of getConstructors() is
                // called with (context, null, null), then hasBar() must hold for availableOnly and
                // isVisible() for strictFilter. A class without public constructors skips both
                // checks and is listed.
                if (availableOnly || strictFilter) {
                    Constructor<?>[] consts = widget.widgetClass.getConstructors();
                    if (consts.length != 0) {
                        try {
                            WidgetData wd = (WidgetData) consts[0].newInstance(context, null, null);
                            if (availableOnly) {
                                if (!wd.hasBar())
                                    continue;
                            }
                            if (strictFilter) {
                                if (!wd.isVisible())
                                    continue;
                            }
                        } catch (Exception e) {
                            // widgets that cannot be instantiated are still listed
                        }
                    }
                }
                wlist.add(widget);
            }
        }

        // The adapter bolds the row whose id equals selected, which is selectedCategory after any
        // withAvailableOnly adjustment.
        wv.setAdapter(new WidgetAdapter(this,
                                        wlist.toArray(new WidgetCatalog.WidgetInfo[wlist.size()]),
                                        selected, textSize));
        wv.setOnItemClickListener(this);
    }

    /**
     * Each button gets weight 1, so they share the width equally, e.g. two buttons take half each.
     * When any button is present the bar sits under a 1-pixel gradient line; otherwise the empty
     * layout is returned.
     */
    private LinearLayout createButtonBar() {
        final Context context = getContext();
        LinearLayout lb = new LinearLayout(context);
        if (showIcon) {

            Button b = new AppCompatButton(context);
            b.setText(R.string.display_icon);
            b.setId(R.id.app_icon);
            b.setOnClickListener(this);
            // The icon and confirm buttons are highlighted when selectedCategory is -1, the remove
            // button when it is -2.
            if (selectedCategory == -1)
                b.setTextColor(at_application.getHighlightColor());
            lb.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        if (showRemove) {

            Button b = new AppCompatButton(context);
            b.setText(R.string.remove);
            b.setId(R.id.remove);
            b.setOnClickListener(this);
            if (selectedCategory == -2)
                b.setTextColor(at_application.getHighlightColor());
            lb.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        if (showConfirm) {

            Button b = new AppCompatButton(context);
            b.setText(confirmLabel);
            b.setId(confirmLabel);
            b.setOnClickListener(this);
            if (selectedCategory == -1)
                b.setTextColor(at_application.getHighlightColor());
            lb.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        if (showIcon || showRemove || showConfirm) {
            LinearLayout lw = new LinearLayout(context);
            lw.setOrientation(LinearLayout.VERTICAL);
            lw.addView(new ccc71_gradient_view(context), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            lw.addView(lb);
            return lw;
        }
        return lb;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position,
                                  long id) {
        // The row tag tells the two lists apart: a CategoryInfo opens that category's widgets, a
        // WidgetInfo reports and ends the dialog.
        if (view.getTag() instanceof WidgetCatalog.CategoryInfo) {
            WidgetCatalog.CategoryInfo category = (WidgetCatalog.CategoryInfo) view.getTag();
            showWidgets(category, selectedCategory);
        } else {
            WidgetCatalog.WidgetInfo info = (WidgetCatalog.WidgetInfo) view.getTag();
            // With showIcon or availableOnly the id is raised by one, keeping widget results apart
            // from the 0 sent for the icon or confirm choice, e.g. widget 4 is reported as 5. The
            // dialog closes even without a listener.
            if (listener != null)
                listener.select(showIcon || availableOnly ? info.id + 1 : info.id); //1-based
            dismiss();
        }
    }

    @Override
    public final void onClick(View view) {
        final int vid = view.getId();
        // Confirm reports 0 when availableOnly is set without showIcon, and -1 otherwise. The only
        // other view wired to this listener is the category header, which falls through to
        // showCategories.
        if (vid == confirmLabel) {
            if (listener != null)
                listener.select(!showIcon && availableOnly ? 0 : -1);
            dismiss();
        } else if (vid == R.id.app_icon) {
            if (listener != null)
                listener.select(0); //icon
            dismiss();
        } else if (vid == R.id.remove) {
            if (listener != null)
                listener.select(-2); //remove
            dismiss();
        } else
            showCategories();
    }

    static final class WidgetAdapter extends BaseAdapter {

        /**
         * Weak references keep the adapter from holding the dialog or its context alive; getView
         * returns the recycled view unchanged once either is gone or the item is null.
         */
        WeakReference<WidgetPickerDialog> dialogRef;
        WidgetCatalog.WidgetInfo[] items;
        WeakReference<Context> contextRef;
        float textSize;
        int selectedId;

        WidgetAdapter(WidgetPickerDialog d, WidgetCatalog.WidgetInfo[] items,
                      int selectedId, float ts) {
            contextRef = new WeakReference<>(d.getContext());
            dialogRef = new WeakReference<>(d);
            this.items = items;
            this.selectedId = selectedId;
            textSize = ts;
            Log.v("android_tuner", "Loaded " + items.length + " categories in adapter!");
        }

        @Override
        public final int getCount() {
            return items.length;
        }

        @Override
        public final Object getItem(int position) {
            return items[position];
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            Context context = contextRef.get();

            if (context == null)
                return convertView;
            WidgetPickerDialog pd = dialogRef.get();
            if (pd == null)
                return convertView;

            WidgetCatalog.WidgetInfo widget = items[position];
            if (widget == null)
                return convertView;

            View view;
            TextView tv;
            // A new row is a LinearLayout with a single text view at index 0, which the recycled
            // branch reads back.
            if (convertView == null) {
                view = new LinearLayout(context);
                LinearLayout ll = (LinearLayout) view;
                tv = new ccc71_text_view(context);
                ll.addView(tv);
                tv.setTextSize(textSize);
                ((LinearLayout.LayoutParams) tv.getLayoutParams()).gravity = Gravity.CENTER;
                ((LinearLayout.LayoutParams) tv.getLayoutParams()).setMargins(5, 5, 5, 5);
                tv.setPadding(pd.padding, pd.padding, pd.padding, pd.padding);
            } else {
                view = convertView;
                LinearLayout ll = (LinearLayout) view;
                tv = (TextView) ll.getChildAt(0);
            }
            tv.setText(widget.nameRes);
            view.setTag(widget);
            // The preselected widget is bold on a background with alpha 0x20 (about 12% opacity),
            // black on the dark theme and white otherwise. Both branches reset typeface and
            // background because rows are recycled.
            if (selectedId == widget.id) {
                tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                view.setBackgroundColor(pd.darkTheme ? 0x20000000 : 0x20FFFFFF);
            } else {
                tv.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                view.setBackgroundColor(Color.TRANSPARENT);
            }
            return view;
        }
    }

    /**
     * Uses the same weak-reference checks as WidgetAdapter. New rows come from createCategoryView,
     * recycled rows get child 0 rebound to the icon and child 1 to the name, and every row is
     * tagged with its CategoryInfo for onItemClick.
     */
    static final class CategoryAdapter extends BaseAdapter {

        WeakReference<WidgetPickerDialog> dialogRef;
        WeakReference<Context> contextRef;
        WidgetCatalog.CategoryInfo[] items;

        CategoryAdapter(WidgetPickerDialog d,
                        WidgetCatalog.CategoryInfo[] items) {
            contextRef = new WeakReference<>(d.getContext());
            dialogRef = new WeakReference<>(d);
            this.items = items;
            Log.v("android_tuner", "Loaded " + items.length + " categories in adapter!");
        }

        @Override
        public final int getCount() {
            return items.length;
        }

        @Override
        public final Object getItem(int position) {
            return items[position];
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            Context context = contextRef.get();

            if (context == null)
                return convertView;
            WidgetPickerDialog pd = dialogRef.get();
            if (pd == null)
                return convertView;

            WidgetCatalog.CategoryInfo category = items[position];
            if (category == null)
                return convertView;

            View view;
            ImageView iv;
            TextView tv;
            if (convertView == null) {
                view = pd.createCategoryView(category);
            } else {
                view = convertView;
                LinearLayout ll = (LinearLayout) view;
                iv = (ImageView) ll.getChildAt(0);
                tv = (TextView) ll.getChildAt(1);
                iv.setImageResource(category.iconRes);
                tv.setText(category.nameRes);
            }
            view.setTag(category);
            return view;
        }
    }
}
