/*
 * Holds at most one session token in the private preferences file session; load gives null when
 * none is saved, so null means signed out.
 */
package dk.dramero.clanstvo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The member's session token from the server, kept in preferences private to the app.
 */
final class SessionStore {
    private static final String TOKEN = "token";

    private SessionStore() {}

    static String load(Context context) {
        return prefs(context).getString(TOKEN, null);
    }

    static boolean save(Context context, String token) {
        // commit writes synchronously and reports whether the write succeeded, while clear uses
        // apply and reports nothing.
        return prefs(context).edit().putString(TOKEN, token).commit();
    }

    static void clear(Context context) {
        prefs(context).edit().remove(TOKEN).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }
}
