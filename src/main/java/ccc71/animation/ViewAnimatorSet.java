package ccc71.animation;

import android.support.v4.view.t;
import android.support.v4.view.u;
import android.support.v4.view.v;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;

/**
 * Groups several animators so they start together and report a single start and a single end to
 * the listener. Additions and settings are ignored while the set is running.
 */
public final class ViewAnimatorSet {

	private long duration = -1;
	u listener;
	private Interpolator interpolator;
	boolean started;
	
	public final ArrayList<t> animators = new ArrayList<t>();
	
    /**
     * Forwards only the first start and the last end of the group. The count assumes one end call
     * per animator. After the last one, everything resets so the set can run again.
     */
    private final v listenerAdapter = new v() {
           private boolean startedOnce = false;
           private int endCount = 0;
           
            @Override
            public final void a(View view) {
                if (!startedOnce) {
                    startedOnce = true;
                    if (listener != null) {
                        listener.a(null);
                    }
                }
            }
            @Override
            public final void b(View view) {
                endCount ++;
                if (endCount == animators.size() ) {
                    if (listener != null) listener.b(null);
                    endCount = 0;
                    startedOnce = false;
                    started = false;
                }
            }
       };

	public final ViewAnimatorSet add(t animator) {
	    if (!this.started)
	        animators.add(animator);
	    return this;
	}
	
	public final void start3() {
	    if (this.started) return;
	    for (t animator : this.animators) {
            // A negative duration means none was set, so each animator keeps its own.
            if (duration >= 0) animator.a(duration);
            if (interpolator != null) {
                View view = animator.a.get();
                if (view != null) view.animate().setInterpolator(interpolator);
            }
            // The adapter is attached only when a listener exists.
            if (listener != null) animator.a(listenerAdapter);
            View view = animator.a.get();
            if (view != null) view.animate().start();
	    }
	    started = true;
	}

	public final void cancel() {
	    if (!this.started) return;
        for (t animator : this.animators) {
            animator.a();
	    }
        started = false;
	}
	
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
	
	public final ViewAnimatorSet setListener(u listener) {
		if (!started)
			this.listener = listener;
		return this;
	}
}
