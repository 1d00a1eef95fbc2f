/*
 * Robolectric tests of the push path: Host.deliver hands data messages to CompanyMessagingService,
 * and the tests read back the inbox kept in the session preferences, the posted notifications and
 * the inbox dialogs. They cover which messages are kept, the newest-first order, the 25-entry and
 * length caps, replacement by id and marketing opt-in.
 */
package com.telrazo.shell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    @Test
    public void messagesForTheBoundCompanyReachInboxAndNotifications() throws Exception {
        PushActivity activity = Host.start();
        Host.bind(activity, "s1", "acme", "acct-1");
        // m1 names only the bound company and m2 also names its account, so both are expected to
        // be kept.
        Host.deliver("m1", "company_id", "company-acme", "title", "First", "body", "One");
        Host.deliver("m2", "company_id", "company-acme", "account_id", "acct-1", "kind", "order",
                "title", "Second", "body", "Two");
        // Dropped: another company, an order without account, marketing without opt-in, no title.
        Host.deliver("x1", "company_id", "company-beta", "title", "Other", "body", "x");
        Host.deliver("x2", "company_id", "company-acme", "kind", "order", "title", "Order", "body", "x");
        Host.deliver("x3", "company_id", "company-acme", "kind", "marketing", "title", "Ad", "body", "x");
        // A title of one space counts as no title.
        Host.deliver("x4", "company_id", "company-acme", "title", " ", "body", "x");

        JSONArray inbox = CompanyMessagingService.readInbox(Host.session(activity));
        assertEquals(2, inbox.length());
        // Newest first: m2, delivered after m1, is at index 0.
        assertEquals("Second", inbox.getJSONObject(0).getString("title"));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertEquals(2, shadowOf(manager).size());
        // Each notification is looked up with the message id as tag and 1 as id, so two messages
        // give two notifications rather than one that replaces the other.
        Notification notification = shadowOf(manager).getNotification("m2", 1);
        assertEquals("company_updates", notification.getChannelId());
        assertEquals(PushActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void inboxMenuShowsStateTitlesAndBodies() throws Exception {
        PushActivity activity = Host.start();
        activity.openNotificationInbox();
        assertEquals("Open your company workspace to see your updates.", latestMessage());
        Host.bind(activity, "s1", "acme", "acct-1");
        activity.openNotificationInbox();
        assertEquals("No company updates received yet.", latestMessage());

        Host.deliver("m1", "company_id", "company-acme", "title", "First", "body", "One");
        Host.deliver("m2", "company_id", "company-acme", "title", "Second", "body", "Two");
        activity.openNotificationInbox();
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Second", list.getItems()[0]);
        // The list is newest first, so item 1 is m1 and its dialog shows the body One.
        list.clickOnItem(1);
        assertEquals("One", latestMessage());
    }

    @Test
    public void inboxRules() throws Exception {
        PushActivity activity = Host.start();
        SharedPreferences session = Host.session(activity);
        // Binds without the server and with marketing opt-in on, so the ad below is kept.
        CompanyMessagingService.bindInbox(session, "company-acme", "acct-1", true);
        for (int i = 0; i < 30; i++) {
            Host.deliver("m" + i, "company_id", "company-acme", "title", "T" + i, "body", "B" + i);
        }
        Host.deliver("m29", "company_id", "company-acme", "title", "x".repeat(200), "body", "y".repeat(600));
        JSONArray inbox = CompanyMessagingService.readInbox(session);
        // Worked case: the 30 deliveries keep T29 down to T5, and the repeat of m29 then displaces
        // its own entry, not the oldest one.
        assertEquals(25, inbox.length());
        // The repeated id replaced its older entry, which leaves T28 second.
        assertEquals("T28", inbox.getJSONObject(1).getString("title"));
        // Caps: a 200-character title keeps 160 characters and a 600-character body keeps 500.
        assertEquals(160, inbox.getJSONObject(0).getString("title").length());
        assertEquals(500, inbox.getJSONObject(0).getString("body").length());

        Host.deliver("ad", "company_id", "company-acme", "kind", "marketing", "title", "Ad", "body", "x");
        assertEquals("Ad", CompanyMessagingService.readInbox(session).getJSONObject(0).getString("title"));
        // Opting out hides marketing already in the inbox.
        CompanyMessagingService.bindInbox(session, "company-acme", "acct-1", false);
        // With the ad hidden, the re-sent m29 is first again.
        assertEquals("m29", CompanyMessagingService.readInbox(session).getJSONObject(0).getString("id"));
    }

    private static String latestMessage() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
