package app.support;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import ccc71.pmw2.R;

public final class ShareHelper {
    public static void shareFile(Activity activity, Uri URI) {
        shareFileWithSubject(activity, URI, null, 8);
    }

    public static void shareFileWithSubject(Activity act, Uri URI, String str, int i) {
        Intent intent = new Intent("android.intent.action.SEND");
        if (URI != null) {
            intent.setType("application/zip");
        } else {
            intent.setType("text/plain");
        }
        intent.putExtra("android.intent.extra.STREAM", URI);
        if (str != null) {
            intent.putExtra("android.intent.extra.SUBJECT", str);
        } else {
            intent.putExtra("android.intent.extra.SUBJECT", act.getString(R.string.text_share_using, act.getString(R.string.app_name)));
        }
        act.startActivityForResult(Intent.createChooser(intent, act.getString(R.string.text_share_with)), i);
    }
}
