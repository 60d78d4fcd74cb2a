package ccc71.database;

import android.content.Context;

/**
 * Plain holder: creating one takes a share of the shared database, which is released by close2().
 */
public final class AppDatabase extends DatabaseHolder {

	/**
	 * @param context a context
	 */
	public AppDatabase(Context context) {
		super(context);
	}
	
}
