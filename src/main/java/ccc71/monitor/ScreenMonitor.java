/*
 * Measures screen-on time in milliseconds in static fields instead of the usual state value.
 * setState starts timing when the screen turns on (state 1) and adds the finished stretch to
 * accumulated when it turns off. getState and convert both return the time gathered since the
 * previous read and then restart the count.
 */
package ccc71.monitor;

import android.content.Context;
import android.graphics.Color;

import app.billing.AppUtils;
import ccc71.at.receivers.phone.at_screen_receiver;

import java.util.Date;

final public class ScreenMonitor extends Monitor {

	public ScreenMonitor(Context ctx, String n) {
		super(ctx, -128, n);
	}
	
	@Override
	public void unregister(Context ctx) {
		at_screen_receiver.unregister(ctx);
		at_screen_receiver.screenListener = null;
	}


	public static boolean screenOn = true;
	public static long accumulated = 0;
	public static long startTime = new Date().getTime();
	
	private static long consumeElapsed() {
		long val = accumulated;
		
		val += screenOn? new Date().getTime() - startTime: 0;
		
		accumulated = 0;
		startTime = new Date().getTime();
		
		return val;
	}
	
	@Override
	public int convert(int state) {
		return (int) consumeElapsed();
	}
	
	@Override
	public int getState() {
		return (int) consumeElapsed();
	}
	
	@Override
	public void setState(int state) {
		if (state==1) {
			screenOn = true;
			startTime = new Date().getTime();
		} else {
			screenOn = false;
			accumulated += new Date().getTime() - startTime;
		}
		super.setState(state);
	}

	public static int getAlpha(int i) {
		if (i < 0) {
			i = 0;
		} else if (i > 1000) {
			i = 1000;
		}
		// For example, i = 500 gives alpha 63, so the color is 0x9FCCCC00; an alpha of 0 gives
		// transparent.
		int alpha = i * 127 / 1000;
		return alpha == 0 ? Color.TRANSPARENT : (alpha << 24) + 0x60CCCC00;
	}

	@Override
	public void register(Context ctx) {
		at_screen_receiver.screenListener= this;
		state = at_screen_receiver.isScreenOn(ctx);
		screenOn = state == 1;
		// Reads the context field, which the base constructor sets before it calls register.
		accumulated = AppUtils.getScreenOnTime(context);
		startTime = new Date().getTime();
		at_screen_receiver.register(ctx);
	}
}
