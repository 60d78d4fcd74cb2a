/*
 * Caches application icons and labels on top of the profile database. Icons are kept as PNG blobs
 * in an "icons" table and in a per-instance map, and labels in a "names" table and a static map
 * shared by all instances. getCachedIcon checks the map, then getIcon reads the table; on a miss
 * it resolves the ApplicationInfo from the installed package or an APK path, and loadAppIcon
 * renders the icon and stores it through saveIcon. A static reference count tracks instances;
 * releasing the last one drops the shared maps, and each release passes its own icons to a
 * PriorityThread for recycling.
 */
package ccc71.db;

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

import app.billing.AppUtils;
import app.filesystem.FileEntries;
import app.filesystem.FileInfo;
import ccc71.appinfo.PackageUtils;
import ccc71.cpu.ScriptUtils;
import ccc71.lib.lib3c;
import ccc71.utils.android.PriorityThread;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public final class IconCache extends ProfileSettings {
	private PackageManager packageManager;
	/**
	 * Maps package name to label; filled from the names table on the first getStoredName, shared
	 * across instances and guarded by lock.
	 */
	private static HashMap<String, String> names = null;
	private ScriptUtils helper = null;
	private static HashMap<String,Object> objectCache = null;
	/**
	 * Keyed by package name, and it may hold null values, so a package whose icon could not be
	 * found is not looked up again.
	 */
	private final HashMap<Object,BitmapDrawable> iconCache = new HashMap<Object,BitmapDrawable>();
	private static final Object lock = new Object();
	/**
	 * Number of constructed instances not yet released, guarded by lock.
	 */
	private static Integer refCount = 0;
	
	public IconCache(Context context, PackageManager packageManager_) {
		super(context);
		packageManager = packageManager_;
		helper = new ScriptUtils();
		synchronized (lock) {
			refCount++;
		}
	}

	@Override
	public final void release() {
		super.release();
		synchronized (lock) {
			// The positive check keeps extra release calls from driving the count below zero.
			if (refCount > 0) {
				refCount--;
				if (refCount == 0) {
					if (names != null) {
						names.clear();
						names = null;
					}
					
					if (objectCache != null) {
						objectCache.clear();
						objectCache = null;
					}
					// Cleared only on the instance that brought the count to zero; getAppName
					// checks for null for this reason.
					packageManager = null;
				}
			}
		}
		
		// The map is copied and cleared under its own lock, so recycling runs outside the lock and
		// concurrent getCachedIcon calls see an empty cache rather than recycled bitmaps.
		HashMap<Object,BitmapDrawable> oldMap = null;
		synchronized(iconCache) {
			oldMap = new HashMap<Object,BitmapDrawable>(iconCache);
			iconCache.clear();
		}
		if (oldMap.size() != 0) {
			new PriorityThread(oldMap) {
				@Override
				public final void run() {
					HashMap<Object,BitmapDrawable> oldMap = (HashMap<Object,BitmapDrawable>)data;
					if (oldMap.size() !=0) {
						Collection<BitmapDrawable> values = oldMap.values();
						Iterator<BitmapDrawable> itBD = values.iterator();
						while (itBD.hasNext()) {
							BitmapDrawable value = itBD.next();
							if (value != null) {
								// Detaching the callback unhooks the drawable from any view it was
								// set on before its bitmap is recycled.
								value.setCallback(null);
								Bitmap bitmap = value.getBitmap();
								if (bitmap != null) {
									AppUtils.recycleBitmap(context, bitmap);
								}
							}
						}
						oldMap.clear();
						oldMap = null;
					}
					System.gc();
				}
			};
		}
	}
	
	private BitmapDrawable loadAppIcon(ApplicationInfo info) {
		try  {
			Drawable drawable = packageManager.getApplicationIcon(info);
			BitmapDrawable result = null;
			
			// For a state list, the image for the current state is used.
			if (drawable instanceof StateListDrawable){
				StateListDrawable stateDrawable = (StateListDrawable) drawable;
				drawable = stateDrawable.getCurrent();
			}

			if (drawable instanceof BitmapDrawable) { 
				// Drawable already holds a bitmap.
				BitmapDrawable bd = (BitmapDrawable) drawable;
				// Bitmap icons go through AppUtils.toThumbnail; any other drawable is drawn onto a
				// new 128x128 ARGB canvas.
				result = AppUtils.toThumbnail(bd);
			} else {
				int icon_size = 128;
				// Render the drawable into a new bitmap.
				Bitmap icon = Bitmap.createBitmap(icon_size,icon_size, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(icon);
				drawable.setBounds(0, 0, icon_size, icon_size);
				drawable.draw(canvas);
				result = new BitmapDrawable(context.getResources(), icon);
			}

			// Stored at 128x128 so that the next queryIcon for this package finds it in the table.
			saveIcon(info.packageName, result, 128, 128);
			return result;
		} catch (Throwable ex) {
			Log.e("android_tuner","Failed to create drawable from APK " + info.packageName + " in DB", ex);
			System.gc();
		}
		return null;
	}

	public final BitmapDrawable getIcon(String packageName, String originPath) {
		try {
			BitmapDrawable icon = queryIcon(packageName);
			if (icon == null) {
				// On a table miss, the installed package is tried first; the APK at originPath is
				// parsed only when that gives null.
				ApplicationInfo applicationInfo = PackageUtils.getApplicationInfo2(context, packageName);
				
				if (applicationInfo == null && originPath != null) {
					if (originPath.startsWith("/mnt/asec/")) {
						// make the APK on secure storage readable
						lib3c.chmod(context, true, false, "644", originPath);
					}
					FileInfo apk = FileEntries.get(originPath);
					if (apk.exists()) {
						PackageInfo pkgInfo = packageManager.getPackageArchiveInfo(originPath, 0);
						if (pkgInfo != null && pkgInfo.applicationInfo != null) {
							applicationInfo = pkgInfo.applicationInfo;
							// Pointing sourceDir and publicSourceDir at the archive lets
							// getApplicationIcon load resources from an APK that is not installed.
							pkgInfo.applicationInfo.sourceDir = originPath;
							pkgInfo.applicationInfo.publicSourceDir = originPath;
						} else 
							Log.e("android_tuner","No package info from archive " + originPath);
					}
					apk = null;
				}
				if (applicationInfo != null) {
					return loadAppIcon(applicationInfo);
				}
			}
			return icon;
		} catch (Exception ex) {
			Log.e("android_tuner","Failed to retrieve icon", ex);
		}
		return null;
	}
	
	/**
	 * objectName is passed on to getIcon as the APK path to fall back on.
	 */
	public final BitmapDrawable getCachedIcon(String packageName, String objectName) {
		synchronized(iconCache) {
			BitmapDrawable value = iconCache.get(packageName);
			if (value != null)
				return value;
		}
		BitmapDrawable result = getIcon(packageName, objectName);
		// add icon to cache in all cases
		synchronized(iconCache) {
			// A null result is cached too.
			iconCache.put(packageName, result);
		}
		return result;
	}
		
	public final String getAppName(ApplicationInfo applicationInfo) {
		if (applicationInfo == null)
			return "";
		
		// The label is chosen in this order: stored name, package manager label,
		// applicationInfo.name, then the package name itself.
		String name = getStoredName(applicationInfo.packageName);
		if (name != null)
			return name;

		if (packageManager != null) {
			CharSequence cs = packageManager.getApplicationLabel(applicationInfo);
			if (cs != null)
				name = cs.toString();
		}
		
		if (name == null) {
			if (applicationInfo.name != null)
				name = applicationInfo.name;
			else name = applicationInfo.packageName;
		}
		
		String packageName = applicationInfo.packageName;
		//add name to cache
		synchronized (lock) {
			// If another caller already stored this package, the name is returned without a second
			// row being written to the names table.
			if (names != null) {
				if (names.containsKey(packageName))
					return name;
				names.put(packageName, name);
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
		
		return name;
	}
	
	
	/**
	 * Returns an empty array for a null dir. Otherwise it returns two slots holding the first two
	 * lines of info.txt, each null when the file is missing, unreadable or shorter.
	 */
	public static String [] readInfoFile(FileInfo dir) {
		if (dir == null) {
			return new String[0];
		}
		String [] values = new String[] { null, null };
		FileInfo info_file = FileEntries.get(dir.getPath() + "/info.txt");
		if (info_file.isFile()) {
			BufferedReader in = null;
			try {
				in = new BufferedReader(new InputStreamReader(info_file.openInputStream()), 128);
				values[0] = in.readLine();
				values[1] = in.readLine();
				in.close();
				in = null;
			} catch (Exception e) {
				if (in != null)
					try {
						in.close();
					} catch (IOException e1) { }
			}
		}
		return values;
	}

	public final BitmapDrawable queryIcon(String packageName) {
		Cursor query = null;
		BitmapDrawable result = null;
		try {
			query = getDatabase().query("icons", new String [] {"icon"}, "package = ?", new String [] { packageName }, null, null, null);
			if (query != null && query.moveToFirst()) {
				byte []blob = query.getBlob(query.getColumnIndex("icon"));
				// A null blob or a failed decode makes this throw, which the catch turns into a
				// null result.
				Bitmap icon = BitmapFactory.decodeByteArray(blob, 0, blob.length);
				result = new BitmapDrawable(context.getResources(), icon);
			}
		} catch (Exception ex) {
			result = null;
		} finally {
			if (query != null)
				try {
					query.close();
				} catch (Exception e) {
					// ignore
				}
			query = null;
		}
		return result;
	}
	
	/**
	 * Non-bitmap drawables are drawn at maxw by maxh. The bitmap is scaled to fit, compressed to
	 * PNG at quality 100 and inserted under packageName.
	 */
	public final void saveIcon(String packageName, Drawable dd, int maxw, int maxh) {
		try {
			Bitmap bd = null;
			if (dd instanceof BitmapDrawable)
				bd = ((BitmapDrawable)dd).getBitmap();
			else {
				bd = Bitmap.createBitmap(maxw, maxh, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bd);
				dd.setBounds(0, 0, maxw, maxh);
				dd.draw(canvas);
			}
			if (bd != null) {
				Bitmap small = AppUtils.scaleBitmap(bd, maxw, maxh);
				if (small != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					small.compress(Bitmap.CompressFormat.PNG, 100, baos);
					byte [] buffer = baos.toByteArray();
					baos = null;
					ContentValues values = new ContentValues();
			        values.put("package", packageName);
			        values.put("icon", buffer);
			        getDatabase().insert("icons", null, values);
					
					// Only bitmaps made here are recycled: the scaled copy when it differs, and
					// the canvas bitmap; a BitmapDrawable's own bitmap belongs to the caller.
					if (small != bd)
						small.recycle();
					small = null;
				}
				if (! (dd instanceof BitmapDrawable))
					bd.recycle();
				bd = null;
			}
		} catch (Exception ex) {
			Log.e("android_tuner","Failed to set icon to DB for " + packageName, ex);
		}
	}
	
	public final String getStoredName(String packageName) {
		synchronized (lock) {
			synchronized (lock) {
				// All rows are loaded once into a map sized for 500 entries; if the query fails,
				// an empty map is used, so lookups return null rather than throwing.
				if (names == null) {
					names = new HashMap<String, String>(500);
					Cursor query = null;
					try {
				       	query = getDatabase().query("names", new String [] {"package","name"}, null, null, null, null, null);
				    	if (query != null) {				    		
			    			while (query.moveToNext()) {
			    				String pkg_name = query.getString(query.getColumnIndex("package"));
			    				String app_name = query.getString(query.getColumnIndex("name"));
			    				names.put(pkg_name, app_name);
			    			}
			    			query.close();
				    	}
		    		} catch (Exception ex) {
		    			Log.e("android_tuner","Failed to get names from DB", ex);
		    			names = new HashMap<String, String>(500);
		    		} finally {
		    			if (query != null && !query.isClosed())
		    				query.close();
		    		}
				}
			}
		}
		
		// Null means the package has no stored name.
		return names.get(packageName);
	}
	
	private static Drawable defaultIcon = null;
	/**
	 * Compares by reference with the default activity icon's bitmap, which is fetched once and
	 * kept in a static field.
	 */
	public static boolean isDefaultIcon(Context context, Bitmap bitmap) {
		PackageManager pm = context.getPackageManager();
		IconCache cache = new IconCache(context, pm);
		if (defaultIcon == null)
			defaultIcon = pm.getDefaultActivityIcon();
		if ((defaultIcon instanceof BitmapDrawable) && bitmap == ((BitmapDrawable)(defaultIcon)).getBitmap()) {
			cache.release();
			return true;
		}
		cache.release();
		return false;
	}
}
