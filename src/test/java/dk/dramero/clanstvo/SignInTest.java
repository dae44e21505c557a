/*
 * Checks the login screen and the start-up paths: refusing an empty field, signing in to home, the
 * server's wrong-data and unreachable messages, reusing a saved token at the next start, clearing
 * a token the server rejects, and retrying after a failed start.
 */
package dk.dramero.clanstvo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.time.Year;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starting signed out, signing in, starting signed in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTest {
    @Test public void startsSignedOutAndAsksForBothFields() {
        MainActivity app = start(null).get();
        assertTrue(shows(app, "Prijavite se"));
        List<EditText> fields = views(app, EditText.class);
        assertEquals(2, fields.size());
        fields.get(0).setText(MOBILE);
        click(app, "Prijavi se");
        // Only the mobile field is filled. No await precedes the check, so the app must refuse
        // before contacting the server.
        assertTrue(shows(app, "Unesite broj mobitela i datum rođenja."));
    }

    @Test public void signsInToHome() {
        MainActivity app = signIn().get();
        assertTrue(shows(app, "Amir Hodžić"));
        // The header shows the clock's year because the server sends current_year from Year.now.
        assertTrue(shows(app, "ČLANARINA " + Year.now().getValue()));
        assertTrue(SessionStore.load(app) != null);
    }

    @Test public void signInShowsWrongDataAndMissingServer() {
        MainActivity app = start(null).get();
        List<EditText> fields = views(app, EditText.class);
        fields.get(0).setText(MOBILE);
        // The server strips non-digits from the mobile but compares the birth date string exactly,
        // so one day off gets 401.
        fields.get(1).setText("15-03-1985");
        click(app, "Prijavi se");
        await(() -> shows(app, "Pogrešan broj mobitela ili datum rođenja."));
        server.stop();
        click(app, "Prijavi se");
        await(() -> shows(app, "Server nije dostupan. Provjerite internet."));
        assertNull(SessionStore.load(app));
    }

    @Test public void startsSignedInWithSavedToken() {
        signIn();
        MainActivity app = start(null).get();
        await(() -> shows(app, "Amir Hodžić"));
    }

    @Test public void unknownTokenLeadsToLoginAndIsCleared() {
        // The server never issued this token, so the first dashboard call gets 401, which must
        // clear the token.
        SessionStore.save(RuntimeEnvironment.getApplication(), "unknown");
        MainActivity app = start(null).get();
        await(() -> shows(app, "Sesija je istekla. Prijavite se ponovo."));
        assertNull(SessionStore.load(app));
    }

    @Test public void missingServerOffersRetryWithTheSameToken() throws Exception {
        signIn();
        server.stop();
        MainActivity app = start(null).get();
        await(() -> shows(app, "Nema veze sa serverom"));
        // Sign-out stays offered on the offline screen, and the retry below reuses the saved token
        // without a new login.
        assertTrue(shows(app, "Odjavi se"));
        server.start();
        click(app, "Pokušaj ponovo");
        await(() -> shows(app, "Amir Hodžić"));
    }
}
