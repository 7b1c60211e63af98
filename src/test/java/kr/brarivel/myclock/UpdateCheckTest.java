/*
 * Robolectric tests for the release check, each against a fresh HTTPS update server serving a
 * temporary folder. publish() puts manifests at the API and static addresses, and the tests then
 * start Settings or call UpdateCheck directly. They assert the offered dialog and download intent,
 * the toasts of a manual check, and the fallback to the static manifest. They also check that bad
 * manifests are refused without changing the cached version. Host.settle() waits for the
 * background checks before each assert.
 */
package kr.brarivel.myclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Path root;
    private HttpsServer server;

    /**
     * A new server per test, serving the folder that the test publishes into.
     */
    @Before public void start() throws Exception { root = folder.getRoot().toPath(); server = Host.serve(root); }

    /**
     * Stops at once, with no grace period for open exchanges.
     */
    @After public void stop() { server.stop(0); }

    @Test public void automaticCheckOffersNewerVersion() throws Exception {
        // Version 2 is newer than the installed one, so starting the screen offers it in a dialog
        // titled with version name 1.2.
        Host.publish(root, Host.manifest(2, "/downloads/myclock.apk"), null);
        Settings home = Robolectric.buildActivity(Settings.class).setup().get();
        Host.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("나만의시계 v1.2", shadowOf(dialog).getTitle().toString());
        assertEquals("시계 글꼴 개선", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        Intent download = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The relative apkUrl becomes an absolute https address on the update server's host.
        assertEquals("https://www.clock-updates.example/downloads/myclock.apk", download.getDataString());
    }

    @Test public void manualCheckReportsCurrentVersionOrFailure() throws Exception {
        Host.publish(root, Host.manifest(1, "/downloads/myclock.apk"), null);
        Settings home = Robolectric.buildActivity(Settings.class).setup().get();
        Host.settle();
        // When the published version is the installed one, the automatic check shows no toast;
        // only a manual check reports it.
        assertNull("the automatic check stays silent", ShadowToast.getLatestToast());
        Host.click(home, "새 버전 확인");
        Host.settle();
        assertEquals("현재 최신 버전을 사용하고 있습니다.", ShadowToast.getTextOfLatestToast());
        // With the server gone the manual check fails, and a failure toast is shown instead of any
        // dialog.
        server.stop(0);
        Host.click(home, "새 버전 확인");
        Host.settle();
        assertEquals("최신 버전을 확인하지 못했습니다. 잠시 후 다시 시도해 주세요.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void staticManifestServesWhenTheApiFails() throws Exception {
        // The API manifest's schema is refused, so the static manifest's version 3 is used, with
        // this apkUrl accepted.
        Host.publish(root, "{\"schema\":2}", Host.manifest(3, "https://drive.google.com/file/a"));
        assertTrue(UpdateCheck.refreshWidgetStatus(Host.app()));
        assertEquals(3, UpdateCheck.cachedVersion(Host.app()));
    }

    @Test public void invalidManifestsAreRefused() throws Exception {
        // Only the static address has a manifest, so the cached version becomes 2 and is the
        // baseline for the loop.
        Host.publish(root, null, Host.manifest(2, "/a.apk"));
        assertTrue(UpdateCheck.refreshWidgetStatus(Host.app()));
        String good = Host.manifest(5, "/a.apk");
        // Each variant breaks one rule: schema, package, a zero version code, a blank version
        // name, a plain-http link, another host, user info in the link, or notes of 16 KiB.
        for (String bad : new String[] {
                good.replace("\"schema\":1", "\"schema\":2"),
                good.replace("kr.brarivel.myclock", "kr.brarivel.other"),
                good.replace("\"versionCode\":5", "\"versionCode\":0"),
                good.replace("\"versionName\":\"1.5\"", "\"versionName\":\" \""),
                good.replace("/a.apk", "http://www.clock-updates.example/a.apk"),
                good.replace("/a.apk", "https://mirror.example/a.apk"),
                good.replace("/a.apk", "https://me@www.clock-updates.example/a.apk"),
                good.replace("시계 글꼴 개선", "x".repeat(16 * 1024))}) {
            // The same bad manifest goes to both addresses, so the fallback cannot rescue it; the
            // check returns false and the cached 2 stays.
            Host.publish(root, bad, bad);
            assertFalse(bad, UpdateCheck.refreshWidgetStatus(Host.app()));
            assertEquals(2, UpdateCheck.cachedVersion(Host.app()));
        }
    }
}
