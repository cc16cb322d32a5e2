/*
 * Runs the app's real start under Robolectric against a local HTTP server that is given the
 * temporary folder. It checks that a failed upload is retried on a later start and that data
 * already sent is not sent again. Before building GameActivity, the setup starts the server on a
 * free port and points the SDK at it through application metadata. awaitUploads drains the SDK's
 * store and its worker threads, and reports reads each file in the folder as one report.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.bratelio.zm.common.BaseSdkUtil;
import com.bratelio.zm.rugby.GameActivity;
import com.obvivex.analyticssdk.message.BlobRecord;
import com.obvivex.analyticssdk.message.CrashStore;
import com.obvivex.analyticssdk.message.DeviceInfo;
import com.obvivex.analyticssdk.message.LocalStore;
import com.obvivex.analyticssdk.prefs.PrefsHelper;
import com.obvivex.analyticssdk.report.SdkEntry;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The analytics SDK as the app starts it, uploading to the stand-in server on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsUploadTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private HttpServer server;
    private GameActivity activity;

    @Before
    public void startServerAndApp() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back from getAddress.
        server = AnalyticsServer.start(0, dir.getRoot().toPath());
        Context app = RuntimeEnvironment.getApplication();
        // This is set before the activity is built, so the SDK start that follows targets the
        // local server.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString("OBVIVEX_SERVICE_LOCALE", "http://127.0.0.1:" + server.getAddress().getPort());
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        awaitUploads();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void awaitUploads() throws InterruptedException {
        // Flushes pending store writes, waits for every thread whose name starts with
        // analytics-action to end, then flushes again so writes queued by those threads are stored
        // too.
        LocalStore.flushPending();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("analytics-action")) {
                t.join();
            }
        }
        LocalStore.flushPending();
    }

    /** The next start of the app: a new SdkEntry joined as BaseSdk joins it. */
    private void nextStart() throws InterruptedException {
        new SdkEntry().init(activity, null, null, null);
        awaitUploads();
    }

    private List<String> reports() throws Exception {
        List<String> reports = new ArrayList<String>();
        for (File f : dir.getRoot().listFiles()) {
            // ISO-8859-1 maps every byte to one character, so binary bodies survive and ASCII text
            // inside them can be found with contains.
            reports.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1));
        }
        return reports;
    }

    // BaseSdk's SdkEntry lives for the whole test JVM, as it lives for the app's process, so all
    // upload cases run in one start of the app.
    @Test
    public void uploadsMarkWhatWasSentAndRetryWhatFailed() throws Exception {
        // The first start has stored, under this key, a value equal to the key itself.
        assertEquals("ykdc.hzyoka.com", PrefsHelper.getString(activity, "ykdc.hzyoka.com"));

        BaseSdkUtil.onLogin(1, "{\"first\":false}");
        int port = server.getAddress().getPort();
        // The port is kept so the server can come back at the URL already in the metadata. While
        // the server is stopped, this start's upload fails.
        server.stop(0);
        nextStart();

        server = AnalyticsServer.start(port, dir.getRoot().toPath());
        BlobRecord crash = new BlobRecord();
        crash.name = "1";
        crash.payload = "boom".getBytes(StandardCharsets.UTF_8);
        // The crash is saved before the next start, so that start has it to upload along with the
        // retried data.
        new CrashStore(activity).save(crash);
        nextStart();
        List<String> reports = reports();
        // Two report files arrive, and together they carry the page name, the login event from the
        // failed attempt and the crash payload.
        assertEquals(2, reports.size());
        String all = reports.get(0) + reports.get(1);
        assertTrue(all.contains("GameActivity"));
        assertTrue(all.contains("login"));
        assertTrue(all.contains("boom"));
        // The crash is marked reported, so no crash batch loads any more.
        assertNull(LocalStore.loadExceptions(SdkEntry.getAppInfo(activity), new DeviceInfo(activity)));

        PrefsHelper.putString(activity, "ykdc.hzyoka.com", "kept");
        // A start with nothing new adds no report and leaves the changed preference as it is.
        nextStart();
        assertEquals(2, reports().size());
        assertEquals("kept", PrefsHelper.getString(activity, "ykdc.hzyoka.com"));
    }
}
