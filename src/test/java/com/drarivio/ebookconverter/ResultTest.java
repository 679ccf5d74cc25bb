/*
 * Drives the results page of MainActivity under Robolectric. Each test puts a Model into the
 * application's result list and sends the "fragmentupdater" broadcast. It then taps the first row
 * and presses a dialog button. Open, share and delete are judged by the intents started and by the
 * file and row left behind. Row texts are read from the adapter for each state. setUp gives every
 * test a new activity, an empty book.mobi in the app's save folder and empty FileProvider roots.
 */
package com.drarivio.ebookconverter;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class ResultTest {

    private MainActivity main;
    private ConverterApp app;
    private File book;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots from the first call, and each test has its own storage folder
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The cached map is cleared in place, so FileProvider has to build its roots again from
        // this test's storage folder.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (ConverterApp) main.getApplication();
        // A successful result points at this file, and the URI checks test the end of its path.
        book = new File(app.getSdestDir(), "book.mobi");
        book.getParentFile().mkdirs();
        book.createNewFile();
    }

    // a result as ConvertIntentService leaves it, then the broadcast that updates the pages
    private Model result(int state, boolean success, String id, boolean connected) {
        Model m = new Model("/books/book.epub");
        m.setState_converter(state);
        m.setSuccessConvert(success);
        m.setId_converter(id);
        m.setState_connect(connected);
        // A failed result has an empty file name; a successful one has the test book's path, which
        // its row shows after "Result: ".
        m.setResult_fullname(success ? book.getAbsolutePath() : "");
        app.getList_result().add(m);
        // The broadcast makes the pages read the list again; idling the main looper lets the
        // receiver run before the caller looks at the list.
        main.sendBroadcast(new Intent("fragmentupdater"));
        idleMainLooper();
        return m;
    }

    private ListView results() {
        return app.getResult().getView().findViewById(android.R.id.list);
    }

    private AlertDialog tapResult() {
        // Position 0 is the first row. Each test that taps has added one result, so that row is
        // its result.
        results().performItemClick(null, 0, 0);
        idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idleMainLooper();
    }

    // the rating prompt's counts reached through feedback itself: more than 10 good conversions,
    // then starts up to a third one, and two successes and a viewed file in that run
    static feedback qualifyingFeedback(Context context) {
        String id = context.getString(R.string.app_id);
        feedback fb = new feedback(id, context);
        // Eleven increments take the good-conversion count past 10.
        for (int i = 0; i < 11; i++) {
            fb.IncGoodConverter();
        }
        // The body is empty because the work is in the condition. Each new feedback for the id is
        // checked, and the loop stops at the first one whose count is a multiple of 3. For
        // example, counts of 5 and then 6 stop at 6.
        while ((fb = new feedback(id, context)).count % 3 != 0) {
        }
        // These increments and setView_file go to the instance the loop stopped on, as the
        // successes and viewed file of that run.
        fb.IncGoodConverter();
        fb.IncGoodConverter();
        fb.setView_file(1);
        return fb;
    }

    @Test
    public void openShowsTheToastWithoutAViewerAndStartsOne() throws Exception {
        result(2, true, "id1", true);
        press(tapResult(), DialogInterface.BUTTON_POSITIVE);
        // No activity can view the file yet, so the app shows a toast and starts nothing.
        assertEquals(main.getString(R.string.no_open_file), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        ComponentName viewer = new ComponentName("org.example.reader", "org.example.reader.Read");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType("application/x-mobipocket-ebook");
        // This registers a viewer for MOBI content URIs, so the second press resolves the VIEW
        // intent to it.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        press(tapResult(), DialogInterface.BUTTON_POSITIVE);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("content", started.getData().getScheme());
        // The book goes out as a content URI under the app's provider authority, not as a file
        // path.
        assertEquals("com.drarivio.ebookconverterpro.provider", started.getData().getAuthority());
        assertTrue(started.getData().getPath().endsWith("/book.mobi"));
    }

    @Test
    public void shareStartsAChooser() {
        result(2, true, "id1", true);
        press(tapResult(), DialogInterface.BUTTON_NEGATIVE);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.drarivio.ebookconverterpro.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/book.mobi"));
        // Without the read grant, the app picked in the chooser could not open the content URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void deleteRemovesTheFileAndItsRow() {
        result(2, true, "id1", true);
        assertEquals(1, results().getAdapter().getCount());
        // The neutral button deletes the book: the file on disk and its row both go.
        press(tapResult(), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(book.exists());
        assertEquals(0, results().getAdapter().getCount());
    }

    @Test
    public void eachResultShowsItsStatus() {
        // The rows keep list order. States 0 and 1 come before any result. State 2 is then split
        // by success, by the id "not support", by no connection, and by any other failure.
        result(0, false, null, true);
        result(1, false, null, true);
        result(2, true, "id1", true);
        result(2, false, "not support", true);
        result(2, false, null, false);
        result(2, false, "error", true);
        String[] expected = {"In queue", "Converting…", "Result: " + book.getAbsolutePath(), "Not supported",
                "No internet connection", "Error converting, please contact us"};
        ListView list = results();
        for (int i = 0; i < expected.length; i++) {
            // A null convertView makes the adapter build each row afresh, so the text checked is
            // what it sets for that position.
            TextView output = list.getAdapter().getView(i, null, list).findViewById(R.id.output);
            assertEquals(expected[i], output.getText().toString());
        }
    }

    @Test
    public void ratingPromptShowsWhenItsRulesHoldAndNoStopsIt() {
        ConverterApp app = (ConverterApp) RuntimeEnvironment.getApplication();
        app.setFb(qualifyingFeedback(app));
        // The prompt comes from starting an activity after setFb, so a second MainActivity is
        // built, and its dialog is the latest one recorded.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(app.getString(R.string.feedback), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());

        // Neutral is the refusal. A new feedback with qualifying counts still reports isShow
        // false, so the refusal is kept beyond this instance.
        press(prompt, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(qualifyingFeedback(app).isShow());
    }
}
