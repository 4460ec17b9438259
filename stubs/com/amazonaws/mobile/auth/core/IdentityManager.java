// Stand-in for AWS Mobile sign-in's identity manager. Signing in on the stand-in sign-in screen
// gives a lasting local identity id (the same provider and account give the same id), kept in
// shared preferences until signOut.
package com.amazonaws.mobile.auth.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobile.config.AWSConfiguration;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class IdentityManager {
    private static IdentityManager defaultIdentityManager;
    private final SharedPreferences store;
    private final List<Class<? extends IdentityProvider>> providers = new ArrayList<>();
    private final AWSCredentialsProvider credentialsProvider = new AWSCredentialsProvider() {
    };
    private DefaultSignInResultHandler signInResultHandler;

    /**
     * The configuration is ignored in this stub, unlike the SDK, where it sets up the Cognito
     * credentials provider.
     */
    public IdentityManager(Context context, AWSConfiguration configuration) {
        store = context.getSharedPreferences("identity_manager", Context.MODE_PRIVATE);
    }

    public static IdentityManager getDefaultIdentityManager() {
        return defaultIdentityManager;
    }

    public static void setDefaultIdentityManager(IdentityManager identityManager) {
        defaultIdentityManager = identityManager;
    }

    public void addSignInProvider(Class<? extends IdentityProvider> provider) {
        providers.add(provider);
    }

    public List<Class<? extends IdentityProvider>> getSignInProviders() {
        return providers;
    }

    public AWSCredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    public String getCachedUserID() {
        return store.getString("id", null);
    }

    /**
     * The handler is ignored and the id is returned at once. The SDK's getUserID returns nothing
     * and delivers the id to the handler instead.
     */
    public String getUserID(Object handler) {
        return getCachedUserID();
    }

    public boolean isUserSignedIn() {
        return getCachedUserID() != null;
    }

    /** Reports, on the main thread, whether a stored session is there. */
    public void resumeSession(Activity activity, final StartupAuthResultHandler handler) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onComplete(new StartupAuthResult(IdentityManager.this));
            }
        });
    }

    public void expireSignInTimeout() {
    }

    public void setUpToAuthenticate(Context context, DefaultSignInResultHandler handler) {
        signInResultHandler = handler;
    }

    public DefaultSignInResultHandler getResultHandler() {
        return signInResultHandler;
    }

    public IdentityProvider getCurrentIdentityProvider() {
        String type = store.getString("provider", null);
        if (type == null)
            return null;
        IdentityProvider provider = newProvider(type);
        provider.signedIn(store.getString("account", ""));
        return provider;
    }

    /** Signs in through the named provider as the given account; returns the provider. */
    public IdentityProvider signIn(String providerClass, String account) {
        String id = UUID.nameUUIDFromBytes((providerClass + "/" + account).getBytes(StandardCharsets.UTF_8)).toString();
        store.edit().putString("id", "local:" + id).putString("provider", providerClass)
                .putString("account", account).commit();
        return getCurrentIdentityProvider();
    }

    public void signOut() {
        store.edit().clear().commit();
    }

    static IdentityProvider newProvider(String type) {
        try {
            return (IdentityProvider) Class.forName(type).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
