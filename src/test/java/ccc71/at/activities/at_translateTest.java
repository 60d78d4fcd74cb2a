package ccc71.at.activities;

import static ccc71.start.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import ccc71.at.StartupHelper;
import ccc71.at.prefs.AppPrefs;
import ccc71.at.prefs.at_settings;
import ccc71.pmw2.R;
import ccc71.start.Host;

/**
 * The translation editor, opened by its intent with the app's language set to Canadian French.
 */
@RunWith(RobolectricTestRunner.class)
public class at_translateTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();
    private ActivityController<at_translate> controller;

    @Before
    public void frenchApp() {
        Host.freshSettings(context);
        at_settings.getEditor(context).putString("prefKeyLanguage", "fr-rCA").commit();
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
        Locale.setDefault(locale);
    }

    private at_translate open() {
        StartupHelper.initialized = false;
        controller = Robolectric.buildActivity(at_translate.class, new Intent(context, at_translate.class)).setup();
        ListView list = list(controller.get());
        waitFor(() -> list.getAdapter() != null);
        return controller.get();
    }

    private static ListView list(at_translate activity) {
        return (ListView) activity.findViewById(R.id.translation_table);
    }

    private static at_translate.TranslationAdapter adapter(at_translate activity) {
        return (at_translate.TranslationAdapter) list(activity).getAdapter();
    }

    /** The list position that shows this key. */
    private static int position(at_translate activity, String key) {
        at_translate.TranslationAdapter adapter = adapter(activity);
        for (int i = 0; i < adapter.order.length; i++)
            if (adapter.keys[adapter.order[i]].equals(key)) return i;
        throw new AssertionError(key);
    }

    private static View row(at_translate activity, String key) {
        ListView list = list(activity);
        return list.getAdapter().getView(position(activity, key), null, list);
    }

    @Test
    public void editsAStringBesideItsEnglishOriginalAndKeepsItAfterAReopen() {
        at_translate activity = open();
        assertEquals("Translation - français", activity.getTitle().toString());
        View row = row(activity, "text_support");
        assertEquals("Support", ((TextView) row.findViewById(R.id.original)).getText().toString());
        row.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.translation)).setText("Assistance");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Assistance", ((TextView) row.findViewById(R.id.translation)).getText().toString());

        controller.pause().stop().destroy();
        File saved = new File(context.getApplicationInfo().dataDir, "at_translation.txt.fr-CA.txt");
        waitFor(saved::exists);
        activity = open();
        assertEquals("Assistance", ((TextView) row(activity, "text_support").findViewById(R.id.translation)).getText().toString());
    }

    private static void edit(at_translate activity, String key, String text) {
        row(activity, key).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.translation)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void sendMailsTheChangedStringsAsAResourceFile() throws Exception {
        at_translate activity = open();
        edit(activity, "text_support", "L'aide & plus");
        edit(activity, "no_permission", "Permission refusée : %s");
        edit(activity, "text_debug", "Debug");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));
        Intent mail = waitForStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Translation Request - fr-CA", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Here is my new/updated translation (ccc71.pmw2. - 1.0)"));
        Uri attachment = (Uri) mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        String xml = new java.util.Scanner(context.getContentResolver().openInputStream(attachment), "UTF-8").useDelimiter("\\A").next();
        assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n<!-- update 2 translations -->\n"
                + "<string name=\"no_permission\" formatted=\"false\">Permission refusée : %s</string>\n"
                + "<string name=\"text_support\">L\\'aide &amp; plus</string>\n</resources>\n", xml);
        assertTrue(new File(AppPrefs.getAppFolder(context), "support/translation_fr-CA.xml").getCanonicalPath()
                .startsWith(new File(System.getProperty("java.io.tmpdir")).getCanonicalPath()));
    }

    private Intent waitForStarted() {
        Intent[] started = {null};
        waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && Intent.ACTION_CHOOSER.equals(next.getAction()) && (started[0] = next) != null;
        });
        return started[0];
    }
}
