/*
 * Covers a signed-in member's jobs against StandInServer: the year card and tab switching, paying
 * through a returned link and refusing a link to another host, asking for notification permission
 * and registering the push token, signing out while a refresh is running, refreshing on resume,
 * and opening payments from a notification intent. Every test signs in as the member matching
 * MOBILE and BIRTH, and all texts are compared exactly.
 */
package dk.dramero.clanstvo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Home, tabs, paying, profile and push, signing out, refreshing, notifications. */
@RunWith(RobolectricTestRunner.class)
public class MemberJobsTest extends AppTest {
    /**
     * UNREGISTERED and REGISTERED are the profile texts for the dashboard's push.device_registered
     * being false and true.
     */
    static final String PAYMENTS = "Pregled članarine po godinama.", UNREGISTERED = "Uključite obavijesti na ovom uređaju da biste dobijali podsjetnike i važne poruke.", REGISTERED = "Račun ima registrovane uređaje za obavijesti džemata.";

    @Test public void homeShowsThisYearsCardAndTabsSwitch() {
        MainActivity app = signIn().get();
        // This year's payment is unpaid because the server's constructor adds it with that status
        // when the member has no entry for the year.
        assertTrue(shows(app, "NIJE PLAĆENO"));
        assertTrue(shows(app, "650 DKK"));
        assertTrue(shows(app, "2024"));
        click(app, "Pregled članarine");
        assertTrue(shows(app, PAYMENTS));
        click(app, "Profil");
        assertTrue(shows(app, "1042"));
        click(app, "Pregled");
        assertTrue(shows(app, "Amir Hodžić"));
        click(app, "Članarina");
        assertTrue(shows(app, PAYMENTS));
    }

    @Test public void payingAYearOpensMobilePayAndRefusesOtherLinks() {
        MainActivity app = signIn().get();
        click(app, "Članarina");
        click(app, "Plati");
        // The server marks the requested year pending and builds the link with the reference
        // member_id-year, here 1042-2025.
        await(() -> shows(app, "650 DKK  ·  NA ČEKANJU"));
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("mobilepay.dk", link.getData().getHost());
        assertTrue(link.getData().toString().contains("reference=1042-2025"));
        // The second request still succeeds on the server, because only a paid year is refused and
        // 2025 is now pending, so the app must reject the link for its host alone.
        server.paymentHost = "pay.example";
        click(app, "Plati");
        await(() -> "Server je vratio neispravnu adresu plaćanja.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void pushAsksPermissionAndRegistersTheDevice() {
        MainActivity app = signIn().get();
        click(app, "Profil");
        assertTrue(shows(app, UNREGISTERED));
        click(app, "Uključi push obavijesti");
        // Robolectric records the request but never answers it, so the test delivers the result
        // itself.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        app.onRequestPermissionsResult(712, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Dozvolite obavijesti u Android postavkama da biste ih primali.", ShadowToast.getTextOfLatestToast());
        enablePush(app);
    }

    @Test public void signOutEndsTheSessionAndDropsTheDevice() throws Exception {
        ActivityController<MainActivity> controller = signIn();
        MainActivity app = controller.get();
        click(app, "Profil");
        enablePush(app);
        // The token is kept so the old session can be probed directly after signing out.
        String token = SessionStore.load(app);
        JSONObject dashboardRequest = new JSONObject().put("action", "dashboard");
        // Resuming starts a refresh that may answer after the sign-out below; the last assertion
        // checks that such a late answer leaves the login screen.
        controller.pause().resume();
        click(app, "Odjavi se");
        assertTrue(shows(app, "Prijavite se"));
        assertNull(SessionStore.load(app));
        // Polls until the old token gets 401, which proves the app's logout call has reached the
        // server.
        await(() -> MainActivity.post(dashboardRequest, token).optInt("_http_status") == 401);
        // Runs whatever the late refresh posted back before the screen is checked.
        shadowOf(app.getMainLooper()).idle();
        assertTrue("a refresh that answers after signing out leaves the login screen", shows(app, "Prijavite se"));
        MainActivity again = signIn().get();
        click(again, "Profil");
        // The server dropped the device together with the session, because the logout carried its
        // push token, so the new session reports push unregistered.
        assertTrue(shows(again, UNREGISTERED));
    }

    @Test public void returningRefreshesAndEndsARevokedSession() throws Exception {
        ActivityController<MainActivity> app = signIn();
        String token = SessionStore.load(app.get());
        // Posting directly changes the data without the app's knowledge, so only the refresh on
        // resume can show 2025 as pending.
        MainActivity.post(new JSONObject().put("action", "request_payment").put("year", 2025), token);
        app.pause().resume();
        await(() -> shows(app.get(), "650 DKK  ·  NA ČEKANJU"));
        // With the server down, the resume refresh must fail with a toast and keep the data
        // already shown.
        server.stop();
        app.pause().resume();
        await(() -> "Nije moguće osvježiti podatke sa servera.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shows(app.get(), "Amir Hodžić"));
        server.start();
        // Logging the token out directly revokes the session; the next refresh gets 401 and must
        // clear the stored token.
        MobileApiClient.logout(token, null);
        app.pause().resume();
        await(() -> shows(app.get(), "Sesija je istekla. Prijavite se ponovo."));
        assertNull(SessionStore.load(app.get()));
    }

    @Test public void notificationOpensPaymentsAtStartAndWhileOpen() {
        signIn();
        ActivityController<MainActivity> app = start(notification());
        await(() -> shows(app.get(), PAYMENTS));
        // The extra must be removed once it has been handled.
        assertFalse(app.get().getIntent().hasExtra("destination"));
        click(app.get(), "Pregled");
        // No await follows, so the switch to payments must happen within newIntent without waiting
        // on the server.
        app.newIntent(notification());
        assertTrue(shows(app.get(), PAYMENTS));
    }

    private static Intent notification() {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("destination", "payments");
    }

    private static void enablePush(MainActivity app) {
        click(app, "Uključi push obavijesti");
        // Granting in the shadow as well means that a permission check inside the app also sees it
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.onRequestPermissionsResult(712, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Registration needs a server round trip, after which device_registered turns true.
        await(() -> shows(app, REGISTERED));
        assertEquals("Push obavijesti su uključene.", ShadowToast.getTextOfLatestToast());
    }
}
