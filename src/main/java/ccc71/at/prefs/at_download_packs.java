/*
 * Lists downloadable add-on packs and lets the user install or remove each one. In onCreate, a
 * background task reads a pipe-separated list from a configurable address and keeps the lines
 * meant for this app's package. It caches and decodes each thumbnail and reports progress so the
 * UI thread builds and updates a table holding a row and a progress bar for every pack. The two
 * click listeners swap each row's action button between download, cancel and remove. A downloaded
 * APK is restored through root when available; otherwise it is handed to the system installer. The
 * file's path is recorded in pendingInstalls under the request code, so onActivityResult can look
 * it up.
 */
package ccc71.at.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ccc71.apps.AppCategory;
import ccc71.apps.AppResult;
import ccc71.at.at_application;
import ccc71.base3.BaseActivity;
import ccc71.cpu.PackageTools;
import ccc71.cpu.ShellRunner;
import ccc71.lib.lib3c;
import ccc71.pmw2.R;
import app.billing.DownloadTask;
import app.billing.FileDownloader;
import app.support.Formatter;
import app.support.StorageHelper;
import app.billing.AppUtils;
import ccc71.utils.android.BackgroundTask;
import ccc71.utils.android.PriorityThread;
import ccc71.utils.widgets.ccc71_progress_bar;
import ccc71.utils.widgets.ccc71_text_view;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that downloads the packs that are available.
 */
@SuppressLint("InlinedApi")
public class at_download_packs extends BaseActivity {
	/**
	 * The default section layout.
	 */
	TableRow.LayoutParams iconParams = new TableRow.LayoutParams(
			TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
	/**
	 * The default title layout.
	 */
	TableRow.LayoutParams labelParams = new TableRow.LayoutParams(
			TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
	/**
	 * The background color to use.
	 */
	int backgroundColor;
	/**
	 * The icons we downloaded.
	 */
	Bitmap[] thumbnails;
	/**
	 * Flag to keep track of the light theme flag.
	 */
	boolean lightTheme;
	/**
	 * Store the pending installations
	 */
	SparseArray<String> pendingInstalls = new SparseArray<String>();

    /**
     * Set from the "come_back" intent extra; onBackPressed then reopens at_icon_package_list.
     */
    private boolean cameBack = false;

	/**
	 * Setting holding the address of the pack list; the pack server's list by default.
	 */
	public static final String PREFS_PACKS_LIST_URL = "packsListUrl";
	/**
	 * Each line of the list is split on '|': field 0 is the APK address, 1 the thumbnail address,
	 * 2 the label, 3 the package name and an optional 4 the minimum version code.
	 */
	public static final String DEFAULT_PACKS_LIST_URL = "http://packs.example/notifications_list.txt";

    /**
     * One parsed list line, stored as the tag of its row's action button so both click listeners
     * can reach it.
     */
    static final class DownloadPack {
		String downloadUrl;
		String packageName;
		int requiredVersion;
		/**
		 * Zero when the package is not installed; otherwise the installed versionCode.
		 */
		int installedVersion;
	}

	/**
	 * The click listener to use for remove buttons.
	 */
	View.OnClickListener removeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// Clearing the listener and image blocks repeated taps while the uninstall runs.
			final ImageView imageView = (ImageView) v;
			imageView.setOnClickListener(null);
			imageView.setImageResource(0);

			final DownloadPack pack = (DownloadPack) imageView.getTag();

			new BackgroundTask() {
				@Override
				protected Object doInBackground(Object[] params) {
					PackageTools.uninstall(at_download_packs.this, pack.packageName);
					return null;
				}

				@Override
				protected void onPostExecute(Object result) {
					// The download button comes back whatever the uninstall did, because its
					// result is not checked.
					if (lightTheme)
						imageView.setImageResource(R.drawable.av_download_light);
					else
						imageView.setImageResource(R.drawable.av_download);
					imageView.setOnClickListener(downloadClickListener);
				}
			}.execute2();
		}
	};
	/**
	 * The click listener to use for download buttons.
	 */
	View.OnClickListener downloadClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View imageView) {
			final ImageView infoButton = (ImageView) imageView;
			// The id was set to twice the pack index, so the row sits at id and its progress bar
			// at id + 1.
			int id = infoButton.getId();
			// While downloading, the button shows an undo icon and, from the listener set below,
			// cancels the task.
			if (lightTheme)
				infoButton.setImageResource(R.drawable.content_undo_light);
			else
				infoButton.setImageResource(R.drawable.content_undo);

			final DownloadPack pack = (DownloadPack) infoButton.getTag();

			TableLayout table = (TableLayout) findViewById(R.id.package_list);
			final ccc71_progress_bar progressBar = (ccc71_progress_bar) table.getChildAt(id + 1);
			progressBar.setVisibility(View.VISIBLE);
			
	    	final Context context = getApplicationContext();
 	    	// True only when root is unavailable and the device runs Android N or later; the flag
 	    	// is passed to DownloadTask.
 	    	boolean osInstaller = (ShellRunner.suAvailable == false);
 	    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
 	    		osInstaller = false;
	    	
			final FileDownloader.DownloadListener listener = new FileDownloader.DownloadListener() {
				@Override
				public void onResult(final String fpath, final boolean result) {
					if (result) {
						new BackgroundTask() {
							AppResult ares;
							String path = fpath;
							
							@Override
							protected Object doInBackground(Object[] params) {
								PackageManager pMgr = getPackageManager();
								PackageInfo pi = pMgr.getPackageArchiveInfo(path, 0);
								if (pi != null) {
									String name = pi.packageName;
									// Renames the download after its real package, for example a
									// temp file "/dl/tmp1.apk" holding package "a.b" becomes
									// "/dl/a.b.apk"; the move is skipped when the names match
									// ignoring case.
									String new_path = path.substring(0, path.lastIndexOf('/')+1) + name + ".apk";
									if (new_path.compareToIgnoreCase(path) != 0) {
										lib3c.move(at_download_packs.this, path, new_path);
										path = new_path;
									}
								}
								// Without root, a failed AppResult is built so that the fallback
								// to the system installer below runs.
								if (ShellRunner.suAvailable)
									ares = PackageTools.restorePackage(at_download_packs.this, path, AppCategory.User);
								else
									ares = new AppResult(false, AppResult.ResultCode.RESTORE_PACKAGE, null, "Cannot restore without root");
								// make the file accessible to the OS installer, or remove it once installed
								if (!ares.success) {
									// A failed restore leaves the file in place for the system
									// installer, so it is made world-readable; a successful
									// restore deletes it.
									new ShellRunner(at_download_packs.this, "chmod 644 " + path, false).runCommand(ShellRunner.defaultTimeout);
								}
								else new File(path).delete();
								return null;
							}

							@Override
							protected void onPostExecute(Object result) {
								// A successful restore turns the button into a remove button, as
								// for an already installed pack.
								if (ares.success) {
									AppUtils.showMessageRes(at_download_packs.this, R.string.text_download_pack_ok);

									// done with progress bar
									if (isFinishing() == false) {
										if (lightTheme)
											infoButton.setImageResource(R.drawable.navigation_cancel_light);
										else
											infoButton.setImageResource(R.drawable.navigation_cancel);
										infoButton.setOnClickListener(removeClickListener);
										progressBar.setProgress(0);
										progressBar.setVisibility(View.GONE);
									}
								} else {
									// Stays false if building the intent or starting the installer
									// throws, which sends control to the failure branch below.
									boolean success = false;
									// Install file using the OS installer
									try {								    
										Context ctx = getApplicationContext();
										File file = new File(path);
										Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
										Uri uri = AppUtils.getUriForFile(ctx, file);
										intent.setDataAndType(uri, "application/vnd.android.package-archive");
										intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);			    	

										//use a request code that changes with the file path
										int key = path.hashCode() & 0xFFFF;
										pendingInstalls.put(key, path);
										startActivityForResult(intent, key);
										
										if (isFinishing() == false) {
											// The button is left blank with no listener, because
											// the outcome is only reported back through
											// onActivityResult.
											infoButton.setImageResource(0);
											infoButton.setOnClickListener(null);
											
											progressBar.setProgress(0);
											progressBar.setVisibility(View.GONE);
										}
										success = true;

									} catch (Exception e) {
										Log.e("android_tuner", "Failed to install app using OS installer", e);
										at_application.logException(e, true);
									}
									if (!success) {
										// Both the download and the install attempt failed, so the
										// file is dropped and the row returns to its download
										// state.
										AppUtils.showMessageRes(at_download_packs.this, R.string.text_install_pack_failed);
										// remove the temp file
										new File(path).delete();

										// done with progress bar
										if (isFinishing() == false) {
											if (lightTheme)
												infoButton.setImageResource(R.drawable.av_download_light);
											else
												infoButton.setImageResource(R.drawable.av_download);
											infoButton.setOnClickListener(downloadClickListener);
											progressBar.setProgress(0);
											progressBar.setVisibility(View.GONE);
										}
									}
									
								}
							}
						}.execute2();
					}
					else {
						// Download failure: the partial file is deleted and the row is reset so
						// the user can retry.
						AppUtils.showMessageRes(at_download_packs.this, R.string.text_download_pack_failed);
						// remove the temp file
						new File(fpath).delete();

						// done with progress bar
						if (isFinishing() == false) {
							if (lightTheme)
								infoButton.setImageResource(R.drawable.av_download_light);
							else
								infoButton.setImageResource(R.drawable.av_download);
							infoButton.setOnClickListener(downloadClickListener);
							progressBar.setProgress(0);
							progressBar.setVisibility(View.GONE);
						}
					}
				}
				@Override
				public void onProgress(int progress, int max) {
					// update progress
					if (isFinishing() == false) {
						progressBar.setMax(max);
						progressBar.setProgress(progress);
					}
				}
			};
			// The returned task is kept so the cancel listener below can stop it.
			final BackgroundTask<Void, Integer, Void> task = 
			 	new DownloadTask(osInstaller, context, pack.downloadUrl, listener)
	    		.execute2();
			
			// add click to cancel
			infoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (lightTheme)
						infoButton.setImageResource(R.drawable.av_download_light);
					else
						infoButton.setImageResource(R.drawable.av_download);
					infoButton.setOnClickListener(downloadClickListener);
					progressBar.setProgress(0);
					progressBar.setVisibility(View.GONE);
					// The row is reset at once, before the task has actually stopped.
					task.cancel(false);
				}
			});
					
		}
	};

	/**
	 * Start the background task to load the packs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Replaces the field's default with a full-height cell and 5dp side margins; at density
		// 2.0 each margin is 10 pixels.
		iconParams = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
		iconParams.rightMargin = (int)(5 * getResources().getDisplayMetrics().density);
		iconParams.leftMargin = (int)(5 * getResources().getDisplayMetrics().density);

		backgroundColor =  at_application.getThemeColor();
		lightTheme = at_application.isLightTheme();
		
		Intent intent = getIntent();
		if (intent != null)
			cameBack = intent.getBooleanExtra("come_back", false);
		
		setContentView(R.layout.at_download_icon_packs);
		
		// The background task to load the pack list and the thumbnails.
		new BackgroundTask<Void, Integer, Void>() {
			final TableLayout table = (TableLayout) findViewById(R.id.package_list);
			// Icon size in pixels scales with the font size, for example (14 + 6) × 2.0 density =
			// 40, giving labels a minimum height of 80.
			final int iconSize = (int) ((fontSize + 6) * getResources().getDisplayMetrics().density);
			String[] packLines;
			boolean[] installedFlags;
			DownloadPack[] packs;
			final PackageManager pm = getPackageManager();

			/**
			 * Download the pack list, and download the thumbnails.
			 * @return - nothing of use
			 */
			@Override
			protected Void doInBackground(Void... param) {
				//fetch available packs
				List<PackageInfo> installedPackages = pm.getInstalledPackages(0);
				BufferedReader reader = null;
				try {
					// Any failure in this block is swallowed and leaves packLines null, which
					// onProgressUpdate shows as a load error.
					URL pack = new URL(UiPrefs.getString(at_download_packs.this, PREFS_PACKS_LIST_URL, DEFAULT_PACKS_LIST_URL));
					HttpURLConnection c = (HttpURLConnection) pack.openConnection();
					reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
					ArrayList<String> packlist = new ArrayList<String>();
					String data;
					while ((data = reader.readLine()) != null) {
						packlist.add(data);
					}
					reader.close();
					c.disconnect();
					// Nulling the reader after a normal close keeps the finally block from closing
					// it twice.
					reader = null;
					packLines = new String[packlist.size()];
					packLines = packlist.toArray(packLines);
				} catch (Exception e) {
				} finally {
				    if (reader != null) {
				        try {
				            reader.close();
				        } catch (IOException e) {
				        }
				    }
				}

				// keep only the packs matching this app's variant
				String thisPackName = at_download_packs.this.getPackageName();
				// Only non-"ccc71.at" packages filter the list; lines with four or fewer fields
				// are dropped here too.
				if (packLines != null && !thisPackName.startsWith("ccc71.at")) {
					ArrayList<String> packlist = new ArrayList<String>();
					for (String packLine : packLines) {
						if (isFinishing())
							return null;
						String[] d = Formatter.split(packLine,'|');
						if (d.length > 3) {
							String packPackage = d[3];
							// A "ccc71.bmw" app keeps only "ccc71.bmw.icons." packs; a "ccc71.pmw"
							// app keeps "ccc71.pmw.icons" packs without ".net." in the name. Any
							// other package keeps every line with more than three fields.
							if (thisPackName.startsWith("ccc71.bmw") &&
								packPackage.startsWith("ccc71.bmw.icons.") == false)
								continue;
							if (thisPackName.startsWith("ccc71.pmw") &&
								(packPackage.startsWith("ccc71.pmw.icons") == false ||
								 packPackage.contains(".net.")))
								continue;
							packlist.add(packLine);
						}
					}
					packLines = new String[packlist.size()];
					packLines = packlist.toArray(packLines);
				}
				
				// remove the loading message
				publishProgress(-1);
				
				// process the pack list
				if (packLines != null) {
					// Initialize the icon array
					int n = packLines.length;

					thumbnails = new Bitmap[n];
					installedFlags = new boolean[n];
					packs = new DownloadPack[n];

					//for each package in the list
					for (int i=0; i<n; i++) {
						if (isFinishing())
							break;
						// Strips the carriage return left by CRLF line endings, which would
						// otherwise end up in the package name or version field.
						if (packLines[i].endsWith("\r"))
							packLines[i] = packLines[i].substring(0, packLines[i].length()-1);
						String[] d = Formatter.split(packLines[i], '|');
						// A short line leaves packs[i] null and never posts progress, so its row
						// keeps the loading image and gets no action button.
						if (d.length < 4)
							continue;

						String thumbnailUrl = d[1];
						String packageName = d[3];
		
						boolean isInstalled = false;
						int installedVersion = 0;
						int size = installedPackages.size();
						for (int j = 0; j < size; j++) {
							PackageInfo pi = installedPackages.get(j);
							// Linear scan of all installed packages for each pack; the first match
							// supplies the version code.
							if (pi.applicationInfo.packageName.compareTo(packageName) == 0) {
								isInstalled = true;
								installedVersion = pi.versionCode;
								break;
							}
						}
						installedFlags[i] = isInstalled;

						packs[i] = new DownloadPack();
						packs[i].downloadUrl = d[0];
						packs[i].packageName = packageName;
						try {
							// A missing or non-numeric version field leaves requiredVersion at 0,
							// so any installed version counts as recent enough.
							if (d.length > 4)
								packs[i].requiredVersion = Integer.parseInt(d[4]);
						} catch (Exception e ) {
							packs[i].requiredVersion = 0;
						}
						packs[i].installedVersion = installedVersion;

						//cache file filename
						int idx = thumbnailUrl.lastIndexOf('/');
						// The cache name is the last segment of the thumbnail address; an address
						// ending in "/img/a.png" is cached as the app's data directory plus
						// "/cache/a.png".
						String thumb_filename = getApplicationInfo().dataDir +
								"/cache/" + thumbnailUrl.substring(idx+1);
						File fthumb = new File(thumb_filename);
						File cachedir = fthumb.getParentFile();
						if (cachedir.exists() == false)
							cachedir.mkdirs();

						//cache thumbnail if needed
						if (fthumb.exists() == false) {
							try {
								URL imgurl = new URL(thumbnailUrl);							
								HttpURLConnection conn = (HttpURLConnection) imgurl.openConnection();
								conn.setDoInput(true);
								conn.connect();
								
								//cache file
								StorageHelper.copyStream(conn.getInputStream(), new FileOutputStream(fthumb));
							} catch (Exception e) {
								// A partial file is removed so the next run downloads it again.
								// The open below then throws and is caught, so no progress is
								// posted for this row.
								fthumb.delete();
							}
						}

						if (isFinishing())
							break;
						//load thumbnails 
						try {
							FileInputStream fis = new FileInputStream(fthumb);
							// decodeStream returns null for undecodable data; the row is still
							// updated, just without a thumbnail.
							thumbnails[i] = BitmapFactory.decodeStream(fis, null, new BitmapFactory.Options());
							fis.close();
							//update UI
							publishProgress(i);
						} catch (Exception e) {
						}
					}
					
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
			}
			
			/**
			 * Build the table rows, or update the row of the specified pack.
			 */
			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				if (isFinishing() == false) {
					// A null list, whether the fetch failed or the activity began finishing,
					// replaces the table with a centered error message.
					if (packLines == null) {
						//something went wrong
						table.removeAllViews();
						TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
								TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);

						TextView v = new ccc71_text_view(at_download_packs.this);
						v.setText(R.string.failed_loading_packages);
						v.setTextSize(fontSize);
						v.setGravity(Gravity.CENTER);
						table.addView(v, layoutParams);
						
					} else {
						int n = values[0];
						if (n == -1) {
							//remove loading message
							table.removeAllViews();

							//need to create the layout
							int i = 0;
							// Each pack adds two children, its row then its progress bar, so pack
							// i's row is child 2i and its bar is child 2i + 1.
							for (String line : packLines) {
								try {
									String[] d = Formatter.split(line,'|');
									TableRow tr = new TableRow(at_download_packs.this);
									tr.setTag(d[0]);
									tr.setPadding(4, 4, 4, 4);
									if (i%2 == 0)
										tr.setBackgroundColor(backgroundColor);
									
									ImageView imageView = new ImageView(at_download_packs.this);								
									imageView.setImageResource(R.drawable.loading);
									tr.addView(imageView, iconParams);

									TextView label = new ccc71_text_view(at_download_packs.this);
									label.setText(d[2]);
									label.setTextSize(fontSize);
									label.setMinHeight(2*iconSize);
									label.setGravity(Gravity.CENTER_VERTICAL);
									tr.addView(label, labelParams);
									
									ImageView action = new ImageView(at_download_packs.this);
									tr.addView(action, iconParams);

									table.addView(tr);
									ccc71_progress_bar progressBar = new ccc71_progress_bar(at_download_packs.this, null);
									progressBar.setIndeterminate(false);
									progressBar.setMax(100);
									progressBar.setProgress(0);
									progressBar.setVisibility(View.GONE);
									table.addView(progressBar);
								} catch (Exception e) {
									// If a line lacks a label field, empty rows pad the table to
									// 2(i + 1) children so later indexes still line up. For
									// example, a failure on the first line adds two empty rows.
									while (table.getChildCount() < 2 * (i + 1))
										table.addView(new TableRow(at_download_packs.this));
								}
								//next line
								i++;
							}
						} else {
							//update the view
							TableRow tr = (TableRow) table.getChildAt(n*2);
							ImageView imageView = (ImageView) tr.getChildAt(0);
							if (thumbnails != null && thumbnails[n] != null)
								imageView.setImageBitmap(thumbnails[n]);

							//update the action button
							if (installedFlags != null && packs != null) {
								// if the installed version is recent enough, then display cancel
								if (packs[n].installedVersion != 0 && packs[n].installedVersion >= packs[n].requiredVersion)
								{
									ImageView cancelImage = (ImageView) tr.getChildAt(2);
									if (lightTheme)
										cancelImage.setImageResource(R.drawable.navigation_cancel_light);
									else
										cancelImage.setImageResource(R.drawable.navigation_cancel);
									// The id of 2n lets downloadClickListener find the progress
									// bar at 2n + 1.
									cancelImage.setId(n*2);
									if (packs != null)
										cancelImage.setTag(packs[n]);
									cancelImage.setOnClickListener(removeClickListener);
								} else {
									ImageView cancelImage = (ImageView) tr.getChildAt(2);
									if (lightTheme)
										cancelImage.setImageResource(packs[n].installedVersion == 0 ? R.drawable.av_download_light : R.drawable.av_replay_light);
									else
										cancelImage.setImageResource(packs[n].installedVersion == 0 ? R.drawable.av_download : R.drawable.av_replay);
									cancelImage.setId(n*2);
									if (packs != null)
										cancelImage.setTag(packs[n]);
									cancelImage.setOnClickListener(downloadClickListener);
								}
							}
						}
					}
				}
			}
		}.execute2();
	}
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		new PriorityThread(){
			@Override
			public void run() {
				// Applies the same mask used when the path was stored, so the request code maps
				// back to its pendingInstalls entry.
				int key = (requestCode & 0xFFFF);
				String path = pendingInstalls.get(key);
				if (path != null)
					new File(path).delete();
			};
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Decoded thumbnails are recycled explicitly to release their bitmap memory as soon as the
		// activity goes away.
		if (thumbnails != null) {
			int n = thumbnails.length;
			for (int i=0; i<n; i++) {
				if (thumbnails[i] != null) {
					thumbnails[i].recycle();
					thumbnails[i] = null;
				}
			}
			thumbnails = null;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Only when opened with "come_back" does leaving this screen start at_icon_package_list
		// again; any failure to start it is ignored.
		if (cameBack) {
			try {
				Intent intent = new Intent(this, at_icon_package_list.class);
				intent.putExtra("come_back", true);
				startActivity(intent);
			} catch (Exception e) {
			}
		}
	}
}
