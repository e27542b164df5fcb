/*
 * Robolectric tests for SettingsActivity covering its BPM-limit spinner, the export and import of
 * the stored script list through document pickers, and its toolbar up arrow. Each test reaches the
 * activity's state through the same shared-preferences file, so values must be committed before
 * open() builds a fresh screen that reads them. pick() stands in for the system picker by
 * answering the started request with a temporary file's URI and then draining the main looper. The
 * tests then check the stored string, the written file or the latest toast.
 */
package com.draverex.genshinMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Preference key holding the script list as a JSON array of strings, each shaped "title||body"
     * in these tests.
     */
    private static final String SCRIPTS_KEY = "bowie_moonage daydream";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Opens the preference file named by preference_file_key, the file the activity is expected to
     * read and write.
     */
    private SharedPreferences preferences() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    private SettingsActivity open() {
        // Every call builds a new instance; visible() attaches the window so findViewById and
        // clicks behave as on a device.
        return Robolectric.buildActivity(SettingsActivity.class).setup().visible().get();
    }

    private String selectedBpm(Activity activity) {
        return ((Spinner) activity.findViewById(R.id.spinner_BPM_limit)).getSelectedItem().toString();
    }

    /** Clicks the button and answers the picker that it started with the file. */
    private IntentForResult pick(Activity activity, int button, File file) {
        // The click must start an activity for result; otherwise the next line gets null and the
        // test fails there.
        activity.findViewById(button).performClick();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Idling runs the work posted by the result handler, such as the toast the tests inspect.
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    /**
     * Writes the text to a new temporary file and imports it on a fresh screen, also checking the
     * picker request.
     */
    private void importText(String text) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        IntentForResult started = pick(open(), R.id.button_import_scripts, file);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        assertEquals("application/json", started.intent.getType());
        assertEquals(2222, started.requestCode);
    }

    @Test
    public void opensWithUpArrowAndStoredBpmLimit() {
        // The spinner shows the stored number plus fifty: 250 stored shows "300".
        preferences().edit().putInt("max_bpm_slider", 250).commit();
        SettingsActivity activity = open();
        ActionBar bar = activity.getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("300", selectedBpm(activity));

        // With no stored value, the default shown is "250".
        preferences().edit().clear().commit();
        assertEquals("250", selectedBpm(open()));
    }

    @Test
    public void choosingBpmLimitStoresItLessFifty() {
        SettingsActivity activity = open();
        ((Spinner) activity.findViewById(R.id.spinner_BPM_limit)).setSelection(4);
        // Idling lets the spinner's selection listener run before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Index 4 shows "350", and fifty less, 300, is stored; reopening shows 350 again.
        assertEquals(300, preferences().getInt("max_bpm_slider", 0));
        assertEquals("350", selectedBpm(open()));
    }

    @Test
    public void exportWritesStoredScriptsToChosenDocument() throws Exception {
        preferences().edit().putString(SCRIPTS_KEY, "[\"A||{}\",\"B||{}\"]").commit();
        // The file is not created here; the export must create and fill it.
        File file = new File(folder.getRoot(), "scripts.json");
        SettingsActivity activity = open();
        IntentForResult started = pick(activity, R.id.button_export_scripts, file);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
        assertEquals("application/json", started.intent.getType());
        assertEquals("scripts", started.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(1111, started.requestCode);
        // The stored string is written unchanged.
        assertEquals("[\"A||{}\",\"B||{}\"]", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(activity.getString(R.string.finishedExport), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importMergesScriptsByTitle() throws Exception {
        preferences().edit().putString(SCRIPTS_KEY, "[\"A||1\",\"B||1\"]").commit();
        // Imported "B" replaces the stored "B", "A" keeps its place and the new "C" is appended
        // after it.
        importText("[\"B||2\",\"C||1\"]");
        assertEquals("[\"A||1\",\"B||2\",\"C||1\"]", preferences().getString(SCRIPTS_KEY, null));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.importedToast), ShadowToast.getTextOfLatestToast());

        // An empty array is rejected and leaves the store untouched.
        importText("[]");
        assertEquals("[\"A||1\",\"B||2\",\"C||1\"]", preferences().getString(SCRIPTS_KEY, null));
        assertEquals("Error:Problem with the json", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importFillsAnEmptyStore() throws Exception {
        importText("[\"A||1\",\"B||1\"]");
        assertEquals("[\"A||1\",\"B||1\"]", preferences().getString(SCRIPTS_KEY, null));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.importedToast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importOfTextThatIsNotAListOfStringsShowsTheError() throws Exception {
        importText("{\"a\":1}");
        assertNull(preferences().getString(SCRIPTS_KEY, null));
        assertEquals("Error:Problem with the json", ShadowToast.getTextOfLatestToast());

        // One entry lacking "||" rejects the whole file, including the valid entry before it.
        importText("[\"A||1\",\"no title separator\"]");
        assertNull(preferences().getString(SCRIPTS_KEY, null));
        assertEquals("Error:Problem with the json", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upArrowClosesTheScreen() {
        SettingsActivity activity = open();
        Toolbar toolbar = activity.findViewById(R.id.my_settings_toolbar);
        ArrayList<View> arrow = new ArrayList<>();
        // The navigation button has no id, so it is found by its content description.
        toolbar.findViewsWithText(arrow, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        arrow.get(0).performClick();
        assertTrue(activity.isFinishing());
    }
}
