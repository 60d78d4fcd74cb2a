/*
 * Checks the translation editor, reached through the settings entry keyed "prefTranslate" with the
 * app language set to fr-rCA. open launches the editor and waits for its adapter, edit changes one
 * key through its dialog, and closeAndWaitForTheSave destroys the editor and polls until the saved
 * file holds one line per key plus a version line. The tests cover edits surviving a reopen, a
 * file with another version line being ignored, the send menu writing a resources XML shared
 * through a FileProvider chooser, and search stepping through matches with wrap-around. position
 * and matches read the adapter's keys, translations, originals and order arrays directly to
 * compute the expected rows.
 */
package ccc71.at.activities;

import static ccc71.start.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
    /**
     * Default locale captured before each test so close can restore it after the French run.
     */
    private final Locale locale = Locale.getDefault();
    /**
     * Held in a field so close can destroy an editor left open; closeAndWaitForTheSave sets it to
     * null after its own teardown.
     */
    private ActivityController<at_translate> controller;

    @Before
    public void frenchApp() throws Exception {
        Host.freshSettings(context);
        Host.freshFileProvider();
        // The stored language is the input that makes the editor work on the Canadian French
        // translation.
        at_settings.getEditor(context).putString("prefKeyLanguage", "fr-rCA").commit();
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
        Locale.setDefault(locale);
    }

    private at_translate open() {
        // Cleared before each opening so the settings screen does not see the startup step as
        // already done.
        StartupHelper.initialized = false;
        at_settings settings = Robolectric.buildActivity(at_settings.class, new Intent(context, at_settings.class)).setup().get();
        ListView entries = settings.getListView();
        // The loop does not stop at the match, so every item with that key is clicked; the editor
        // intent is then taken from the started-activity queue.
        for (int position = 0; position < entries.getAdapter().getCount(); position++) {
            Object item = entries.getAdapter().getItem(position);
            if (item instanceof Preference && "prefTranslate".equals(((Preference) item).getKey()))
                entries.performItemClick(entries.getAdapter().getView(position, null, entries), position, position);
        }
        controller = Robolectric.buildActivity(at_translate.class, shadowOf(settings).getNextStartedActivity()).setup();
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
        // order maps a list position to an index into keys, so the returned value is the list
        // position, not the key's array index.
        for (int i = 0; i < adapter.order.length; i++)
            if (adapter.keys[adapter.order[i]].equals(key)) return i;
        throw new AssertionError(key);
    }

    private static View row(at_translate activity, String key) {
        ListView list = list(activity);
        // Builds a fresh row view for that position instead of reading a laid-out child.
        return list.getAdapter().getView(position(activity, key), null, list);
    }

    /** Edits the key's row through its dialog; the row that was clicked. */
    private static View edit(at_translate activity, String key, String text) {
        View row = row(activity, key);
        row.performClick();
        // The row click opens the edit dialog, which is taken as the latest AlertDialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.translation)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper applies the change before the caller reads the row.
        ShadowLooper.idleMainLooper();
        return row;
    }

    /** Closes the editor and waits until its saved file holds the version line and every key. */
    private File closeAndWaitForTheSave(int keys) {
        // Destroying the editor is what writes the save file.
        controller.pause().stop().destroy();
        controller = null;
        File saved = new File(context.getApplicationInfo().dataDir, "at_translation.txt.fr-CA.txt");
        // A missing file reads as "", which splits into one element, so the wait holds until the
        // file has the version line plus one line per key.
        waitFor(() -> read(saved).split("\n").length == keys + 1);
        return saved;
    }

    /**
     * Any failure, a missing file included, returns "" so the polling caller keeps waiting instead
     * of throwing.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** The list positions whose translation or English original holds the term, in list order. */
    private static List<Integer> matches(at_translate activity, String term) {
        at_translate.TranslationAdapter adapter = adapter(activity);
        List<Integer> found = new ArrayList<>();
        for (int i = 0; i < adapter.order.length; i++) {
            String original = adapter.originals[adapter.order[i]];
            // Translations are lowercased with the default locale and originals with Locale.US,
            // and a null original only skips that side of the test.
            if (adapter.translations[adapter.order[i]].toLowerCase().contains(term) || original != null && original.toLowerCase(Locale.US).contains(term))
                found.add(i);
        }
        return found;
    }

    /** Submits a search; the list position it scrolled to the top. */
    private static int submit(at_translate activity, String query) {
        SearchView search = Host.find(activity.getWindow().getDecorView(), SearchView.class);
        // Passing true submits the query rather than just setting the text.
        search.setQuery(query, true);
        ShadowLooper.idleMainLooper();
        // The first visible position is the row the search scrolled to the top.
        return list(activity).getFirstVisiblePosition();
    }

    private static Intent chooser() {
        Intent[] started = {null};
        waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Non-chooser intents are drained and dropped; the assignment inside the condition
            // stores the match and is never null at that point.
            return next != null && Intent.ACTION_CHOOSER.equals(next.getAction()) && (started[0] = next) != null;
        });
        return started[0];
    }

    /** Lists: the strings beside their English originals; an edit is shown, saved on stop and read back after the untranslated ones. */
    @Test
    public void editsAStringBesideItsEnglishOriginalAndKeepsItAfterAReopen() {
        at_translate activity = open();
        // The title names the target language in French.
        assertEquals("Translation - français", activity.getTitle().toString());
        assertEquals("Support", ((TextView) row(activity, "text_support").findViewById(R.id.original)).getText().toString());
        View row = edit(activity, "text_support", "Assistance");
        assertEquals("Assistance", ((TextView) row.findViewById(R.id.translation)).getText().toString());

        // One save line is expected per key, edited or not.
        closeAndWaitForTheSave(adapter(activity).keys.length);
        activity = open();
        assertEquals("Assistance", ((TextView) row(activity, "text_support").findViewById(R.id.translation)).getText().toString());
        // After the reopen the one edited key sits last, at keys.length - 1, since translated rows
        // follow the untranslated ones.
        assertEquals(adapter(activity).keys.length - 1, position(activity, "text_support"));
    }

    /** Keeps: a file saved under another version is ignored as a whole. */
    @Test
    public void editsSavedByAnOlderVersionAreNotReadBack() throws Exception {
        at_translate activity = open();
        edit(activity, "text_support", "Assistance");
        File saved = closeAndWaitForTheSave(adapter(activity).keys.length);
        String text = read(saved);
        // The saved file opens with the version line and stores each edit as key:text on its own
        // line.
        assertTrue(text.startsWith("version:1.0\n") && text.contains("\ntext_support:Assistance\n"));
        // Only the version line is changed, so any difference on reopening comes from that line
        // alone.
        Files.write(saved.toPath(), text.replace("version:1.0\n", "version:0.9\n").getBytes("UTF-8"));
        activity = open();
        assertEquals("", ((TextView) row(activity, "text_support").findViewById(R.id.translation)).getText().toString());
        // With the file ignored, the key is untranslated and back at its own index in keys.
        assertEquals(Arrays.asList(adapter(activity).keys).indexOf("text_support"), position(activity, "text_support"));
    }

    /** Send: the changed strings as a resources file in <app folder>/support, mailed through the chooser. */
    @Test
    public void sendMailsTheChangedStringsAsAResourceFile() throws Exception {
        at_translate activity = open();
        edit(activity, "text_support", "L'aide & plus");
        edit(activity, "no_permission", "Permission refusée : %s");
        // This third edit, "Debug", does not appear in the expected XML, which counts 2
        // translations.
        edit(activity, "text_debug", "Debug");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));
        Intent mail = chooser().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Translation Request - fr-CA", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Here is my new/updated translation (ccc71.pmw2. - 1.0)"));
        File file = new File(AppPrefs.getAppFolder(context), "support/translation_fr-CA.xml");
        // The attachment must be the content URI the FileProvider gives for that file.
        assertEquals(FileProvider.getUriForFile(context, "ccc71.pmw2.fileprovider", file), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
        String xml = read(file);
        // The apostrophe is escaped as \' and & as &amp;, and the string holding %s is marked
        // formatted="false".
        assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n<!-- update 2 translations -->\n"
                + "<string name=\"no_permission\" formatted=\"false\">Permission refusée : %s</string>\n"
                + "<string name=\"text_support\">L\\'aide &amp; plus</string>\n</resources>\n", xml);
        // The app folder resolves under java.io.tmpdir, so the file is written there.
        assertTrue(file.getCanonicalPath()
                .startsWith(new File(System.getProperty("java.io.tmpdir")).getCanonicalPath()));
    }

    /** Search: from match to match in translations and originals, wrapping to the top; a miss says so. */
    @Test
    public void searchGoesFromMatchToMatchInTranslationsAndOriginalsAndWrapsAround() {
        at_translate activity = open();
        edit(activity, "text_debug", "Débogage du processus");
        // An uppercase query with an accent still finds the edited translation, which becomes the
        // top row.
        assertEquals(position(activity, "text_debug"), submit(activity, "DÉBOGAGE"));
        List<Integer> cpu = matches(activity, "cpu");
        int at = position(activity, "text_debug");
        // One more search than there are matches forces a wrap: with matches 3 and 7 and the start
        // at 5, the expected rows are 7, then 3, then 7.
        for (int i = 0; i <= cpu.size(); i++) {
            int from = at;
            at = cpu.stream().filter(match -> match > from).findFirst().orElse(cpu.get(0));
            assertEquals(at, submit(activity, "CPU"));
        }
        // A miss leaves the list where it was and shows "Nothing found".
        assertEquals(at, submit(activity, "no such text"));
        waitFor(() -> Host.shows(activity.getWindow().getDecorView(), "Nothing found"));
    }
}
