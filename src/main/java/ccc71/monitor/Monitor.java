/*
 * Base for state monitors. The constructor calls the subclass register before the subclass
 * constructor body runs. setState flags only a real change; getState then returns convert(state)
 * once and the raw state afterwards.
 */
package ccc71.monitor;

import android.content.Context;

public abstract class Monitor {
	public Monitor(Context ctx,int id,String n) {
		context = ctx;
		sensorId = id;
		name = n;
		register(ctx);
	}
	
	protected boolean changed=false;
	protected int state;
	public int sensorId;
	public String name;
	protected Context context;
	
	abstract public void register(Context ctx);
	
	public int getState() {
		if (changed) {
			changed = false; // unset
			return convert(state);
		}
		return state;
	}
	
	abstract public int convert(int state);
	
	public void setState(int state) {
		if (this.state != state) {
			this.state = state;
			 changed = true;
		}
	}
	abstract public void unregister(Context ctx);
}
