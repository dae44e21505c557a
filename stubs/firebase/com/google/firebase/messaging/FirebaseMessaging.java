/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging. The real library gets its registration
 * tokens from Google Play services and Google's servers, which this machine does not have. It keeps
 * only what the app calls: the instance of the default FirebaseApp and its registration token.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public final class FirebaseMessaging {
    private final FirebaseApp app;

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    /** Fails, as the real one does, while no default FirebaseApp is initialised. */
    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance());
    }

    /** This installation's token: made at random the first time, then the same. Listeners run on the main thread. */
    public Task<String> getToken() {
        // The token is made locally from the sender ID and a random UUID and returned as an
        // already-completed task; the real library fetches it asynchronously from Google's
        // servers.
        SharedPreferences prefs = app.getApplicationContext().getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = app.getOptions().getGcmSenderId() + ":" + UUID.randomUUID();
            prefs.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }
}
