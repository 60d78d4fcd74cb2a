/*
 * Shows a horizontal gallery with one preview per widget id from at_widget_data_1x1.getWidgetIds,
 * and reports when the user selects a different widget. The constructor inflates the previews on a
 * background task into the shared previews list, locking that list. onPostExecute then attaches
 * the adapter and selects currentWidget. The adapter's getView hands out those pre-inflated
 * previews by position, inflating new ones when a slot is empty. clearPreviews detaches the
 * adapter, sets previewsCleared, which stops the background loop and onPostExecute, and releases
 * every stored preview.
 */
package ccc71.at.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

import ccc71.at.data.TunerData;
import ccc71.at.widgets.at_widget_data_1x1;
import ccc71.pmw2.R;
import ccc71.tuner.WidgetInfo;
import ccc71.utils.android.BackgroundTask;

import java.util.ArrayList;

@SuppressLint("InlinedApi")
public class at_widget_gallery extends Gallery implements AdapterView.OnItemSelectedListener {
    public at_widget_gallery(Context context, AttributeSet iAttr, int iInt) {
        super(context, iAttr, iInt);

        this.context = context;
        previews.clear();

        // The layout editor has no widget data, so an empty id list skips the background task and
        // leaves the gallery empty.
        if (this.isInEditMode()) {
            widgetIds = new ArrayList<>();
            return;
        }
        widgetIds =  at_widget_data_1x1.getWidgetIds(context);
        // The count is fixed here, so the loop inflates exactly one preview per id known at
        // construction time.
        final int count = widgetIds.size();

        // inflate one preview per widget in the background, then attach the adapter
        new BackgroundTask() {
            @Override
            public final Object doInBackground(Object[] params) {
                LayoutInflater inflater = LayoutInflater.from(context);

                for (int i = 0; i < count; i++) {
                    at_widget_preview widgetPreview = (at_widget_preview) inflater.inflate(R.layout.at_widget_preview, at_widget_gallery.this, false);
                    float density = getContext().getResources().getDisplayMetrics().density;
                    // The height is 100 density-independent pixels converted to pixels. For
                    // example, a density of 2.0 gives 200 px.
                    int height = (int)(100 * density);
                    Gallery.LayoutParams layoutParams = new Gallery.LayoutParams(LayoutParams.MATCH_PARENT, height);
                    widgetPreview.setLayoutParams(layoutParams);
                    // previewsCleared is checked under the same lock that clearPreviews uses. A
                    // preview inflated after clearing is therefore released instead of stored, and
                    // the loop stops.
                    synchronized (previews) {
                        if (previewsCleared) {
                            widgetPreview.release();
                            break;
                        }
                        previews.add(widgetPreview);
                    }
                }

                return null;
            }

            @Override
            public final void onPostExecute(Object result) {
                // If clearPreviews ran before the task finished, the null adapter it set is kept
                // and no selection is made.
                if (previewsCleared)
                    return;
                // The adapter is attached only after previews is filled, so getView can reuse
                // those views by position.
                setAdapter(adapter);
                setCurrentWidget(currentWidget);
            }
        }.executePool(new Void[0]);
    }
    
    public at_widget_gallery(Context context) {
        this(context, null, 0);
    }

    public at_widget_gallery(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private WidgetChangeListener listener;
    /**
     * Holds the widget id, not the gallery position. It stays 0 until setWidgetId,
     * setCurrentWidget or a selection sets it.
     */
    private int currentWidget;
    private final ArrayList<at_widget_preview> previews = new ArrayList<>();
    /**
     * Once set by clearPreviews, no shown code resets it, so the gallery stays cleared.
     */
    private boolean previewsCleared;
    private Context context;
    private final ArrayList<Integer> widgetIds;

    public interface WidgetChangeListener {
        void onWidgetChanged(int widgetId);
    }

    public void setOnWidgetChangeListener(WidgetChangeListener listener) {
        this.listener = listener;
    }

    /**
     * The adapter is removed first so the gallery stops requesting views that are about to be
     * released.
     */
    public final void clearPreviews() {
        setAdapter(null);
        synchronized (previews) {
            previewsCleared = true;
            int size = previews.size();
            for (int i=0; i<size; i++)
                previews.get(i).release();
            previews.clear();
        }
    }

    private SpinnerAdapter adapter;

    {
        // Each item and item id is its position. getSelectedItemId therefore equals the selected
        // position, which getCurrentWidget and getCurrentWidgetData use as an index into widgetIds
        // and previews.
        adapter = new SpinnerAdapter() {
            // Passed into each newly bound preview and then replaced by that preview's tunerData,
            // so one instance is carried from view to view.
            TunerData tunerData;

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
            }

            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
            }

            @Override
            public boolean isEmpty() {
                return false;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public int getViewTypeCount() {
                return 1;
            }

            @Override
            public int getItemViewType(int position) {
                return -1;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public int getCount() {
                return widgetIds.size();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                at_widget_preview preview;
                // A recycled convertView is returned without calling setWidgetId again; the guard
                // at the end also requires convertView == null.
                if (convertView != null)
                    preview = (at_widget_preview) convertView;
                else {
                    synchronized (previews) {
                        try {
                            //try to reuse previous view
                            if (previews.size() > position)
                                preview = previews.get(position);
                            else preview = null;
                            if (preview == null) {
                                Log.d("android_tuner", "widget gallery " + this + " creating view for widget n°" + position);
                                LayoutInflater inflater = LayoutInflater.from(context);
                                preview = (at_widget_preview) inflater.inflate(R.layout.at_widget_preview, parent, false);
                                // Only a slot that already exists can hold the new view. Views
                                // created outside previews are never reached by clearPreviews'
                                // release loop.
                                if (previews.size() > position)
                                    previews.set(position, preview);
                                else Log.w("android_tuner", "Can't register widget preview, will leak!");
                            }
                        } catch (Exception e) {
                            Log.e("android_tuner", "Failed to get widget preview, creating fake one (leak)!", e);
                            LayoutInflater inflater = LayoutInflater.from(context);
                            preview = (at_widget_preview) inflater.inflate(R.layout.at_widget_preview, parent, false);
                        }
                    }
                }
                // The bounds check keeps widgetIds.get from throwing for a position outside the
                // list.
                if (position >= 0 && position < widgetIds.size()) {
                    if (convertView == null) {
                        preview.setWidgetId(widgetIds.get(position), tunerData);
                        tunerData = preview.tunerData;
                    }
                }

                return preview;
            }

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                return null;
            }
        };
    };

    public void setWidgetId(int id) {
        if (currentWidget != id) {
            currentWidget = id;
            // currentWidget is updated before selecting. If onItemSelected runs for this
            // selection, its comparison finds no change, so the listener is not called.
            this.setOnItemSelectedListener(null);
            setCurrentWidget(currentWidget);
            this.setOnItemSelectedListener(this);
        }
    }

    public final void applyWidgetData(WidgetInfo iWidgetInfo) {
        // The adapter only returns at_widget_preview views, so this cast holds whenever a view is
        // selected.
        at_widget_preview preview = (at_widget_preview) getSelectedView();
        if (preview!= null)
            preview.setWidgetData(iWidgetInfo);
    }

    public void setCurrentWidget(int widgetId) {
    	// -1 means no widget: the method returns early and currentWidget keeps its old value.
    	if (widgetId != -1) 
    		currentWidget = widgetId;
    	else
    		return; //no widget
        
        int size = widgetIds.size();
        if (size == 0)
            return;
        
        //Go through widget list, select if found
        for(int i=0; i<size; i++) {
            if (widgetIds.get(i) == currentWidget) {
                if (getSelectedItemPosition() != i)
                    setSelection(i, true);
                return;
            }
        }
    }

    public WidgetInfo getCurrentWidgetData() {
        try {
            // Any failure, such as an out-of-range index, is caught and gives null.
            return previews.get((int) getSelectedItemId()).widgetData;
        } catch (Exception e) {}
        return null;
    }

    public int getCurrentWidget() {
        try {
            // On failure this returns 0, which callers cannot tell apart from a real id of 0.
            return widgetIds.get((int) getSelectedItemId());
        } catch (Exception e) {}
        return 0;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The listener fires only when the id actually changes, so reselecting the same widget is
        // silent.
        if (currentWidget != getCurrentWidget()) {
            currentWidget = getCurrentWidget();
            if (listener != null)
                listener.onWidgetChanged(getCurrentWidget());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
