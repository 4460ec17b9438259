/*
 * Receives Firebase Cloud Messaging events for the app. A refreshed registration token is logged
 * and handed to sendTokenToServer. A message with a data payload is re-sent inside the app as a
 * MESSAGE_RECEIVED broadcast carrying a fixed set of game and room fields. If the message has a
 * notification part, only its body is logged.
 */
package com.zenveren.gomoku;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class AppFirebaseMessagingService extends FirebaseMessagingService {
    private void onPayloadHandled() {}

    private void sendTokenToServer(String token) {

    }
    @Override
    public void onNewToken(String token) {
        Log.d("AppFirebaseMsgService", "Refreshed token: " + token);

        sendTokenToServer(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d("AppFirebaseMsgService", "From: " + message.getFrom());
        if (message.getData().size() > 0) {
            Log.d("AppFirebaseMsgService", "Message data payload: " + message.getData());
            // Every key is copied whether present or not, so a missing key gives a null extra. All
            // values stay strings as sent, so receivers must parse numbers such as last_x, last_y
            // and size themselves.
            Intent intent = new Intent("com.zenveren.gomoku.MESSAGE_RECEIVED");
            // Limits delivery to receivers inside this app's package.
            intent.setPackage(getPackageName());
            intent.putExtra("eventType",message.getData().get("eventType"));
            intent.putExtra("host_id",message.getData().get("host_id"));
            intent.putExtra("host_name",message.getData().get("host_name"));
            intent.putExtra("guest_id",message.getData().get("guest_id"));
            intent.putExtra("guest_name",message.getData().get("guest_name"));
            intent.putExtra("chat",message.getData().get("chat"));
            intent.putExtra("color",message.getData().get("color"));
            intent.putExtra("wfr_end",message.getData().get("wfr_end"));
            intent.putExtra("wfg_end",message.getData().get("wfg_end"));
            intent.putExtra("wfs_end",message.getData().get("wfs_end"));
            intent.putExtra("ready",message.getData().get("ready"));
            intent.putExtra("rule",message.getData().get("rule"));
            intent.putExtra("time_limit",message.getData().get("time_limit"));
            intent.putExtra("turn_id",message.getData().get("turn_id"));
            intent.putExtra("ht_end",message.getData().get("ht_end"));
            intent.putExtra("gt_end",message.getData().get("gt_end"));
            intent.putExtra("size",message.getData().get("size"));
            intent.putExtra("result_code",message.getData().get("result_code"));
            intent.putExtra("last_turn_id",message.getData().get("last_turn_id"));
            intent.putExtra("last_x",message.getData().get("last_x"));
            intent.putExtra("last_y",message.getData().get("last_y"));
            intent.putExtra("game_id",message.getData().get("game_id"));
            // Only receivers that hold this permission get the broadcast.
            sendBroadcast(intent, "com.zenveren.gomoku.permission.MESSAGE_RECEIVED");
            onPayloadHandled();
        }
        // Checked separately from the data, so a message that carries both is broadcast and also
        // logged.
        if (message.getNotification() != null) {
            Log.d("AppFirebaseMsgService", "Message Notification Body: " + message.getNotification().getBody());
        }
    }
}
