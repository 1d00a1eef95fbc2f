/*
 * Stand-in for the Firebase Messaging client's FirebaseMessagingService; no push servers reach
 * this machine, so whoever delivers a message calls onMessageReceived on the service itself.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {}
}
