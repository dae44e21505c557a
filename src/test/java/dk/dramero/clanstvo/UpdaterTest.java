/*
 * Exercises the update check that runs when MainActivity starts. publish writes version.json and
 * the package into the release folder, and the app reads them through the server's latest/download
 * redirect, so each fetch costs two requests. The tests then drive the update dialog, both
 * install-permission branches, the hourly limit, and a direct check with the host down.
 */
package dk.dramero.clanstvo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The update check at start, against the stand-in release host. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest extends AppTest {
    static final byte[] APK = "a release's package".getBytes(StandardCharsets.UTF_8);

    private void publish(int versionCode) throws Exception {
        // The apk link uses latest/download, so the server redirects it to the v2.1.0 folder,
        // which holds clanstvo.apk.
        Files.write(new File(release, "version.json").toPath(), ("{\"versionCode\":" + versionCode + ",\"versionName\":\"2.1.0\",\"notes\":\"Ispravke grešaka.\","
                + "\"apk\":\"https://github.com/example-user/dramero-clanstvo/releases/latest/download/clanstvo.apk\"}").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(release, "clanstvo.apk").toPath(), APK);
    }

    private static AlertDialog updateDialog() {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void newerReleaseIsDownloadedAndHandedToTheInstaller() throws Exception {
        // 110 must count as newer, while 109 in the hourly test must not.
        publish(110);
        MainActivity app = start(null).get();
        AlertDialog dialog = updateDialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains("2.1.0") && message.contains("Ispravke grešaka."));
        // Set before the click so that pressing the button takes the download-and-install branch.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is saved under cache/updates as dramero-clanstvo.apk rather than under the
        // release's file name, and it is handed out through the app's FileProvider authority.
        assertEquals("content://dk.dramero.clanstvo.fileprovider/updates/dramero-clanstvo.apk", install.getData().toString());
        assertArrayEquals(APK, Files.readAllBytes(new File(app.getCacheDir(), "updates/dramero-clanstvo.apk").toPath()));
    }

    @Test public void withoutInstallPermissionTheSettingsOpen() throws Exception {
        publish(110);
        MainActivity app = start(null).get();
        AlertDialog dialog = updateDialog();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A single idle suffices, because this branch does not wait for a download.
        shadowOf(app.getMainLooper()).idle();
        assertEquals(app.getString(R.string.install_permission), ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:dk.dramero.clanstvo", settings.getDataString());
    }

    @Test public void releaseNotNewerShowsNothingAndIsAskedOnceAnHour() throws Exception {
        publish(109);
        start(null);
        await(() -> server.releaseRequests.get() == 2);
        Thread.sleep(200);
        publish(110);
        MainActivity again = start(null).get();
        Thread.sleep(500);
        shadowOf(again.getMainLooper()).idle();
        // A newer release is now published, yet the count stays at 2, which shows that the second
        // start within the hour skipped the check.
        assertEquals(2, server.releaseRequests.get());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test public void askedCheckWithoutTheHostSaysItFailed() {
        MainActivity app = start(null).get();
        server.stop();
        // Unlike the check at start, which stays silent when nothing is newer, this call must
        // report its failure with a toast.
        Updater.INSTANCE.check(app, false);
        await(() -> app.getString(R.string.update_failed).equals(ShadowToast.getTextOfLatestToast()));
    }
}
