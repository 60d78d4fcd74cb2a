/*
 * Downloads a URL into a file under the app's external "apk" files directory, or its cache
 * directory, and reports progress and the outcome to a DownloadListener. doInBackground runs the
 * copy and publishes (bytes so far, total) pairs, which onProgressUpdate forwards to the listener.
 * onPostExecute then hands the listener the path and success flag set during the copy. Both values
 * are written by the background step, so they only mean something once it has run.
 */
package app.billing;

import android.content.Context;
import android.util.Log;

import app.billing.FileDownloader.DownloadListener;
import ccc71.lib.lib3c;
import ccc71.utils.android.BackgroundTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DownloadTask extends BackgroundTask {
	final Context context;
	final boolean useExternal;
	final String url;
	final DownloadListener listener;
	/**
	 * Stays false if an exception occurs, or if the task's future was cancelled before the copy
	 * finished.
	 */
	boolean downloadOk;
	String downloadPath;
	
	public DownloadTask(boolean external, Context ctx, String url, DownloadListener listener) {
		useExternal = external;
		context = ctx;
		this.url = url;
		this.listener = listener;
	}

	/**
	 * Names the file after the URL's last segment, streams the response into it, then sets the
	 * file to mode 644. Always returns null; the results go out through downloadPath and
	 * downloadOk.
	 */
	private Void downloadFile() {
		if (useExternal) {
			File outDir = context.getExternalFilesDir("apk");
			// getExternalFilesDir returns null when external storage is unavailable, so the cache
			// directory is used instead.
			if (outDir == null)
				outDir = context.getCacheDir();
			downloadPath = outDir.getPath() + "/" + url.substring(url.lastIndexOf('/'));
		}
		else downloadPath = context.getCacheDir().getPath() + "/" + url.substring(url.lastIndexOf('/'));
		HttpURLConnection urlConnection = null;
		BufferedInputStream inStream = null;
		BufferedOutputStream outStream = null;
		try {
			Log.d("android_tuner", "Downloading "+url+" to "+downloadPath);
			URL fileUrl = new URL(url);
			urlConnection = (HttpURLConnection) fileUrl.openConnection();
			// getContentLength is -1 when the server sends no length, and the listener then
			// receives -1 as the total.
			int total = urlConnection.getContentLength();
			publishProgress(new Integer[]{0, total});
			inStream = new BufferedInputStream(fileUrl.openStream());
			outStream = new BufferedOutputStream(new FileOutputStream(downloadPath));

			// The buffer is about one hundredth of the size, but at least 1024 bytes. A
			// 500000-byte file reads in 5000-byte chunks; a 50000-byte or unknown-length file
			// reads in 1024-byte chunks.
			int readsize = total / 100;
			if (readsize <= 1024)
				readsize = 1024;
			int streamSize = 0;
			final byte data[] = new byte[readsize];
			int count;
			// Checking for cancellation on each pass stops the copy early and leaves the partial
			// file on disk.
			while ((count = inStream.read(data)) > 0 && !future.isCancelled()) {
				outStream.write(data, 0, count);
				streamSize += count;
				publishProgress(new Integer[]{streamSize, total});
			}
			lib3c.chmod(context, false, false, "644", downloadPath);
			// A cancel that lands after the loop still marks the download as failed.
			downloadOk = !future.isCancelled();
		} catch (Exception e) {
			Log.e("android_tuner", "Failed to download "+url, e);
			downloadOk = false;
		} finally {
			// Each close has its own try, so a failure closing the input still lets the output and
			// the connection be closed.
			try {
				if (inStream != null) inStream.close();
			} catch (IOException ignored) {}
			try {
				if (outStream != null) outStream.close();
			} catch (IOException ignored) {}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return null;
	}

	@SuppressWarnings({ "unchecked", "cast" })
	@Override
	public final Object doInBackground(Object... args) {
		return downloadFile();
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void onProgressUpdate(Object... args) {
		if (listener != null) listener.onProgress(((Integer[])args)[0], ((Integer[])args)[1]);
	}

	@Override
	public final void onPostExecute(Object result) {
		if (listener != null) listener.onResult(downloadPath, downloadOk);
	}
		
}
