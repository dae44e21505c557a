/*
 * Sends the two session-bound member actions, registering a push token and ending the session, as
 * JSON bodies posted through MainActivity.post with the session token. send builds the body and
 * maps a JSON building error to null.
 */
package dk.dramero.clanstvo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls on the member server that go with a session, sent through MainActivity's request code.
 */
final class MobileApiClient {
    private MobileApiClient() {}

    /** Whether the server registered this device's push token for the member. */
    static boolean registerDevice(String sessionToken, String pushToken) {
        JSONObject response = send("register_device", sessionToken, pushToken);
        // A null reply, or one whose success field is missing or not true, counts as not
        // registered.
        return response != null && response.optBoolean("success");
    }

    /** Ends the session on the server; a push token, when given, unregisters that device. */
    static void logout(String sessionToken, String pushToken) {
        send("logout", sessionToken, pushToken);
    }

    private static JSONObject send(String action, String sessionToken, String pushToken) {
        try {
            // When pushToken is null, org.json's put removes the key, so the body then has no
            // push_token at all.
            return MainActivity.post(new JSONObject().put("action", action).put("push_token", pushToken), sessionToken);
        } catch (JSONException e) {
            return null;
        }
    }
}
