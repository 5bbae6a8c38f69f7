// STAND-IN for Firebase Cloud Messaging's FirebaseMessagingService (com.google.firebase:
// firebase-messaging), a Google Play service that these machines lack. Only the members that the
// app uses. Nothing here receives pushes: a test or a run calls onMessageReceived in its place.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    /** Called with each push message for this app. */
    public void onMessageReceived(RemoteMessage message) {}

    @Override public IBinder onBind(Intent intent) { return null; }
}
