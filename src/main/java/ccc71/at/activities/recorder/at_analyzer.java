package ccc71.at.activities.recorder;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import ccc71.at.prefs.AppPrefs;
import ccc71.at.schedulers.at_recorder;
import ccc71.pmw2.R;
import ccc71.utils.android.BackgroundTask;
import ccc71.utils.widgets.ccc71_multi_graph_view;
import ccc71.utils.widgets.ccc71_state_graph_view;

/**
 * The recording analyzer (shortcut id 3): opens a recording written by at_recorder (the file in the
 * intent's data, else the newest one in the recording folder) and shows its process series in a
 * ccc71_multi_graph_view and the states its monitors recorded (screen, Wi-Fi, Bluetooth ...) in a
 * ccc71_state_graph_view, the whole recording across the width.
 */
public class at_analyzer extends Activity {

    private TextView titleView;
    private ccc71_multi_graph_view processGraph;
    private ccc71_state_graph_view stateGraph;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.text_cpu_analyzer);

        ScrollView scroll = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        titleView = new TextView(this);
        titleView.setText(R.string.text_loading);
        layout.addView(titleView);

        int graphHeight = (int) (200 * getResources().getDisplayMetrics().density);
        processGraph = new ccc71_multi_graph_view(this);
        layout.addView(processGraph, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, graphHeight));
        stateGraph = new ccc71_state_graph_view(this);
        layout.addView(stateGraph, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scroll);

        final String path = findRecording();
        new BackgroundTask<Void, Void, Void>() {
            at_recorder recorder;
            at_recorder.Recording info;

            @Override
            protected Void doInBackground(Void... params) {
                if (path == null)
                    return null;
                info = at_recorder.loadRecordingInfo(path);
                if (info != null) {
                    recorder = new at_recorder();
                    recorder.loadRecording(getApplicationContext(), path);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (isFinishing())
                    return;
                if (recorder == null || info == null) {
                    titleView.setText(R.string.text_record_empty);
                    return;
                }
                titleView.setText(info.title + (info.comment != null ? info.comment : ""));
                // Both views take the seconds per sample and the seconds shown across the width.
                int span = Math.max(recorder.totalRecording, recorder.refreshRate);
                processGraph.setData(recorder.processes, true, recorder.refreshRate, span, info.title, info.start);
                stateGraph.setStateData(recorder.devices, recorder.refreshRate, span);
                stateGraph.updateBaseScale();
            }
        }.execute2();
    }

    /**
     * The file given in the intent, else the newest ".txt" recording in the recording folder; null
     * when there is none.
     */
    private String findRecording() {
        Uri data = getIntent().getData();
        if (data != null && data.getPath() != null)
            return data.getPath();
        File[] files = new File(AppPrefs.getRecordingPath(this)).listFiles();
        File newest = null;
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().endsWith(".txt") && (newest == null || f.lastModified() > newest.lastModified()))
                    newest = f;
            }
        }
        return newest != null ? newest.getAbsolutePath() : null;
    }
}
