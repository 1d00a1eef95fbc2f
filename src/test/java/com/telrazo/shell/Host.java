/*
 * The host's part, shared by the start and the tests: it puts the stand-ins in place as the phone
 * and the company's servers would be, launches the app from the manifest's launcher intent under
 * Robolectric, and plays the WebView's and the user's side.
 */
package com.telrazo.shell;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.keystore.AndroidKeyStoreProvider;
import standin.workspace.WorkspaceServer;

final class Host {
    static WorkspaceServer server;
    static ActivityController<? extends Activity> controller;

    private Host() {}

    /** Installs the device keystore, starts the workspace server and launches the app. */
    @SuppressWarnings("unchecked")
    static PushActivity start() throws Exception {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        server = WorkspaceServer.start();
        server.reset();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(type, launch).setup();
        return (PushActivity) controller.get();
    }

    static WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The WebView's side of a page the user opened: it loads, then finishes. */
    static void open(Activity activity, String url) {
        WebView view = webView(activity);
        view.loadUrl(url);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }

    /** A session as the workspace's sign-in leaves it: in the server and as the WebView's cookie. */
    static void signIn(String cookie, String slug, String account) throws Exception {
        server.addSession(cookie, slug, "csrf-" + cookie, "company-" + slug, account, false);
        CookieManager.getInstance().setCookie("https://workspace.example/", "session=" + cookie);
    }

    /** The user's answer to the notification permission request. */
    static void grantNotifications(Activity activity) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(
                shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** Signs in, opens the company's workspace and waits until the app has bound its inbox. */
    static void bind(PushActivity activity, String cookie, String slug, String account)
            throws Exception {
        signIn(cookie, slug, account);
        open(activity, "https://workspace.example/c/" + slug + "/");
        // Once granted, the app registers on its own; answering an old request again would
        // start a second registration.
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) grantNotifications(activity);
        await(() -> account.equals(session(activity).getString("account_id", "")));
    }

    static SharedPreferences session(Activity activity) {
        return activity.getSharedPreferences(CompanyMessagingService.SESSION, Activity.MODE_PRIVATE);
    }

    /** Google's push servers' part: a data message handed to the app's messaging service. */
    static void deliver(String id, String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        Robolectric.setupService(CompanyMessagingService.class)
                .onMessageReceived(new RemoteMessage(id, data));
    }

    /** Runs the main looper until the condition holds, while the app's worker thread works. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
