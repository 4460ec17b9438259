package com.zenveren.gomoku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.amazonaws.mobile.auth.core.IdentityManager;
import com.amazonaws.mobile.auth.google.GoogleSignInProvider;
import com.amazonaws.mobile.auth.ui.SignInActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Executors;
import org.robolectric.RuntimeEnvironment;

import gameserver.GameServer;

/** Signs in on the stand-in sign-in screen and plays the other users through the backend stand-in. */
public abstract class OnlineTests extends ActivityTests {
    /**
     * The rooms poll in AsyncTasks, which share one serial queue: a test that shows two rooms, or a
     * poll a closed room started, would wait behind another room's minutes of polling. Here the
     * tasks get threads of their own.
     */
    @Before
    public void runAsyncTasksInParallel() {
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
    }

    /** The screen the login goes on to, signing in on the stand-in screen when nobody is. */
    Intent login(Class<?> provider, String account) {
        // The login screen either goes on by itself or, when nobody is signed in, goes to
        // SignInActivity first.
        LoginActivity login = open(LoginActivity.class, null);
        idle();
        Activity from = login;
        Intent next = shadowOf(login).peekNextStartedActivity();
        if (next != null && next.getComponent().getClassName().equals(SignInActivity.class.getName())) {
            // This consumes the sign-in start, so the wait below sees only the screen after it.
            shadowOf(login).getNextStartedActivity();
            SignInActivity screen = open(SignInActivity.class, next);
            ((EditText) screen.getWindow().getDecorView().findViewWithTag("account")).setText(account);
            screen.getWindow().getDecorView().findViewWithTag(provider.getName()).performClick();
            from = screen;
        }
        // A final copy of from is needed for the lambda, because from is reassigned above.
        final Activity waiting = from;
        // Sign-in finishes in the background, so the next start is polled for.
        waitFor(() -> shadowOf(waiting).peekNextStartedActivity() != null);
        return shadowOf(waiting).getNextStartedActivity();
    }

    /** Signs in and registers this device's user; the lobby opens. */
    OnlineActivity enterLobby(String name) {
        // Here the account is an email, while signedIn passes the bare name.
        Intent create = login(GoogleSignInProvider.class, name + "@example.com");
        CreateUserActivity screen = open(CreateUserActivity.class, create);
        ((EditText) screen.findViewById(R.id.created_user_name_edit_text)).setText(name);
        screen.findViewById(R.id.create_button).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        OnlineActivity lobby = open(OnlineActivity.class, shadowOf(screen).getNextStartedActivity());
        waitFor(() -> lobby.findViewById(R.id.profile_name_button) != null
                && name.equals(TwoPlayerGameTest.text(lobby, R.id.profile_name_button)));
        return lobby;
    }

    /** Signs this device in and registers its user with this device's push token. */
    String signedIn(String name) {
        login(GoogleSignInProvider.class, name);
        // This device registers its own push token, unlike register, which gives other users
        // made-up tokens.
        as(me(), "POST", "/user", "{\"name\":\"" + name + "\",\"fcm_token\":\"" + FirebaseInstanceId.token() + "\"}");
        return me();
    }

    /** Runs the pushes that reached this device through the app's messaging service, as Android would. */
    static void deliverPushes() {
        idle();
        Intent push;
        // Each push gets a fresh service that is created, started and destroyed. The loop runs
        // until no started service is left, so pushes that handling a push sets off are delivered
        // too.
        while ((push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildService(AppFirebaseMessagingService.class, push).create().startCommand(0, 1).destroy();
            idle();
        }
    }

    static void waitForToast(int text) {
        String expected = RuntimeEnvironment.getApplication().getString(text);
        waitFor(() -> expected.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    /** The activity the screen's background work went on to. */
    static Intent waitForStart(Activity activity) {
        // Peeking and then taking consumes the start, so the next wait sees only later ones.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static String me() {
        return IdentityManager.getDefaultIdentityManager().getCachedUserID();
    }

    /** A call to the backend as another user, whose device is not this one. */
    static String as(String user, String method, String path, String json) {
        return GameServer.get().call(user, method, path, json);
    }

    static void register(String user, String name) {
        // Other users get a token of the form device-<user>, e.g. device-bob, which is never this
        // device's token.
        as(user, "POST", "/user", "{\"name\":\"" + name + "\",\"fcm_token\":\"device-" + user + "\"}");
    }
}
