/*
 * Checks the BMP settings round trip from the main page through the bmp screen and back into
 * ConverterApp, and how ICO rows become upload form fields. Each test starts a fresh MainActivity
 * with BMP as the output format, so the configure click opens bmp instead of returning. The ICO
 * test drives ConverterHTTP directly against a local HTTPS MockWebServer.
 */
package com.drarivio.ebookconverter;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.drarivio.ebookconverter.imageconverter.bmp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BmpTest {

    private MainActivity main;
    private ConverterApp app;
    private Intent request;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (ConverterApp) main.getApplication();
        // Must be set before open() clicks, because onConfigureImage returns for any format but
        // BMP.
        app.setOutput_format("BMP");
    }

    private bmp open() {
        main.findViewById(R.id.configureImage).performClick();
        // The started intent is kept in request so that the screen's result can later be delivered
        // to main against it.
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(bmp.class, request).setup().get();
    }

    @Test
    public void saveReturnsTheNewSettingsTaggedBmp() {
        bmp screen = open();
        Spinner bpp = screen.findViewById(R.id.spinner_bpp);
        Spinner quant = screen.findViewById(R.id.spinner_quant);
        CheckBox dithering = screen.findViewById(R.id.checkBox_dithering);
        // The screen opens on the defaults ImageConverter sets for BMP.
        assertEquals("24 (True color)", bpp.getSelectedItem());
        assertEquals("8", quant.getSelectedItem());
        assertFalse(dithering.isChecked());

        // Indexes 6 and 3 yield bpp 8 and quant 5 in the returned rows, while rows_order stays
        // bottom_top because nothing changes it.
        bpp.setSelection(6);
        quant.setSelection(3);
        dithering.setChecked(true);
        screen.findViewById(R.id.convert).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result is handed to main by hand and lands in onActivityResult under RESULT_CONFIG.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertArrayEquals(new String[][]{{"bpp", "8"}, {"rows_order", "bottom_top"}, {"quant", "5"}, {"dithering", "yes"}},
                app.getImg().getSettings("BMP"));
    }

    @Test
    public void cancelReturnsNothing() {
        bmp screen = open();
        ((Spinner) screen.findViewById(R.id.spinner_bpp)).setSelection(0);
        screen.findViewById(R.id.back).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertNull(shadowOf(screen).getResultIntent());
        // No result reached main, so the stored BMP row still says 24 even though the spinner was
        // changed.
        assertEquals("24", app.getImg().getSettings("BMP")[0][1]);
    }

    @Test
    public void icoRowsBecomeBppAndSizesFields() throws Exception {
        MockWebServer server = new MockWebServer();
        ConvertTest.serveHttps(server);
        server.start();
        // The first reply answers GetIP with the host; the second fails the upload with 500, so
        // uploadFile returns error, and only the body that was sent is checked.
        server.enqueue(new MockResponse().setBody("localhost:" + server.getPort()));
        server.enqueue(new MockResponse().setResponseCode(500));
        File icon = new File(Environment.getExternalStorageDirectory(), "a.png");
        Files.write(icon.toPath(), new byte[]{1, 2, 3});
        Model m = new Model(icon.getAbsolutePath());
        m.setOutput_format("ICO");
        // Points ConverterHTTP at the mock server; the property is cleared in finally so it cannot
        // leak into other tests.
        System.setProperty("converter.server", "https://localhost:" + server.getPort());
        try {
            ConverterHTTP http = new ConverterHTTP(app.getSdestDir(), ConverterApp.getUrl_php());
            assertTrue(http.GetIP());
            assertEquals("error", http.uploadFile(m, app.getImg().getSettings("ICO")));
        } finally {
            System.clearProperty("converter.server");
        }

        // Skips the IP request, so the next recorded request is the upload.
        server.takeRequest();
        String body = server.takeRequest().getBody().readUtf8();
        server.shutdown();
        List<String> fields = new ArrayList<>();
        // For each multipart part, takes its name and the first line after the part's headers as
        // name=value.
        Matcher field = Pattern.compile("; name=\"([^\"]+)\"\r\n(?:[^\r\n]+\r\n)*\r\n([^\r\n]*)").matcher(body);
        while (field.find()) {
            fields.add(field.group(1) + "=" + field.group(2));
        }
        // The stored ICO rows are sent as: Color 1 becomes bpp 32, and only the sizes set to 1
        // (16, 32 and 48) appear as sizes[].
        assertEquals("[output_format=ICO, bpp=32, sizes[]=16, sizes[]=32, sizes[]=48]", fields.toString());
    }
}
