/*
 * Tests the bridge's installApk path, which downloads an APK on a background thread into the
 * cache's apk folder and checks it. It always ends by starting one activity: the system installer,
 * the unknown-sources settings page, or the home page with a failure toast. The local server picks
 * its answer by path. archiveIs sets which package and signer the package manager reports for the
 * saved file, while the app itself is given OURS, so each test can make the check pass or fail.
 * nextStarted waits for that final start.
 */
package top.priveria.study;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The study site's download is served by a local HTTP server on 127.0.0.1. */
public class SelfUpdateTest extends AppHarness {

    private static final String APK_TYPE = "application/vnd.android.package-archive";
    /**
     * The signature the app itself is given in serve(), compared against the archive's signer.
     */
    private static final Signature OURS = new Signature("0a0b0c");

    private HttpServer server;
    /**
     * Holds back the /slow.apk answer until a test counts it down; stopServer also releases it, so
     * a blocked handler lets the server stop.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private ShadowPackageManager pm;
    private File target;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The answer depends on the path: slow.apk waits for the latch, small.apk sends 100 bytes
        // instead of 4096, page.apk is labeled text/html and gone.apk answers 404; every body is
        // filled with zeros.
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/slow.apk")) {
                try { release.await(); } catch (InterruptedException ignored) {}
            }
            int size = path.equals("/small.apk") ? 100 : 4096;
            ex.getResponseHeaders().set("Content-Type", path.equals("/page.apk") ? "text/html" : APK_TYPE);
            ex.sendResponseHeaders(path.equals("/gone.apk") ? 404 : 200, size);
            try (OutputStream out = ex.getResponseBody()) { out.write(new byte[size]); }
        });
        server.start();
        pm = shadowOf(activity.getPackageManager());
        pm.setCanRequestPackageInstalls(false); // Robolectric keeps this grant from test to test
        pm.getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[]{OURS};
        // Where the app saves the download: the name passed to installApk loses its spaces and its
        // query suffix.
        target = new File(activity.getCacheDir(), "apk/TopStudyv2.apk");
    }

    @After
    public void stopServer() {
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Declares the downloaded archive's package as the system would read it. */
    private void archiveIs(String packageName, Signature signature) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        pi.signatures = new Signature[]{signature};
        pm.setPackageArchiveInfo(target.getAbsolutePath(), pi);
    }

    private Intent update(String path) throws Exception {
        // The name carries spaces and a query suffix, so the tests also check that the saved file
        // name is cleaned to TopStudyv2.apk.
        bridge.installApk(url(path), "Top Study v2.apk?x=1");
        return nextStarted();
    }

    /** Waits for the update thread to start the next activity, the end of every update path. */
    private Intent nextStarted() throws Exception {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void grantedUpdateHandsTheApkToTheInstaller() throws Exception {
        // canInstallPackages reads the grant afresh on each call, so it changes as soon as the
        // grant does.
        assertFalse(bridge.canInstallPackages());
        pm.setCanRequestPackageInstalls(true);
        assertTrue(bridge.canInstallPackages());
        archiveIs(activity.getPackageName(), OURS);

        Intent install = update("/app.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://top.priveria.study.fileprovider/apk/TopStudyv2.apk", install.getDataString());
        assertEquals(APK_TYPE, install.getType());
        // The installer gets a content URI from the file provider together with the read grant it
        // needs to open the file.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(4096, target.length());
    }

    private void assertFails(String path) throws Exception {
        // Every failure path ends by opening the home page through ACTION_VIEW and showing the
        // update failure toast.
        Intent home = update(path);
        assertEquals(Intent.ACTION_VIEW, home.getAction());
        assertEquals(HOME, home.getDataString());
        assertEquals(activity.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void htmlAnswerFails() throws Exception {
        pm.setCanRequestPackageInstalls(true);
        assertFails("/page.apk");
    }

    @Test
    public void httpErrorFails() throws Exception {
        pm.setCanRequestPackageInstalls(true);
        assertFails("/gone.apk");
    }

    @Test
    public void tooSmallBodyFails() throws Exception {
        pm.setCanRequestPackageInstalls(true);
        archiveIs(activity.getPackageName(), OURS);
        // A 100-byte body is rejected even though its package and signer both match.
        assertFails("/small.apk");
    }

    @Test
    public void otherPackageOrSignerFailsAndIsDeleted() throws Exception {
        pm.setCanRequestPackageInstalls(true);
        archiveIs("com.other.app", OURS);
        assertFails("/app.apk");
        // An archive that fails the package or signer check is not kept in the cache.
        assertFalse(target.exists());

        archiveIs(activity.getPackageName(), new Signature("0d0e0f"));
        assertFails("/app.apk");
        assertFalse(target.exists());
    }

    @Test
    public void withoutTheGrantTheSettingsPageOpens() throws Exception {
        archiveIs(activity.getPackageName(), OURS);
        // Without the grant the app opens the unknown-sources page for its own package and posts a
        // toast asking for the permission.
        Intent settings = update("/app.apk");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:top.priveria.study", settings.getDataString());
        idle();
        assertEquals(activity.getString(R.string.update_need_permission), ShadowToast.getTextOfLatestToast());

        // The page can open the same settings screen on demand through openInstallSettings.
        bridge.openInstallSettings();
        idle();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void secondRequestDuringADownloadOnlyWaits() throws Exception {
        pm.setCanRequestPackageInstalls(true);
        archiveIs(activity.getPackageName(), OURS);
        bridge.installApk(url("/slow.apk"), "Top Study v2.apk");
        // The second call, made while the server still holds the first download, only shows the
        // waiting toast; after the release exactly one installer start follows.
        bridge.installApk(url("/slow.apk"), "Top Study v2.apk");
        idle();
        assertEquals("正在下载，请稍候…", ShadowToast.getTextOfLatestToast());
        release.countDown();
        assertEquals(APK_TYPE, nextStarted().getType());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
