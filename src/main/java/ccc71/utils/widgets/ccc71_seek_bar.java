package ccc71.utils.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;

/**
 * Seek bar built in code by the value widgets (seek value bar and the CPU frequency, voltage and
 * temperature controls).
 */
public class ccc71_seek_bar extends AppCompatSeekBar {
    public ccc71_seek_bar(Context context) {
        super(context);
    }
}
