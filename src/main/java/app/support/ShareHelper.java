/*
 * Opens the system chooser to send content. It types the intent as a zip when a Uri is given and
 * as plain text otherwise, and it uses a subject built from string resources when none is passed.
 */
package app.support;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import ccc71.pmw2.R;

public final class ShareHelper {
    public static void shareFile(Activity activity, Uri URI) {
        // Uses request code 8, which the activity later sees in onActivityResult.
        shareFileWithSubject(activity, URI, null, 8);
    }

    public static void shareFileWithSubject(Activity activity, Uri uri, String subject, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (uri != null) {
            intent.setType("application/zip");
        } else {
            intent.setType("text/plain");
        }
        // EXTRA_STREAM is added even when uri is null.
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        } else {
            intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.text_share_using, activity.getString(R.string.app_name)));
        }
        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.text_share_with)), requestCode);
    }
}
