/*
 * Receives push data messages and keeps only those for the company and account bound in the shared
 * "company_push_session" preferences. Accepted messages go into a capped JSON inbox and are posted
 * as a notification that opens PushActivity. PushActivity uses the static helpers on the same
 * file: bindInbox after device registration, clearInbox on leaving or switching company, and
 * readInbox to list messages. Every method that reads or changes the inbox or binding is static
 * synchronized on this class, so the read-modify-write in saveInbox cannot interleave with binding
 * or clearing.
 */
package com.telrazo.shell;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CompanyMessagingService extends FirebaseMessagingService {
    public static final String SESSION = "company_push_session";
    private static final String CHANNEL = "company_updates";

    /**
     * Stores companyId under "company_id" and accountId under "account_id". If either differs
     * from what is stored, the old inbox is dropped so messages from an earlier binding do not
     * carry over. apply() writes asynchronously.
     */
    static synchronized void bindInbox(
            SharedPreferences preferences,
            String companyId,
            String accountId,
            boolean marketingOptIn) {
        SharedPreferences.Editor editor = preferences.edit();
        if (!companyId.equals(preferences.getString("company_id", ""))
                || !accountId.equals(preferences.getString("account_id", ""))) {
            editor.remove("inbox");
        }
        editor.putString("company_id", companyId)
                .putString("account_id", accountId)
                .putBoolean("marketing_opt_in", marketingOptIn)
                .apply();
    }

    static synchronized void clearInbox(SharedPreferences preferences) {
        // Clears the binding and the opt-in as well as the inbox, so onMessageReceived discards
        // every message until bindInbox runs again.
        preferences.edit().clear().apply();
    }

    static synchronized JSONArray readInbox(SharedPreferences preferences) {
        try {
            JSONArray source = new JSONArray(preferences.getString("inbox", "[]"));
            JSONArray filtered = new JSONArray();
            // Skips entries that are not objects and hides "marketing" items unless the user opted
            // in; unparsable stored JSON yields an empty list instead of an error.
            for (int index = 0; index < source.length(); index++) {
                JSONObject item = source.optJSONObject(index);
                if (item != null && (!"marketing".equals(item.optString("kind"))
                        || preferences.getBoolean("marketing_opt_in", false))) {
                    filtered.put(item);
                }
            }
            return filtered;
        } catch (JSONException exception) {
            return new JSONArray();
        }
    }

    private static synchronized void saveInbox(SharedPreferences preferences, String companyId,
            String accountId, String messageId, String kind, String title, String bodyText) {
        // Store only messages for the bound company and account.
        if (!companyId.equals(preferences.getString("company_id", ""))
                || !accountId.equals(preferences.getString("account_id", ""))
                || ("marketing".equals(kind) && !preferences.getBoolean("marketing_opt_in", false))) {
            return;
        }
        // The previous list comes through readInbox, so marketing items stored before an opt-out
        // are dropped for good on the next save.
        JSONArray previous = readInbox(preferences);
        JSONArray updated = new JSONArray();
        try {
            // The new message goes first, so the inbox is newest-first. The title is cut to 160
            // characters and the body to 500; the caller guarantees both are non-null.
            updated.put(new JSONObject()
                    .put("id", messageId == null ? "" : messageId)
                    .put("kind", kind == null ? "" : kind)
                    .put("title", title.substring(0, Math.min(title.length(), 160)))
                    .put("body", bodyText.substring(0, Math.min(bodyText.length(), 500))));
            // The total is capped at 25 including the new entry, so at most 24 older entries
            // survive. An older entry with the same id is replaced rather than duplicated; a null
            // id keeps all older entries.
            for (int index = 0; index < previous.length() && updated.length() < 25; index++) {
                JSONObject item = previous.optJSONObject(index);
                if (messageId == null || !messageId.equals(item.optString("id"))) updated.put(item);
            }
        } catch (JSONException ignored) {
            return;
        }
        preferences.edit().putString("inbox", updated.toString()).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        SharedPreferences preferences = getSharedPreferences(SESSION, MODE_PRIVATE);
        Map<String, String> data = message.getData();
        String localCompany = preferences.getString("company_id", "");
        String localAccount = preferences.getString("account_id", "");
        String accountId = data.get("account_id");
        String kind = data.get("kind");
        String title = data.get("title");
        String body = data.get("body");
        // Rejects a message when no binding is stored, the company differs, or a given account_id
        // differs. It also rejects an "order" without an account, marketing without opt-in, and a
        // blank title or body. A matching company with no account_id is accepted as a company-wide
        // update.
        if (localCompany.isEmpty() || localAccount.isEmpty()
                || !localCompany.equals(data.get("company_id"))
                || accountId != null && !localAccount.equals(accountId)
                || "order".equals(kind) && accountId == null
                || "marketing".equals(kind) && !preferences.getBoolean("marketing_opt_in", false)
                || title == null || title.trim().isEmpty()
                || body == null || body.trim().isEmpty()) return;
        // The inbox is saved before the permission and settings checks, so updates still reach the
        // inbox when notifications are blocked.
        saveInbox(preferences, localCompany, localAccount, message.getMessageId(), kind, title, body);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null || !manager.areNotificationsEnabled()) return;

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists keeps the user's settings for that
            // channel, so repeating this on each message is harmless.
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "Company updates", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, CHANNEL);
        } else builder = new Notification.Builder(this);

        Intent intent = new Intent(this, PushActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with the same intent gives every notification the same PendingIntent,
        // which opens or brings forward PushActivity.
        PendingIntent open = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setContentIntent(open);
        // Tagging by message id with a fixed id of 1 means a repeated message id replaces its
        // notification, while distinct ids stack.
        manager.notify(message.getMessageId(), 1, builder.build());
    }
}
