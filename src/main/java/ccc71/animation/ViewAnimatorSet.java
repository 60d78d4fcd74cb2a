/*
 * Runs a group of view property animators together with one shared duration, interpolator and
 * listener. Callers add animators and set options before start3; while the set runs, add and every
 * setter are ignored. Each animator reports to one shared adapter, which raises the caller's start
 * event once and its end event after the last animator ends, then clears the started flag.
 */
package ccc71.animation;

import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;

public final class ViewAnimatorSet {

	/**
	 * -1 means no duration was set, so start3 leaves each animator's own duration in place.
	 */
	private long duration = -1;
	ViewPropertyAnimatorListener listener;
	private Interpolator interpolator;
	boolean started;
	
	public final ArrayList<ViewPropertyAnimatorCompat> animators = new ArrayList<ViewPropertyAnimatorCompat>();
	
    /**
     * All animators in the set share this adapter; its counters turn per-view events into one
     * start and one end for the whole set.
     */
    private final ViewPropertyAnimatorListenerAdapter listenerAdapter = new ViewPropertyAnimatorListenerAdapter() {
           private boolean startedOnce = false;
           private int endCount = 0;
           
            @Override
            public final void onAnimationStart(View view) {
                if (!startedOnce) {
                    startedOnce = true;
                    if (listener != null) {
                        listener.onAnimationStart(null);
                    }
                }
            }
            @Override
            public final void onAnimationEnd(View view) {
                endCount ++;
                // With three animators, the third end makes endCount 3, fires the end callback
                // with a null view and resets the counters so the set can be started again.
                if (endCount == animators.size() ) {
                    if (listener != null) listener.onAnimationEnd(null);
                    endCount = 0;
                    startedOnce = false;
                    started = false;
                }
            }
       };

	public final ViewAnimatorSet add(ViewPropertyAnimatorCompat animator) {
	    if (!this.started)
	        animators.add(animator);
	    return this;
	}
	
	public final void start3() {
	    // A second call while the set runs does nothing, so no animator is started twice.
	    if (this.started) return;
	    for (ViewPropertyAnimatorCompat animator : this.animators) {
            if (duration >= 0) animator.setDuration(duration);
            if (interpolator != null) {
                animator.setInterpolator(interpolator);
            }
            // The adapter is always attached so the set resets after the last end.
            animator.setListener(listenerAdapter);
            animator.start();
	    }
	    started = true;
	}

	public final void cancel() {
	    if (!this.started) return;
        for (ViewPropertyAnimatorCompat animator : this.animators) {
            animator.cancel();
	    }
        started = false;
	}
	
	/**
	 * The 250 is in milliseconds, the unit setDuration takes.
	 */
	public final ViewAnimatorSet setDefaultDuration() {
		if (!started)
			this.duration  = 250L;
		return this;
	}
	
	public final ViewAnimatorSet setInterpolator2(Interpolator interpolator) {
		if (!started)
			this.interpolator = interpolator;
		return this;
	}
	
	public final ViewAnimatorSet setListener(ViewPropertyAnimatorListener listener) {
		if (!started)
			this.listener = listener;
		return this;
	}
}
