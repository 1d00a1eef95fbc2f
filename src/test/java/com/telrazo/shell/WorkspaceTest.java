package com.telrazo.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkspaceTest {
    @Test
    public void readyCompanyWorkspaceRegistersTheDeviceAndBindsTheInbox() throws Exception {
        PushActivity activity = Host.start();
        Host.signIn("s1", "acme", "acct-1");
        // The path segments c and acme make MainActivity report the slug acme.
        Host.open(activity, "https://workspace.example/c/acme/projects");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        Host.grantNotifications(activity);
        SharedPreferences session = Host.session(activity);
        // Polled, because registration reaches the server on the app's worker thread.
        Host.await(() -> "acct-1".equals(session.getString("account_id", "")));
        assertEquals("company-acme", session.getString("company_id", ""));
        assertNotNull(Host.server.tokenOf("acct-1"));
    }

    @Test
    public void leavingTheCompanyWorkspaceClearsBindingInboxAndNotifications() throws Exception {
        PushActivity activity = Host.start();
        Host.bind(activity, "s1", "acme", "acct-1");
        Host.deliver("m1", "company_id", "company-acme", "title", "Hello", "body", "Welcome");
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).size());

        // The home page follows a company page, so MainActivity reports leaving the workspace.
        Host.open(activity, "https://workspace.example/");
        assertTrue(Host.session(activity).getAll().isEmpty());
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void failuresClearTheBindingAndASwitchRebinds() throws Exception {
        PushActivity activity = Host.start();
        SharedPreferences session = Host.session(activity);
        Host.bind(activity, "s1", "acme", "acct-1");
        Host.deliver("m1", "company_id", "company-acme", "title", "Hello", "body", "Welcome");

        // Another company's page drops the old inbox and registers for the new one.
        Host.bind(activity, "s2", "beta", "acct-2");
        assertEquals("company-beta", session.getString("company_id", ""));
        assertEquals(0, CompanyMessagingService.readInbox(session).length());

        // A cookie naming no session: the server answers 401.
        CookieManager.getInstance().setCookie("https://workspace.example/", "session=expired");
        Host.open(activity, "https://workspace.example/c/beta/");
        // The server finds no session for expired and answers 401, after which the account id is
        // expected to be gone.
        Host.await(() -> session.getString("account_id", "").isEmpty());

        // No cookie at all: cleared at once, with no request.
        Host.bind(activity, "s2", "beta", "acct-2");
        CookieManager.getInstance().removeAllCookies(null);
        Host.open(activity, "https://workspace.example/c/beta/");
        // Checked without await: with no cookie, the clearing is expected to be done before open
        // returns.
        assertTrue(session.getAll().isEmpty());
    }
}
