/*
 * Starts MainActivity under Robolectric and checks the state of the first page: the output formats
 * the spinner offers and their order, the save folder under external storage, and a convert button
 * that starts disabled.
 */
package com.drarivio.ebookconverter;

import android.os.Environment;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheMainPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Spinner formats = activity.findViewById(R.id.spinner_format);
        String[] shown = new String[formats.getCount()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = (String) formats.getItemAtPosition(i);
        }
        // Arrays.toString puts the items in brackets with ", " between them, so this checks both
        // which formats are offered and their order.
        assertEquals("[FB2, AZW3, LRF, SNB, RB, PDB, OEB, MOBI, LIT, EPUB]", java.util.Arrays.toString(shown));
        assertEquals("Save to: " + Environment.getExternalStorageDirectory() + "/Converter",
                ((TextView) activity.findViewById(R.id.destDir)).getText().toString());
        assertFalse(activity.findViewById(R.id.convert).isEnabled());
    }
}
