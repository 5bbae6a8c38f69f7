// STAND-IN for Firebase Cloud Messaging's FirebaseMessaging (com.google.firebase:
// firebase-messaging), which these machines lack. It keeps the topics that the app subscribed to,
// which the real one keeps on Google's servers.
package com.google.firebase.messaging;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    /** The topics this phone is subscribed to. */
    public final Set<String> topics = ConcurrentHashMap.newKeySet();

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public void subscribeToTopic(String topic) { topics.add(topic); }

    public void unsubscribeFromTopic(String topic) { topics.remove(topic); }
}
