/*
 * Lets a finger trace a pattern over a 3x3 dot grid and hands the dot order to a listener. Down
 * and move events link any unlinked dot under the finger, adding its digit to pattern and marking
 * it in linked. Lifting the finger reports the pattern and clears both; a cancel only clears.
 * onDraw works from pattern, linked and the last touch point, so each change calls invalidate.
 */
package ccc71.utils.widgets.lock;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ccc71.at.at_application;

/**
 * Pattern lock pad: a 3x3 grid of dots. A finger drawn across the dots links them in order; when
 * it lifts, the pattern is reported as the dot numbers 1 to 9 in the order they were linked (for
 * example "1235"), and the pad is cleared for a new try.
 */
public class ccc71_lock_pattern extends View {

    /**
     * Called once per lift, only when at least one dot was linked; by then the pad has already
     * been cleared.
     */
    public interface OnPatternListener {
        void onPatternEntered(String pattern);
    }

    private OnPatternListener listener;
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final StringBuilder pattern = new StringBuilder();
    /**
     * Lets each dot be linked once per try; index 0 to 8 matches digit '1' to '9'.
     */
    private final boolean[] linked = new boolean[9];
    /**
     * -1 means no finger is down, and onDraw then draws no line to the finger.
     */
    private float touchX = -1, touchY = -1;

    public ccc71_lock_pattern(Context context) {
        this(context, null);
    }

    public ccc71_lock_pattern(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout editor has no running application, so a fixed accent is used there.
        int accent = isInEditMode() ? 0xff33b5e5 : at_application.getAccentColor();
        linePaint.setColor(accent);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
        dotPaint.setStyle(Paint.Style.FILL);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square pad: 240 dp unless the parent gives less.
        int preferred = (int) (240 * getResources().getDisplayMetrics().density);
        // resolveSize lets an exact or smaller parent size win over 240 dp, and taking the smaller
        // side keeps the pad square.
        int size = Math.min(resolveSize(preferred, widthMeasureSpec), resolveSize(preferred, heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    private float cellSize() {
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int dot) {
        // Centres the grid in the view: on a 300x240 view cells are 80, so dot 4 sits at x 30 +
        // 1.5*80 = 150.
        return (getWidth() - 3 * cellSize()) / 2 + (dot % 3 + 0.5f) * cellSize();
    }

    private float centerY(int dot) {
        return (getHeight() - 3 * cellSize()) / 2 + (dot / 3 + 0.5f) * cellSize();
    }

    /** The dot whose touch circle (a third of a cell wide on each side) holds the point, or -1. */
    private int dotAt(float x, float y) {
        // Centres are a cell apart and each reach is a third of a cell, so circles never overlap
        // and a point matches at most one dot.
        float reach = cellSize() / 3;
        for (int dot = 0; dot < 9; dot++) {
            float dx = x - centerX(dot), dy = y - centerY(dot);
            if (dx * dx + dy * dy <= reach * reach)
                return dot;
        }
        return -1;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                touchX = event.getX();
                touchY = event.getY();
                int dot = dotAt(touchX, touchY);
                // A dot already linked adds nothing when crossed again, and dots passed over
                // between two linked dots are not filled in.
                if (dot != -1 && !linked[dot]) {
                    linked[dot] = true;
                    pattern.append((char) ('1' + dot));
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                String entered = pattern.toString();
                reset();
                // A touch that linked no dot is dropped without calling the listener.
                if (entered.length() != 0 && listener != null)
                    listener.onPatternEntered(entered);
                return true;
            case MotionEvent.ACTION_CANCEL:
                reset();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void reset() {
        pattern.setLength(0);
        for (int i = 0; i < 9; i++)
            linked[i] = false;
        touchX = touchY = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Lines join the linked dots in order, then run on to the finger.
        int count = pattern.length();
        for (int i = 1; i < count; i++) {
            int from = pattern.charAt(i - 1) - '1', to = pattern.charAt(i) - '1';
            canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), linePaint);
        }
        if (count != 0 && touchX >= 0) {
            int last = pattern.charAt(count - 1) - '1';
            canvas.drawLine(centerX(last), centerY(last), touchX, touchY, linePaint);
        }
        boolean light = isInEditMode() || at_application.isLightTheme();
        float radius = cellSize() / 8;
        for (int dot = 0; dot < 9; dot++) {
            // Linked dots take the accent colour at 1.5 times the radius; the others are black on
            // a light theme and white otherwise.
            dotPaint.setColor(linked[dot] ? linePaint.getColor() : (light ? 0xff000000 : 0xffffffff));
            canvas.drawCircle(centerX(dot), centerY(dot), linked[dot] ? radius * 1.5f : radius, dotPaint);
        }
    }
}
