/*
 * Shared base for the Robolectric tests. Each test gets a fresh StandInServer that serves a
 * temporary release folder, and the helpers start MainActivity, fill and press the login form, and
 * find views by their exact text by walking the window's view tree. A test must pass through await
 * before it reads anything a server reply changes, because that reply reaches the screen only when
 * the main looper runs.
 */
package dk.dramero.clanstvo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.StandInServer;

/** Starts the app as Android does, against the stand-in server in stubs/, and reads its screen. */
abstract class AppTest {
    static final String MOBILE = "12 34 56 78", BIRTH = "14-03-1985";
    @Rule public final TemporaryFolder folder = new TemporaryFolder();
    StandInServer server;
    File release;

    @Before public void startServer() throws Exception {
        // The folder's name is the release tag that the server's download paths must match.
        release = folder.newFolder("v2.1.0");
        server = new StandInServer(release.toPath());
        server.start();
    }

    @After public void stopServer() {
        server.stop();
        // Clears FirebaseApp's registered instances so that none carries over into the next test.
        FirebaseApp.clearInstancesForTest();
    }

    static ActivityController<MainActivity> start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Signs in through the login screen and waits for home. */
    static ActivityController<MainActivity> signIn() {
        ActivityController<MainActivity> app = start(null);
        // Relies on the login screen putting the mobile field first and the birth date second.
        List<EditText> fields = views(app.get(), EditText.class);
        fields.get(0).setText(MOBILE);
        fields.get(1).setText(BIRTH);
        click(app.get(), "Prijavi se");
        await(() -> shows(app.get(), "Esselamu alejkum,"));
        return app;
    }

    /** Runs what the app's threads post to the main thread until the condition holds. */
    static void await(BooleanSupplier condition) {
        // Allows 15 seconds of wall time. The 10 ms sleep between rounds leaves background threads
        // time to post their results.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static boolean shows(MainActivity activity, String text) {
        return find(activity, text) != null;
    }

    static void click(MainActivity activity, String text) {
        // Throws NullPointerException when no view shows exactly that text.
        find(activity, text).performClick();
    }

    static TextView find(MainActivity activity, String text) {
        // Compares the whole text exactly. The first match in depth-first order wins, so a
        // repeated label always resolves to the earliest one in the tree.
        for (TextView view : views(activity, TextView.class)) if (view.getText().toString().equals(text)) return view;
        return null;
    }

    static <T extends View> List<T> views(MainActivity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, found);
        }
    }
}
