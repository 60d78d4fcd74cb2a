/*
 * Builds an ACTION_SEND intent and starts it through a chooser, expecting a result.
 */
package app.billing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import ccc71.pmw2.R;

public final class ShareHelper {

	public static void share(Activity ctx, Uri uri) {
		// Uses request code 8 and the default subject.
		shareWithSubject(ctx, uri, null, 8);
	}
	
	public static void shareWithSubject(Activity ctx, Uri uri, String subject, int requestCode) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		// A URI is shared as a zip file, otherwise the type is plain text; EXTRA_STREAM is set
		// either way, to null when there is no URI.
		if (uri!=null)
			shareIntent.setType("application/zip");
		else
			shareIntent.setType("text/plain");

		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

		if (subject!=null)
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		else
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.text_share_using,ctx.getString(R.string.app_name)));

		String title = ctx.getString(R.string.text_share_with);

		Intent chooser = Intent.createChooser(shareIntent, title);
		ctx.startActivityForResult(chooser,requestCode);		
	}
}
