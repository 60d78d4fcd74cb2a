/*
 * Caches application icons and labels on top of the shared database. getCachedIcon keeps a
 * per-instance map of drawables and falls back to getIcon, which tries the stored PNG in the icons
 * table, then the installed package, then an APK archive, and saves whatever it renders. Labels go
 * through one static map loaded from the names table on first use and shared by all instances.
 * refCount tracks live instances so that the last close2 drops that shared map, while every close2
 * empties its own drawable map and passes the bitmaps to a thread for recycling.
 */
package ccc71.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;

import ccc71.apps.AppUtils;
import app.filesystem.FileEntries;
import ccc71.cpu.PackageTools;
import ccc71.utils.android.PriorityThread;
import ccc71.lib.lib3c;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public final class PackageIconDatabase extends DatabaseHolder {
	
	/**
	 * Guards refCount and package_names; it is separate from the lock DatabaseHolder uses for the
	 * connection count.
	 */
	private static final Object lock2 = new Object();
	/**
	 * Counts instances that have not yet been closed; when it falls to zero in close2 the static
	 * name map is released and reloaded on next use.
	 */
	private static Integer refCount = 0;

	/**
	 * Full copy of the names table keyed by package; null means it has not been loaded yet.
	 */
	private static HashMap<String, String> package_names = null;
	private static HashMap<String, Object> cache = null;
	/**
	 * Filled on the first isDefaultIcon call and reused afterwards.
	 */
	private static Drawable defaultIcon;
	
	private PackageManager packageManager = null;
	private PackageTools iconPool = null;
	
	public PackageIconDatabase(Context context, PackageManager packageManager) {
		super(context);
		this.packageManager = packageManager;
		this.iconPool = new PackageTools();
        synchronized (lock2) {
        	refCount++;
        }
	}
	
	@Override
	public final void close2() {
        // Releases this instance's share of the database connection before the icon-specific
        // cleanup.
        super.close2();
        synchronized (lock2) {
        	// The check keeps the count from going below zero.
        	if (refCount > 0)
        		if (--refCount == 0) {
        			if (package_names != null) {
        				package_names.clear();
        				package_names = null;
        			}
        			if (cache != null) {
        				cache.clear();
        				cache = null;
        			}
        			packageManager = null;
        		}
        }
        HashMap<Object, BitmapDrawable> old;
        // The map is copied and cleared under its lock, so later getCachedIcon calls miss and
        // reload instead of returning drawables whose bitmaps are about to be recycled.
        synchronized (drawables) {
			old =  new HashMap<Object,BitmapDrawable>(drawables);
			drawables.clear();
		}
        if (old.size() != 0) {
        	new PriorityThread(old) {
        		@Override
        		@SuppressWarnings("unchecked")
    			public void run() {
        			// The copy handed to the PriorityThread constructor is read back here from its
        			// data field.
        			HashMap<Object, BitmapDrawable> target = (HashMap<Object, BitmapDrawable>) this.data;
        			int size = target.size();
        			if (size != 0) {
						Log.d("android_tuner", "Recycling package_db bitmaps/drawables: " + String.valueOf(size));
	        			for (BitmapDrawable drawable : target.values()) {
	        				if (drawable != null) {
	        					// Detaches the drawable from any view before its bitmap is
	        					// recycled.
	        					drawable.setCallback(null);
	        					Bitmap bitmap = drawable.getBitmap();
	        					if (bitmap != null) {
	        						app.billing.AppUtils.recycleBitmap(PackageIconDatabase.this.context, bitmap);
	        					}
	        				}
	        			}
	        			target.clear();
        			}
        			System.gc();
				}
        	};
        }
	}
	
	/**
	 * Renders the package manager's icon, taking the current state of a StateListDrawable; bitmap
	 * icons become thumbnails, and any other drawable is drawn onto a 128x128 ARGB canvas. The
	 * result is stored in the icons table before it is returned. Any Throwable, including running
	 * out of memory, is logged and yields null.
	 */
	private BitmapDrawable createDrawable(ApplicationInfo appInfo) {
		try {
			Drawable icon = packageManager.getApplicationIcon(appInfo);
			if (icon instanceof StateListDrawable) {
				icon = ((StateListDrawable) icon).getCurrent();
			}
			BitmapDrawable result;
			if (icon instanceof BitmapDrawable) {
				result = app.billing.AppUtils.toThumbnail((BitmapDrawable) icon);
				Log.v("android_tuner","isRecycled: " + result.getBitmap().isRecycled());
			}
			else {
				Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				icon.setBounds(0, 0, 128, 128);
				icon.draw(canvas);
				result = new BitmapDrawable (context.getResources(), bitmap);
			}
			Log.d("android_tuner","Saving icon for "+appInfo.packageName);
			saveIcon(appInfo.packageName, result, 128, 128);
			return result;
		}
		catch (Throwable e) {
			Log.e("android_tuner", "Failed to create drawable from APK "+appInfo.packageName+" in DB",e);
			System.gc();
		}
		return null;
	}
	
	public final BitmapDrawable getIcon(String packageName, String apk) {
		try {
			//get saved icon
			BitmapDrawable d = loadIcon(packageName);
			
			
			if (d == null) {
				ApplicationInfo appInfo = AppUtils.getAppInfo(context, packageName);
				if (appInfo == null && apk != null) {
					//try to load from archive
					if (apk.startsWith("/mnt/asec/")) {
						// APKs under /mnt/asec/ are set to mode 644 through lib3c so the archive
						// can be read.
						lib3c.chmod(context, true, false, "644", apk);
					}

					if (FileEntries.get(apk).exists()) {
						PackageInfo pi = packageManager.getPackageArchiveInfo(apk, 0);
						if (pi != null && pi.applicationInfo != null) {
							appInfo = pi.applicationInfo;
							//point package to apk file
		      				pi.applicationInfo.sourceDir = apk;
		    				pi.applicationInfo.publicSourceDir = apk;
						}
						else {
							Log.e("android_tuner", "No package info from archive "+apk);
						}
					}
				}
				
				// With no stored icon, installed package or readable archive, the result stays
				// null.
				if (appInfo != null) {
					d = createDrawable(appInfo);
				}
			}
			return d;
		}
		catch (Exception e) {
			Log.e("android_tuner", "Failed to retrieve icon",e);
		}
		return null;
	}
	
	private final HashMap<Object, BitmapDrawable> drawables = new HashMap<Object, BitmapDrawable>();
	
	/**
	 * The lookup and the store take the lock separately, and getIcon runs outside it, so two
	 * threads can both load the same package. A null result is stored too, but because get returns
	 * null for it, the next call tries the full lookup again.
	 */
	public final BitmapDrawable getCachedIcon(String packageName, String apk) {
		synchronized (drawables) {
			BitmapDrawable d = drawables.get(packageName);
			if (d != null) {
				return d;
			}
		}
		
		BitmapDrawable d = getIcon(packageName, apk);
		synchronized (drawables) {
			drawables.put(packageName, d);
			return d;
		}
	}

	/*
	 * Get saved or load and return app label
	 */
	public final String getAppLabel(ApplicationInfo app) {
		if (app == null) return "";
		// Tries the name cache, then the package manager label, then app.name, then the package
		// name itself. For example, if no label is found and app.name is null, the package name is
		// used and saved. A null app yields an empty string.
		String name;
		name = getAppName(app.packageName);
		if (name == null) {
			if (packageManager != null) {
				CharSequence cs = packageManager.getApplicationLabel(app);
				if (cs != null) name = cs.toString();
			}
			if (name == null) {
				if (app.name != null) name = app.name;
				else name = app.packageName;
			}
			saveAppName(app.packageName, name);
		}
		return name;
	}
	
	/*
	 * Load icon for package name
	 */
	public final BitmapDrawable loadIcon(String packageName) {
		// Returns null when no row exists or reading fails. The finally block closes the cursor on
		// every path, including the early return.
		BitmapDrawable result = null;
	    Cursor cursor = null;
	    
	    try {
	    	cursor = getDatabase().query("icons", new String[] {"icon"}, "package = ?", new String[] {String.valueOf(packageName)}, null, null, null);
	    	if (cursor != null && cursor.moveToFirst()) {
	    		byte []data = cursor.getBlob(cursor.getColumnIndex("icon"));
	    		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
	    		result = new BitmapDrawable (context.getResources(), bitmap);
	    		return result;
	    	}
	    }
	    catch (Exception e) {
	    	Log.w("android_tuner", "Failed loading package drawable " + packageName);
	    }
	    finally {
	    	if (cursor != null) {
                try {
                	cursor.close();
                }
                catch (Exception e) {
                	// Ignore...
                }
	    	}
	    }

		return result;
	}

	public final void saveIcon(String packageName, Drawable icon, int width, int height)
	{
		// Non-bitmap drawables are drawn into a new width by height bitmap. The result is scaled,
		// encoded as PNG and written with replace, so an existing row for the package is
		// overwritten. Only the bitmaps created here are recycled, never the one owned by the
		// caller's BitmapDrawable.
		try {
			Bitmap bitmap;
			
			if (icon instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) icon).getBitmap();
			}
			else {
				//convert to bitmap
				bitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas( bitmap );
				icon.setBounds(0,0,width,height);
				icon.draw( canvas );
			}
			
			if (bitmap != null) {
				Bitmap thumbnail = app.billing.AppUtils.scaleBitmap(bitmap, width, height);
				if (thumbnail != null) {
					ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
					thumbnail.compress(Bitmap.CompressFormat.PNG, 100, outputstream);
					byte []data = outputstream.toByteArray();
					
					// Creating content values
					ContentValues values = new ContentValues();
					values.put("package", packageName);
					values.put("icon", data);
					
					getDatabase().replace("icons", null, values);
					
					if (thumbnail != bitmap) {
						thumbnail.recycle();
					}
				}
				if (!(icon instanceof BitmapDrawable)) {
					bitmap.recycle();
				}
			}
		} catch (Exception ex) {
			Log.e("android_tuner", "Failed to set icon to DB for "+packageName, ex);
		}
	}
	
	public final String getAppName(String packageName) {
		synchronized (lock2) {
			synchronized (lock2) {
				// The first call loads every row of the names table. If that fails, an empty map
				// replaces the partly filled one, so lookups return null and getAppLabel falls
				// back to the package manager.
				if (package_names == null) {
					//get names
					package_names = new HashMap<String, String>(500);
			    	Cursor cursor = null;
			    	try {
			    		//get all names
			    		cursor = getDatabase().query("names", new String [] {"package", "name"}, null, null, null, null, null);
			    		if (cursor != null) {
			    			while (cursor.moveToNext()) {
			    				package_names.put(cursor.getString(cursor.getColumnIndex("package")), cursor.getString(cursor.getColumnIndex("name")));
			    			}
			    			cursor.close();
			    		}
					}
					catch (Exception e) {
						Log.e("android_tuner","Failed to get names from DB",e);
						package_names = new HashMap<String, String>(500);
					}
					finally {
						if (cursor != null && !cursor.isClosed())
							cursor.close();
					}
				}
	    	}
		}
		return package_names.get(packageName);
	}

	private void saveAppName(String packageName, String name) {
		synchronized (lock2) {
			if (package_names != null) {
				// A name already in the map is not inserted again, since package is the primary
				// key of names. If the map has not been loaded yet, the row is still inserted.
				if (package_names.containsKey(packageName)) return;
				package_names.put(packageName, name);
			}
		}
		try {
			ContentValues values = new ContentValues();
			values.put("package", packageName);
			values.put("name", name);
			
			getDatabase().insert("names", null, values);
		} catch (Exception ex) {
			Log.e("android_tuner", "Failed to set name to DB", ex);
		}
	}

	public static boolean isDefaultIcon(Context context, Bitmap bitmap) {
		PackageManager pm = context.getPackageManager();
		// A temporary instance is opened here and closed on both return paths.
		PackageIconDatabase pkgdb = new PackageIconDatabase(context, pm);
		if (defaultIcon == null)
			defaultIcon = pm.getDefaultActivityIcon();
		
		// The comparison is by object identity, so only the very Bitmap held by the default icon
		// counts as a match, not one with equal pixels.
		if (defaultIcon instanceof BitmapDrawable && bitmap == ((BitmapDrawable)defaultIcon).getBitmap()) {
			pkgdb.close2();
			return true;
		}
		pkgdb.close2();
		return false;
	}
	
}
