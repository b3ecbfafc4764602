package com.fennolor.stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.view.View;

/**
 * Stand-in for Facebook and Google sign-in (sign-in services, not rebuilt): the user enters an
 * account name; the result carries it as the code and a token made from it and the platform.
 */
public class SignInStandIn extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String platform = getIntent().getStringExtra("platform");
        final EditText account = new EditText(this);
        account.setHint(platform + " account");
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = account.getText().toString().trim();
                if (!code.isEmpty()) {
                    setResult(RESULT_OK, new Intent().putExtra("code", code).putExtra("token", token(platform, code)));
                    finish();
                }
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(account);
        layout.addView(signIn);
        setContentView(layout);
    }

    /** The token the platform issues for an account; the account server checks it. */
    static String token(String platform, String code) {
        return platform + "-token-" + code;
    }
}
