/*
 * Checks start-up as the user meets it: the home page is loaded, the two menu entries open their
 * dialogs, and a company page leads to the notification permission request.
 */
package com.telrazo.shell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    @Test
    public void startShowsHomeAndMenuAndReportsCompanyPages() throws Exception {
        PushActivity activity = Host.start();
        assertEquals("https://workspace.example/", shadowOf(Host.webView(activity)).getLastLoadedUrl());

        Menu menu = shadowOf(activity).getOptionsMenu();
        // The inbox entry comes first because MainActivity adds it before App lock when a subclass
        // supports both.
        assertEquals("Notification inbox", menu.getItem(0).getTitle());
        assertEquals("App lock", menu.getItem(1).getTitle());
        shadowOf(activity).clickMenuItem(menu.getItem(0).getItemId());
        assertEquals("Notification inbox", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        shadowOf(activity).clickMenuItem(menu.getItem(1).getItemId());
        assertEquals("App lock", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // A company page reaches onCompanyWorkspaceReady, which first asks for notifications.
        Host.open(activity, "https://workspace.example/c/acme/home");
        // Host.open calls onPageFinished directly, so /c/acme/home reaches the ready callback with
        // the slug acme.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
