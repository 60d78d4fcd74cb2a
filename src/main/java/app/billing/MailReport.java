/*
 * Collects an email report's subject, recipient, body text and files written through createWriter,
 * and hands them to the system share chooser. Each createWriter call records its file as an
 * attachment before opening it. send does nothing until at least one attachment is recorded. Files
 * are shared as URIs from AppUtils.getUriForFile, with the read-URI grant flag set on the chooser
 * intent.
 */
package app.billing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public final class MailReport {

    public StringBuilder body;
    public String subject ;
    public String recipient ;

    private Context context ;
    public List<String> attachments ;
    public MailReport(Context context)
    {
        /* report parameters */
        this.body = new StringBuilder();
        this.subject = null;
        this.recipient = null;
        this.attachments = new ArrayList<>();
        // Keeping the application context avoids holding an activity, which is why sendEmail must
        // add FLAG_ACTIVITY_NEW_TASK when starting the chooser.
        this.context = context.getApplicationContext();
    }

    /**
     * Creates missing parent directories and truncates the file. The path is recorded as an
     * attachment even when opening fails, and null is returned in that case, so callers must check
     * for it.
     */
    public BufferedWriter createWriter(String file)
    {
        File dump = new File(file);
        File parent = dump.getParentFile();
        if (!parent.exists() || !parent.isDirectory())
        {
            parent.mkdirs();
        }

        attachments.add(dump.getAbsolutePath());

        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(dump, false),100);
        } catch (Exception e) {
            writer = null;
        }
        return writer;
    }

    public void send(String title)
    {
        if (attachments == null || attachments.size() == 0) return;

        // Send the data
        sendEmail(context, recipient, subject, body.toString(),
                attachments, title);
    }

    private static void sendEmail(Context context, String to,
                                 String subject, String body,
                                 List<String> localFiles, String text) {
        Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, body);

        // Files whose URI can't be built are skipped without notice, so the mail may carry fewer
        // attachments than were recorded.
        if (localFiles != null && localFiles.size() != 0) {
            ArrayList<Uri> uris = new ArrayList<>();
            for (String file : localFiles) {
                try{
                    Uri uri = AppUtils.getUriForFile(context, new File(file));
                    uris.add(uri);
                } catch (Exception e) {
                    // File does not exist
                }
            }
            email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }

        Intent intent = Intent.createChooser(email, text);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
