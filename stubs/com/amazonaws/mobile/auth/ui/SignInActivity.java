// Stand-in for AWS Mobile sign-in's screen: a field for the name or e-mail the provider would
// report and one button per provider registered with the IdentityManager. A button signs in
// through IdentityManager.signIn and hands the result to the handler of setUpToAuthenticate.
package com.amazonaws.mobile.auth.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.amazonaws.mobile.auth.core.IdentityManager;
import com.amazonaws.mobile.auth.core.IdentityProvider;

public class SignInActivity extends Activity {
    private static AuthUIConfiguration configuration;

    public static void startSignInActivity(Context context, AuthUIConfiguration config) {
        configuration = config;
        context.startActivity(new Intent(context, SignInActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final IdentityManager manager = IdentityManager.getDefaultIdentityManager();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (configuration != null)
            layout.setBackgroundColor(configuration.backgroundColor);
        final EditText account = new EditText(this);
        account.setHint("Name or e-mail");
        account.setTag("account");
        layout.addView(account);
        for (final Class<? extends IdentityProvider> type : manager.getSignInProviders()) {
            Button button = new Button(this);
            try {
                button.setText("Sign in with " + type.newInstance().getDisplayName());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            button.setTag(type.getName());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Signs in with whatever text is typed and calls onSuccess at once, whereas
                    // the SDK's screen runs each provider's own sign-in flow.
                    IdentityProvider provider = manager.signIn(type.getName(), account.getText().toString());
                    if (manager.getResultHandler() != null)
                        manager.getResultHandler().onSuccess(SignInActivity.this, provider);
                }
            });
            layout.addView(button);
        }
        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        if (manager().getResultHandler() == null || manager().getResultHandler().onCancel(this))
            super.onBackPressed();
    }

    private static IdentityManager manager() {
        return IdentityManager.getDefaultIdentityManager();
    }
}
