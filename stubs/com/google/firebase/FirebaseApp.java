// Stand-in for Firebase's app: initializeApp keeps the app's context, through which a push to this
// device's token starts the app's messaging service (FirebaseInstanceId.deliver).
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static Context context;

    public static FirebaseApp initializeApp(Context appContext) {
        context = appContext.getApplicationContext();
        return new FirebaseApp();
    }

    public static Context getContext() {
        return context;
    }
}
