/*
 * Stand-in for the company workspace's device endpoint, /android_push_devices.php, served over
 * HTTPS on 127.0.0.1:443 (workspace.example points here through the JVM's hosts file). Its
 * sessions are given by whoever starts it: a cookie value names a session's slug, CSRF value,
 * company and account ids and marketing opt-in. Registered tokens are kept per account.
 */
package standin.workspace;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class WorkspaceServer {
    private static WorkspaceServer running;
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    /** Starts the server once per JVM, with the certificate of javax.net.ssl.keyStore. */
    public static synchronized WorkspaceServer start() throws Exception {
        if (running != null) return running;
        WorkspaceServer server = new WorkspaceServer();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        https.createContext("/android_push_devices.php", server::handle);
        https.start();
        running = server;
        return server;
    }

    public void addSession(String cookieValue, String slug, String csrf, String companyId,
            String accountId, boolean marketingOptIn) throws Exception {
        sessions.put(cookieValue, new JSONObject().put("slug", slug).put("csrf", csrf)
                .put("company_id", companyId).put("account_id", accountId)
                .put("marketing_opt_in", marketingOptIn));
    }

    public void reset() {
        sessions.clear();
        tokens.clear();
    }

    public String tokenOf(String accountId) {
        return tokens.get(accountId);
    }

    private JSONObject session(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies == null) return null;
        for (String pair : cookies.split(";")) {
            JSONObject session = sessions.get(pair.substring(pair.indexOf('=') + 1).trim());
            if (session != null) return session;
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            JSONObject session = session(exchange);
            if (session == null) { answer(exchange, 401, "{}"); return; }
            if ("GET".equals(exchange.getRequestMethod())) {
                answer(exchange, 200, new JSONObject().put("slug", session.get("slug"))
                        .put("csrf", session.get("csrf")).put("company_id", session.get("company_id"))
                        .put("account_id", session.get("account_id")).toString());
                return;
            }
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int at = pair.indexOf('=');
                if (at > 0) form.put(pair.substring(0, at),
                        URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
            }
            if (!"register".equals(form.get("action")) || form.get("token") == null) {
                answer(exchange, 400, "{}");
            } else if (!session.getString("csrf").equals(form.get("csrf"))) {
                answer(exchange, 403, "{}");
            } else {
                tokens.put(session.getString("account_id"), form.get("token"));
                answer(exchange, 200, new JSONObject().put("company_id", session.get("company_id"))
                        .put("account_id", session.get("account_id"))
                        .put("marketing_opt_in", session.get("marketing_opt_in")).toString());
            }
        } catch (Exception e) {
            answer(exchange, 500, "{}");
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
