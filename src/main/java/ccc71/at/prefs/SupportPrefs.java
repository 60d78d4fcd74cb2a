package ccc71.at.prefs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;

import app.billing.AppUtils;
import app.billing.MailReport;
import app.billing.ProcessWrapper;
import ccc71.cpu.ShellRunner;
import ccc71.pmw2.R;
import ccc71.utils.android.ProgressTask;

/**
 * What the support tab keeps and runs: the log capture that its debug button starts (one per
 * process) and the support mail.
 */
public final class SupportPrefs {

    /** The running logcat capture, or null until the debug button starts one. */
    public static ProcessWrapper debugProcess = null;

    /**
     * The support mail, prepared behind a progress entry: the app, the device and root in
     * <app folder>/support/support.txt, with the debug capture when there is one, handed to the
     * mail chooser.
     */
    public static final class AsyncSupport extends ProgressTask {
        private final Context context;
        private MailReport report;

        public AsyncSupport(Context activity, String title, Context context) {
            super(activity, title);
            this.context = context;
        }

        @Override
        protected void doWork() {
            report = new MailReport(context);
            String folder = AppPrefs.getAppFolder(context) + "/support/";
            String version = "0.1";
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                version = info.versionName;
            } catch (Exception e) {
                Log.w("android_tuner", "No package information for the support mail", e);
            }
            report.recipient = "support@vendor.example";
            report.subject = "Support Request - " + context.getPackageName() + " " + version;
            BufferedWriter out = report.createWriter(folder + "support.txt");
            if (out != null) {
                try {
                    out.write("Application: " + context.getPackageName() + " " + version + "\n");
                    out.write("Device: " + Build.MANUFACTURER + " " + Build.MODEL + " (" + AppUtils.getArch() + ")\n");
                    out.write("Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n");
                    out.write("Root: " + ShellRunner.suAvailable + "\n");
                    out.close();
                } catch (Exception e) {
                    Log.e("android_tuner", "Failed to prepare support information", e);
                } finally {
                    try {
                        out.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            File debug = new File(folder + "debug.txt");
            if (debug.exists())
                report.attachments.add(debug.getAbsolutePath());
            report.body.append("Here is my support request (").append(context.getPackageName()).append(" - ").append(version).append(")\r\n\r\n");
        }

        @Override
        protected void dismissProgress(Void result) {
            super.dismissProgress(result);
            report.send(context.getString(R.string.text_support));
        }
    }
}
