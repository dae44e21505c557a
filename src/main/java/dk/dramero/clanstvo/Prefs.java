/*
 * Keeps the time of the last update check, in milliseconds, in the private preferences file prefs;
 * a value never saved reads as 0.
 */
package dk.dramero.clanstvo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings the app keeps between starts.
 */
final class Prefs {
    private static final String LAST_UPDATE_CHECK = "last_update_check";

    private Prefs() {}

    static long lastUpdateCheck(Context context) {
        return prefs(context).getLong(LAST_UPDATE_CHECK, 0L);
    }

    static void setLastUpdateCheck(Context context, long millis) {
        // apply updates the in-memory value at once and writes it to disk in the background.
        prefs(context).edit().putLong(LAST_UPDATE_CHECK, millis).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }
}
