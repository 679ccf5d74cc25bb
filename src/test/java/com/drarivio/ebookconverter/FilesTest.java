/*
 * Drives FileManager from the main page's buttons over a fixed tree in external storage: a books
 * folder with two e-books, plus a hidden folder, a hidden file and z.txt at the root. Each result
 * is handed back to MainActivity by hand, and the tests then check the app's list, the files page,
 * the Convert button and the destination label. restartApp builds a second ConverterApp on the
 * same base context to show which values are kept across a start.
 */
package com.drarivio.ebookconverter;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    private File root;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        root = Environment.getExternalStorageDirectory();
        new File(root, "books").mkdirs();
        new File(root, "books/a.epub").createNewFile();
        new File(root, "books/b.fb2").createNewFile();
        // The hidden folder and the hidden file test which hidden entries FileManager shows.
        new File(root, ".hidden").mkdirs();
        new File(root, ".note.txt").createNewFile();
        new File(root, "z.txt").createNewFile();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // starts FileManager as the main page's click does, and returns it with its request
    private FileManager openFileManager(int buttonId) {
        main.findViewById(buttonId).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // FileManager is built from the request intent, so it reads the same Type and list_files
        // extras that main sent.
        return Robolectric.buildActivity(FileManager.class, request).setup().get();
    }

    private void tap(FileManager fm, String name) {
        ListView list = fm.getListView();
        // Finds the position in FileManager's own list, then clicks that row's view the way a
        // user's tap would.
        for (int i = 0; i < fm.list.size(); i++) {
            if (fm.list.get(i).getName().equals(name)) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.row_new_layout).performClick();
                return;
            }
        }
        // Fails the test when the name is not in the folder currently shown.
        throw new AssertionError(name + " not listed");
    }

    private void returnToMain(FileManager fm) {
        fm.findViewById(R.id.button_seldir).performClick();
        // The same button ends both modes; its result code and intent are passed on, keyed by fm's
        // own request intent.
        shadowOf(main).receiveResult(fm.getIntent(), shadowOf(fm).getResultCode(), shadowOf(fm).getResultIntent());
        // Runs work posted to the main thread so the views reflect the result.
        idleMainLooper();
    }

    private ConverterApp restartApp() {
        ConverterApp fresh = new ConverterApp();
        // attach through reflection gives the new app the same base context, so its onCreate reads
        // what the first app stored.
        ReflectionHelpers.callInstanceMethod(fresh, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        fresh.onCreate();
        return fresh;
    }

    @Test
    public void addFilesListsThemAndEnablesConvert() {
        FileManager fm = openFileManager(R.id.add_files);
        // Tapping a folder opens it, and tapping a file selects it.
        tap(fm, "books");
        tap(fm, "a.epub");
        tap(fm, "b.fb2");
        returnToMain(fm);

        ConverterApp app = (ConverterApp) main.getApplication();
        assertEquals(2, app.getListFiles().size());
        ListView files = app.getFiles().getView().findViewById(android.R.id.list);
        // The files page lists both files, in the order they were tapped.
        assertEquals(2, files.getAdapter().getCount());
        assertEquals("a.epub", ((Model) files.getAdapter().getItem(0)).getName());
        assertEquals("b.fb2", ((Model) files.getAdapter().getItem(1)).getName());
        assertTrue(main.findViewById(R.id.convert).isEnabled());
    }

    @Test
    public void addFilesAfterTheScreenIsRecreated() {
        // recreate() replaces the activity, so the check below shows that results still reach a
        // page the fragment manager holds.
        main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        FileManager fm = openFileManager(R.id.add_files);
        tap(fm, "books");
        tap(fm, "a.epub");
        returnToMain(fm);

        FragmentFiles files = ((ConverterApp) main.getApplication()).getFiles();
        assertTrue(main.getSupportFragmentManager().getFragments().contains(files));
        assertEquals(1, ((ListView) files.getView().findViewById(android.R.id.list)).getAdapter().getCount());
        assertTrue(main.findViewById(R.id.convert).isEnabled());
    }

    @Test
    public void destinationIsShownAndKept() {
        FileManager fm = openFileManager(R.id.select_dir);
        tap(fm, "books");
        returnToMain(fm);

        String books = new File(root, "books").getAbsolutePath();
        // The label adds the Save to: prefix, and the path itself is still there for a freshly
        // started app.
        assertEquals("Save to: " + books, ((TextView) main.findViewById(R.id.destDir)).getText().toString());
        assertEquals(books, restartApp().getSdestDir());
    }

    @Test
    public void formatIsKeptAcrossAStart() {
        Spinner formats = main.findViewById(R.id.spinner_format);
        // Index 7 is MOBI; after the callback runs it is stored for a fresh app, and a new
        // activity's spinner opens on it.
        formats.setSelection(7);
        idleMainLooper();
        assertEquals("MOBI", restartApp().getOutput_format());

        Spinner again = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.spinner_format);
        idleMainLooper();
        assertEquals("MOBI", again.getSelectedItem());
    }

    @Test
    public void fileManagerRules() {
        FileManager files = openFileManager(R.id.add_files);
        List<String> names = new ArrayList<>();
        for (Model m : files.list) {
            names.add(m.getName());
        }
        // hidden folders are left out, hidden files kept; folders come before files
        assertEquals("[.., books, .note.txt, z.txt]", names.toString());

        // in folder mode the storage root has no ".." and lists no files
        FileManager folders = openFileManager(R.id.select_dir);
        // Only books remains: no "..", no hidden folder and no files.
        assertEquals(1, folders.list.size());
        assertEquals("books", folders.list.get(0).getName());
    }
}
