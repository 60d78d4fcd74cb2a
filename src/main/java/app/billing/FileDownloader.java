/*
 * Declares the callback that receives download progress and the final path with its success flag.
 */
package app.billing;

public final class FileDownloader {

	public interface DownloadListener {
		void onResult(String path, boolean ok);
		void onProgress(int progress, int total);
	}
}
