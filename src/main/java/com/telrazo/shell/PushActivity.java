/*
 * Extends MainActivity with a notification inbox, app lock hooks and push-device registration.
 * When a company workspace is ready, it asks for notification permission if needed and gets a
 * messaging token. Then, on a single worker thread, it reads the session from the device endpoint
 * using the WebView cookie, registers the token with the session's CSRF value, and binds the inbox
 * on the UI thread. A generation counter goes up with each registration attempt, each session
 * clear and on destroy, and every callback compares it against its own copy to discard stale
 * results. onStop locks the app, onStart shows the unlock dialog, and activity results are passed
 * to AppLock.
 */
package com.telrazo.shell;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PushActivity extends MainActivity {
    private static final String ENDPOINT =
            "https://workspace.example/android_push_devices.php";
    private static final int NOTIFICATION_PERMISSION = 714;
    /**
     * A single thread runs registrations one at a time; it is shut down in onDestroy, after which
     * registration is skipped.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AppLock appLock = new AppLock(this);
    private String slug = "";
    private int generation;
    /**
     * Permission is requested at most once per instance; after a denial, registration waits until
     * a later grant reaches onRequestPermissionsResult.
     */
    private boolean permissionRequested;

    @Override
    protected boolean supportsNotificationInbox() {
        return true;
    }

    @Override
    protected void openNotificationInbox() {
        SharedPreferences preferences = prefs();
        // An empty account id means no inbox is bound, either because registration has not
        // finished or because the session was cleared.
        if (preferences.getString("account_id", "").isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle("Notification inbox")
                    .setMessage("Open your company workspace to see your updates.")
                    .setPositiveButton("Close", null)
                    .show();
            return;
        }
        JSONArray inbox = CompanyMessagingService.readInbox(preferences);
        if (inbox.length() == 0) {
            new AlertDialog.Builder(this)
                    .setTitle("Notification inbox")
                    .setMessage("No company updates received yet.")
                    .setPositiveButton("Close", null)
                    .show();
            return;
        }
        String[] titles = new String[inbox.length()];
        // The titles array and the captured inbox share indexes, so the tapped position picks the
        // matching body.
        for (int i = 0; i < inbox.length(); i++) titles[i] = inbox.optJSONObject(i).optString("title");
        new AlertDialog.Builder(this)
                .setTitle("Notification inbox")
                .setItems(titles, (dialog, which) -> {
                    JSONObject item = inbox.optJSONObject(which);
                    new AlertDialog.Builder(this)
                            .setTitle(titles[which])
                            .setMessage(item.optString("body"))
                            .setPositiveButton("Close", null)
                            .show();
                })
                .setNegativeButton("Close", null)
                .show();
    }

    @Override
    protected boolean supportsAppLock() { return true; }

    @Override
    protected void openAppLockSettings() { appLock.settings(); }

    @Override
    protected void onStart() {
        super.onStart();
        appLock.showIfLocked();
    }

    @Override
    protected void onStop() {
        // Cookies are flushed to storage before stopping so the session cookie read by
        // registerCurrentDevice survives the process being killed.
        CookieManager.getInstance().flush();
        appLock.lock();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Runs after super so a screen-lock confirmation started by AppLock can complete and run
        // its pending action.
        appLock.onCredentialResult(request, result);
    }

    @Override
    protected void onCompanyWorkspaceReady(String companySlug) {
        // Switching to another company clears the old inbox and notifications before registering;
        // the same slug re-registers without clearing.
        if (!companySlug.equals(slug)) {
            clearPushSession();
            slug = companySlug;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            if (!permissionRequested) {
                permissionRequested = true;
                requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        NOTIFICATION_PERMISSION);
            }
            return;
        }
        registerCurrentDevice();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, because exactly one permission was requested under
        // this code.
        if (requestCode == NOTIFICATION_PERMISSION
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            registerCurrentDevice();
        }
    }

    @Override
    protected void onLeaveCompanyWorkspace() {
        slug = "";
        clearPushSession();
    }

    private void registerCurrentDevice() {
        if (slug.isEmpty() || worker.isShutdown()) return;
        String requestedSlug = slug;
        // This attempt's generation; any later registration, clear or destroy makes it stale.
        int request = ++generation;
        String cookie = CookieManager.getInstance().getCookie(ENDPOINT);
        // With no cookie for the endpoint there is no signed-in session, so any stored binding is
        // cleared instead of being registered.
        if (cookie == null || cookie.isEmpty()) {
            clearPushSession();
            return;
        }
        // Registering the listener with this activity removes it when the activity stops, and the
        // generation check drops tokens that arrive after a newer attempt.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(this, token -> {
            if (request != generation || worker.isShutdown()) return;
            worker.execute(() -> {
                try {
                    JSONObject session = api(cookie, null);
                    // Stops silently if the cookie's session belongs to a different slug than the
                    // one this attempt was started for.
                    if (!requestedSlug.equals(session.getString("slug"))) return;
                    String action = "action=register&token=" + encode(token)
                            + "&csrf=" + encode(session.getString("csrf"));
                    JSONObject registration = api(cookie, action);
                    String tenant = registration.getString("company_id");
                    String account = registration.getString("account_id");
                    // Binds only when registration reports the same company and account as the
                    // session it was made with.
                    if (!tenant.equals(session.getString("company_id"))
                            || !account.equals(session.getString("account_id"))) return;
                    runOnUiThread(() -> {
                        // Checked again on the UI thread, because the slug or generation may have
                        // changed while the network calls ran.
                        if (request != generation || !requestedSlug.equals(slug)
                                || isFinishing() || isDestroyed()) return;
                        CompanyMessagingService.bindInbox(prefs(), tenant, account,
                                registration.optBoolean("marketing_opt_in"));
                    });
                } catch (Exception ignored) {
                    // Any failure, including network, HTTP or JSON errors, clears the binding, but
                    // only if this attempt is still the latest.
                    runOnUiThread(() -> { if (request == generation && !isDestroyed()) clearPushSession(); });
                }
            });
        });
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(CompanyMessagingService.SESSION, MODE_PRIVATE);
    }

    private void clearPushSession() {
        // Bumping the generation before clearing stops an in-flight registration from binding the
        // inbox again afterwards.
        generation++;
        CompanyMessagingService.clearInbox(prefs());
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.cancelAll();
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Sends a GET when body is null and a form POST otherwise. Redirects are not followed, so any
     * status other than 200, including 3xx, throws. The response is parsed as a JSON object.
     */
    private static JSONObject api(String cookie, String body) throws Exception {
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL(ENDPOINT).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty(
                        "Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("Device API request failed.");
            }
            try (InputStream stream = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                int read;
                while ((read = stream.read(chunk)) != -1) {
                    // The check runs before writing, so the buffer never exceeds 16384 bytes: a
                    // body of exactly 16384 bytes is accepted, and one more byte throws.
                    if (bytes.size() + read > 16 * 1024) {
                        throw new IllegalStateException("Device API response exceeded limit.");
                    }
                    bytes.write(chunk, 0, read);
                }
                return new JSONObject(bytes.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onDestroy() {
        // Invalidates pending callbacks before shutdownNow interrupts the worker; UI-thread
        // callbacks also check isDestroyed.
        generation++;
        worker.shutdownNow();
        super.onDestroy();
    }
}
