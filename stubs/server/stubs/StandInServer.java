/*
 * Stand-in, for the tests, for two servers this machine can't reach: the member server
 * (https://members.example/clanstvo/mobile_api.php) and the release host (github.com) that the update
 * check reads. Surefire's argLine points both names at 127.0.0.1, and the build's key store is the
 * app's trust store and this server's key. Members come from members.json beside this file; sessions,
 * devices and payment requests live in memory while it runs, and every answer is computed from them.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Year;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
    /** Whether native push is set up on this server. */
    private static final boolean NATIVE_PUSH_READY = true;

    private final JSONArray members;
    private final Path release;
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, JSONObject> devices = new HashMap<>();
    private HttpsServer server;
    /** The host that payment links point at. */
    public volatile String paymentHost = "mobilepay.dk";
    /** How many requests the release host has answered. */
    public final AtomicInteger releaseRequests = new AtomicInteger();

    /** release: the folder of the latest release, named by its tag. */
    public StandInServer(Path release) throws IOException, JSONException {
        this.release = release;
        members = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/server/members.json")), StandardCharsets.UTF_8));
        int year = Year.now().getValue();
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.getJSONObject(i);
            // This year's fee is due for every member from the start of the year.
            if (payment(member, year) == null) {
                member.getJSONArray("payments").put(new JSONObject().put("year", year).put("fee", member.getInt("fee")).put("status", "unpaid"));
            }
        }
    }

    public void start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/clanstvo/mobile_api.php", this::api);
        server.createContext("/", this::release);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void api(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = "POST".equals(exchange.getRequestMethod())
                    ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    : new JSONObject().put("action", String.valueOf(exchange.getRequestURI().getQuery()).replaceFirst("^action=", ""));
            String action = request.optString("action");
            if (action.equals("login")) {
                login(exchange, request);
                return;
            }
            String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            String token = authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
            JSONObject member = sessions.get(token);
            if (member == null) {
                reply(exchange, 401, failure("Sesija je istekla. Prijavite se ponovo."));
                return;
            }
            String pushToken = request.optString("push_token");
            switch (action) {
                case "dashboard":
                    reply(exchange, 200, withDashboard(member));
                    break;
                case "request_payment":
                    requestPayment(exchange, member, request.optInt("year"));
                    break;
                case "register_device":
                    if (pushToken.isEmpty()) {
                        reply(exchange, 400, failure("Nedostaje push token."));
                        break;
                    }
                    devices.put(pushToken, member);
                    reply(exchange, 200, new JSONObject().put("success", true));
                    break;
                case "logout":
                    sessions.remove(token);
                    if (devices.get(pushToken) == member) devices.remove(pushToken);
                    reply(exchange, 200, new JSONObject().put("success", true));
                    break;
                default:
                    reply(exchange, 400, failure("Nepoznata akcija."));
            }
        } catch (JSONException e) {
            reply(exchange, 400, "{\"success\":false,\"message\":\"Neispravan zahtjev.\"}");
        }
    }

    private void login(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        String mobile = request.optString("mobile").replaceAll("\\D", "");
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.getJSONObject(i);
            if (member.getString("mobile").equals(mobile) && member.getString("date_of_birth").equals(request.optString("date_of_birth"))) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, member);
                reply(exchange, 200, withDashboard(member).put("token", token));
                return;
            }
        }
        reply(exchange, 401, failure("Pogrešan broj mobitela ili datum rođenja."));
    }

    private void requestPayment(HttpExchange exchange, JSONObject member, int year) throws IOException, JSONException {
        JSONObject payment = payment(member, year);
        if (payment == null || "paid".equals(payment.optString("status"))) {
            reply(exchange, 400, failure("Članarina za " + year + ". godinu se ne može platiti."));
            return;
        }
        payment.put("status", "pending");
        String link = "https://" + paymentHost + "/?amount=" + payment.getInt("fee") + "&reference=" + member.getString("member_id") + "-" + year;
        reply(exchange, 200, withDashboard(member).put("payment_url", link));
    }

    private JSONObject withDashboard(JSONObject member) throws JSONException {
        JSONObject dashboard = new JSONObject()
                .put("member", new JSONObject().put("name", member.getString("name")).put("member_id", member.getString("member_id")))
                .put("current_year", Year.now().getValue())
                .put("payments", member.getJSONArray("payments"))
                .put("push", new JSONObject().put("native_ready", NATIVE_PUSH_READY).put("device_registered", devices.containsValue(member)));
        return new JSONObject().put("success", true).put("dashboard", dashboard);
    }

    private static JSONObject payment(JSONObject member, int year) throws JSONException {
        JSONArray payments = member.getJSONArray("payments");
        for (int i = 0; i < payments.length(); i++) {
            if (payments.getJSONObject(i).getInt("year") == year) return payments.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject failure(String message) throws JSONException {
        return new JSONObject().put("success", false).put("message", message);
    }

    private static void reply(HttpExchange exchange, int status, Object json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * /OWNER/REPO/releases/download/TAG/NAME serves NAME from the release folder when TAG is its name;
     * /OWNER/REPO/releases/latest/download/NAME redirects there, as the real host does.
     */
    private void release(HttpExchange exchange) throws IOException {
        releaseRequests.incrementAndGet();
        String[] parts = exchange.getRequestURI().getPath().split("/");
        // Only one release exists here, named by the folder, so any other TAG gets 404, unlike
        // GitHub, which serves the assets of every published tag.
        String tag = release.getFileName().toString();
        // Any OWNER and REPO are accepted and all share this one folder, unlike GitHub, which
        // serves only that repository's releases.
        boolean releases = parts.length == 7 && parts[3].equals("releases");
        if (releases && parts[4].equals("latest") && parts[5].equals("download")) {
            exchange.getResponseHeaders().set("Location", "/" + parts[1] + "/" + parts[2] + "/releases/download/" + tag + "/" + parts[6]);
            send(exchange, 302, "text/plain", new byte[0]);
        } else if (releases && parts[4].equals("download") && parts[5].equals(tag) && Files.isRegularFile(release.resolve(parts[6]))) {
            // Sends the file's bytes directly with 200, whereas GitHub answers this path with a
            // further redirect to its download storage.
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(release.resolve(parts[6])));
        } else {
            send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
