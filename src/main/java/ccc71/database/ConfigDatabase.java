package ccc71.database;

import android.content.Context;

import ccc71.widgetdata.ValueBounds;

public final class ConfigDatabase extends DatabaseHolder {
	// optional extra schema executed when the database is created
	final static String extraSchema = null;
	
	public ConfigDatabase(Context context) {
		super(context);
	}

	/**
	 * Returns a new ValueBounds on every call; nothing is cached here.
	 */
	public static ValueBounds createValueBounds() {
		return new ValueBounds();
	}

}
