/*
 * Runs whole conversions against a local HTTPS MockWebServer that plays the converter: /ip.txt
 * names the host to upload to, /upload.php records the body and replies with an id, and
 * /upload/id1/index.php returns the converted bytes. Tests change host, uploadReply and
 * disposition before converting to steer these replies, and the converter.server property decides
 * where the app connects first. convert() takes the same path a user does, through MainActivity's
 * results and ConvertIntentService, and the tests then check the saved files, the listed results,
 * the notification and the Convert button.
 */
package com.drarivio.ebookconverter;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class ConvertTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * Upload bodies in arrival order, so a test can count the uploads or search one of them for
     * the format.
     */
    private final List<String> uploads = new ArrayList<>();
    /**
     * What /ip.txt returns; it is set once the port is known, and a test can point it at a closed
     * port to make the upload fail.
     */
    private String host;
    /**
     * The default id1 matches the only download path the dispatcher serves.
     */
    private String uploadReply = "id1";
    /**
     * null sends the download without a Content-Disposition header.
     */
    private String disposition = "attachment; filename=\"x.mobi\"";
    private MainActivity main;
    private ConverterApp app;
    private File epub;
    private File fb2;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Paths are matched exactly; any other request gets 404.
                if (request.getPath().equals("/ip.txt")) {
                    return new MockResponse().setBody(host);
                }
                if (request.getPath().equals("/upload.php")) {
                    uploads.add(request.getBody().readUtf8());
                    return new MockResponse().setBody(uploadReply);
                }
                if (request.getPath().equals("/upload/id1/index.php")) {
                    MockResponse download = new MockResponse().setBody("converted");
                    return disposition == null ? download : download.setHeader("Content-Disposition", disposition);
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        serveHttps(server);
        server.start();
        host = "localhost:" + server.getPort();
        // Every test starts on the mock server; the offline tests override this with a closed
        // local port.
        System.setProperty("converter.server", "https://" + host);
        File books = new File(Environment.getExternalStorageDirectory(), "books");
        books.mkdirs();
        epub = new File(books, "book.epub");
        fb2 = new File(books, "other.fb2");
        Files.write(epub.toPath(), "epub".getBytes(StandardCharsets.UTF_8));
        Files.write(fb2.toPath(), "fb2".getBytes(StandardCharsets.UTF_8));
        // The activity is built only after the property is set and both books exist.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (ConverterApp) main.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("converter.server");
        server.shutdown();
    }

    // the server speaks HTTPS only, and the app's clients trust its certificate: OkHttp through
    // the default trust store, HttpURLConnection through its default socket factory
    static void serveHttps(MockWebServer server) throws Exception {
        // A self-signed certificate for localhost, which is also added as the one trusted
        // certificate.
        HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        HandshakeCertificates certificates = new HandshakeCertificates.Builder()
                .heldCertificate(localhost).addTrustedCertificate(localhost.certificate()).build();
        server.useHttps(certificates.sslSocketFactory(), false);
        HttpsURLConnection.setDefaultSSLSocketFactory(certificates.sslSocketFactory());
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("localhost", localhost.certificate());
        // The store goes to a temporary file because the trustStore property takes a path.
        File store = File.createTempFile("trusted", ".p12");
        try (FileOutputStream out = new FileOutputStream(store)) {
            trusted.store(out, "trusted".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "trusted");
    }

    // adds the files as FileManager returns them, presses Convert and runs the service it starts
    private void convert(File... files) {
        List<String> paths = new ArrayList<>();
        for (File f : files) {
            paths.add(f.getAbsolutePath());
        }
        main.findViewById(R.id.add_files).performClick();
        // FileManager is never run; its result is faked with the chosen paths in list_files.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putStringArrayListExtra("list_files", new ArrayList<>(paths)));
        main.findViewById(R.id.convert).performClick();
        Launch.runStartedServices(app);
    }

    private String notificationText() {
        // The conversion's notification is looked up by id 1.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private int resultsShown() {
        ListView results = app.getResult().getView().findViewById(android.R.id.list);
        // The list has no adapter until results arrive, so that case counts as zero rows.
        return results.getAdapter() == null ? 0 : results.getAdapter().getCount();
    }

    @Test
    public void conversionSavesTheBookAndListsIt() throws Exception {
        ((Spinner) main.findViewById(R.id.spinner_format)).setSelection(7);
        // Lets the spinner's selection callback run so the format is stored before converting.
        idleMainLooper();
        convert(epub);

        // Named book.mobi: the source's base name with the new extension, not the x from the
        // Content-Disposition.
        File saved = new File(app.getSdestDir(), "book.mobi");
        assertEquals("converted", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertTrue(uploads.get(0).contains("MOBI"));
        Model result = app.getList_result().get(0);
        assertTrue(result.isSuccessConvert());
        assertEquals(saved.getAbsolutePath(), result.getResult_fullname());
        // A successful file leaves both source lists, so the Convert button ends up disabled.
        assertTrue(app.getListFiles().isEmpty());
        assertTrue(app.getList().isEmpty());
        assertEquals(1, resultsShown());
        assertFalse(main.findViewById(R.id.convert).isEnabled());
        assertEquals("Converted 1 of 1 files", notificationText());
    }

    @Test
    public void aTakenNameGetsANumber() throws Exception {
        // no Content-Disposition: the download is named after its id, and that name is taken
        disposition = null;
        File taken = new File(app.getSdestDir(), "id1");
        taken.getParentFile().mkdirs();
        taken.createNewFile();
        convert(epub);

        // The existing file keeps length 0, so it was not overwritten; the download gets a 1
        // appended instead, turning id1 into id11.
        assertEquals(0, taken.length());
        File saved = new File(app.getSdestDir(), "id11");
        assertEquals("converted", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertEquals(saved.getAbsolutePath(), app.getList_result().get(0).getResult_fullname());
    }

    @Test
    public void eachStartConvertsOnlyItsOwnFiles() {
        // two start intents queued at once are handled by one service instance
        ConvertIntentService.ActionStartConvert(app, new ArrayList<>(Arrays.asList(epub.getAbsolutePath())), "MOBI");
        ConvertIntentService.ActionStartConvert(app, new ArrayList<>(Arrays.asList(fb2.getAbsolutePath())), "MOBI");
        Launch.runStartedServices(app);

        // Two intents of one file each give exactly two uploads and two results, so neither file
        // was converted twice.
        assertEquals(2, uploads.size());
        assertEquals(2, app.getList_result().size());
    }

    @Test
    public void noServerMarksEveryResultOffline() {
        // Nothing listens on port 1 of the loopback, so no converter can be reached.
        System.setProperty("converter.server", "http://127.0.0.1:1");
        // A feedback object that would prompt, so the test can see the failure clear it.
        app.setFb(ResultTest.qualifyingFeedback(app));
        assertTrue(app.getFb().isShow());
        convert(epub, fb2);

        // a failed conversion blocks the rating prompt for this run
        assertFalse(app.getFb().isShow());
        assertEquals(2, app.getList_result().size());
        for (Model m : app.getList_result()) {
            // State 2 with no connection marks each result as offline.
            assertEquals(2, m.getState_converter());
            assertFalse(m.isSuccessConvert());
            assertFalse(m.isState_connect());
        }
        assertEquals("Failed 2 of 2 files", notificationText());
        // Unlike after a success, both source files stay listed for another try.
        assertEquals(2, app.getListFiles().size());
    }

    @Test
    public void failedConversionsEndFailed() {
        // The upload reply is kept as the converter id, so an unsupported format ends failed with
        // the reply recorded.
        uploadReply = "not support";
        convert(epub);
        Model notSupported = app.getList_result().get(0);
        assertFalse(notSupported.isSuccessConvert());
        assertEquals("not support", notSupported.getId_converter());

        // the server names a converter that can't be reached: the upload is tried twice
        host = "127.0.0.1:1";
        convert(fb2);
        Model failed = app.getList_result().get(1);
        assertFalse(failed.isSuccessConvert());
        assertEquals(3, failed.cnt_try);
        // The first server was reached; only the converter it named was not.
        assertTrue(failed.isState_connect());
        // Neither failed file was removed, so both sources are still listed.
        assertEquals(2, app.getListFiles().size());
    }

    @Test
    public void droppingAConversionRemovesItsResult() {
        // Both conversions fail offline, so both results exist before one of them is dropped.
        System.setProperty("converter.server", "http://127.0.0.1:1");
        convert(epub, fb2);

        // The drop is keyed by full path; only the epub's result goes, and the page shows one row.
        ConvertIntentService.ActionDeleteConvert(app, epub.getAbsolutePath());
        Launch.runStartedServices(app);

        assertEquals(1, app.getList_result().size());
        assertEquals(fb2.getAbsolutePath(), app.getList_result().get(0).getFullName());
        assertEquals(1, resultsShown());
    }
}
