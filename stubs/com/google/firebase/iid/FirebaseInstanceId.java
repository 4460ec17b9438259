// Stand-in for Firebase's instance id and its push delivery. The device's token is made once and
// kept in shared preferences; deliver(token, data) is a push: for this device's token it starts
// the app's service declared for com.google.firebase.MESSAGING_EVENT with the data as extras, and
// any other token is another device, which is not here.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseInstanceId {
    public static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId();
    }

    /**
     * The task is already done here, and its token is null before initializeApp; the SDK's task
     * completes later.
     */
    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult(token()));
    }

    /** This device's token, or null before the app initialised Firebase. */
    public static String token() {
        Context context = FirebaseApp.getContext();
        if (context == null)
            return null;
        SharedPreferences store = context.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
        if (!store.contains("token"))
            store.edit().putString("token", "fcm-" + UUID.randomUUID()).commit();
        return store.getString("token", null);
    }

    public static void deliver(String token, Map<String, String> data) {
        Context context = FirebaseApp.getContext();
        if (token == null || !token.equals(token()))
            return;
        Intent intent = new Intent(MESSAGING_EVENT).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty())
            return;
        intent.setClassName(context, services.get(0).serviceInfo.name);
        for (Map.Entry<String, String> e : data.entrySet())
            intent.putExtra(e.getKey(), e.getValue());
        context.startService(intent);
    }
}
