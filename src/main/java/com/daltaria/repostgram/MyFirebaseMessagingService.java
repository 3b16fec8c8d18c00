/*
 * Receives push messages. Each one that carries a notification part is forwarded to the default
 * EventBus as a NotiEvent holding its title and body. Messages without one are logged by sender
 * and dropped.
 */
package com.daltaria.repostgram;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.greenrobot.eventbus.EventBus;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.e("test","From: " + remoteMessage.getFrom());
        // Data-only messages have no notification part. Returning here keeps the getters below
        // from being called on null.
        if (remoteMessage.getNotification() == null) {
            return;
        }
        Log.e("test","Title: " + remoteMessage.getNotification().getTitle());
        Log.e("test","Body: " + remoteMessage.getNotification().getBody());
        EventBus.getDefault().post(new NotiEvent(remoteMessage.getNotification().getTitle(),remoteMessage.getNotification().getBody()));
    }
}
