/*
 * The login screen: onCreate fills the fields from Preferences and registers mReceiver, and a
 * click saves the fields and starts the service through the application. mReceiver then either
 * moves on to MainActivity or shows the authentication error and destroys the service. The
 * receiver stays registered from onCreate to onDestroy, so an answer is caught even while the
 * screen is in the background.
 */
package com.ralsaren.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ns.sip.ErrorHub;
import com.ralsaren.android.core.TrboErrorHub;
import com.ralsaren.android.core.TrboManager;
import com.ralsaren.android.preferences.Preferences;

/**
 * The start: takes the server's address and port, the login and password and the dispatch
 * center, keeps them, has the application bind the service with them, and opens MainActivity once
 * the server has answered the log-in. An authentication error is shown here, and the service let
 * go, so that the user can try again.
 */
public class LaunchActivity extends TrboActivity implements View.OnClickListener {
    private EditText mServer;
    private EditText mPort;
    private EditText mLogin;
    private EditText mPassword;
    private EditText mDispatchCenter;
    private TextView mError;

    /**
     * Registered for exactly two actions, so anything other than ACTION_GOT_SERVICES is the
     * authentication error.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TrboService.ACTION_GOT_SERVICES.equals(intent.getAction())) {
                startActivity(new Intent(LaunchActivity.this, MainActivity.class));
                // Finishing takes the login screen off the back stack, so Back from MainActivity
                // does not come back here.
                finish();
            } else {
                // The code shows as 0 when the error broadcast carries none.
                mError.setText(getString(R.string.format_login_error, intent.getIntExtra(ErrorHub.EXTRA_ERROR_CODE, 0),
                        intent.getStringExtra(ErrorHub.EXTRA_ERROR_MSG)));
                getTrboApplication().destroyTrboService();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        mServer = (EditText) findViewById(R.id.editTextServer);
        mPort = (EditText) findViewById(R.id.editTextPort);
        mLogin = (EditText) findViewById(R.id.editTextLogin);
        mPassword = (EditText) findViewById(R.id.editTextPassword);
        mDispatchCenter = (EditText) findViewById(R.id.editTextDispatchCenter);
        mError = (TextView) findViewById(R.id.textViewError);
        mServer.setText(Preferences.getAddress(this));
        mPort.setText(String.valueOf(Preferences.getPort(this)));
        mLogin.setText(Preferences.getLogin(this));
        mPassword.setText(Preferences.getPassword(this));
        mDispatchCenter.setText(Preferences.getDispatchCenterId(this));
        findViewById(R.id.buttonLogin).setOnClickListener(this);
        IntentFilter filter = new IntentFilter(TrboService.ACTION_GOT_SERVICES);
        filter.addAction(TrboErrorHub.ACTION_AUTH_ERROR);
        // Registration here is matched by unregisterReceiver in onDestroy; the two must stay
        // paired, or the receiver leaks.
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        String port = mPort.getText().toString().trim();
        int portNumber;
        try {
            // A blank port falls back to 5060. For example, "  " trims to "" and gives 5060, while
            // "50a" throws and stops the login.
            portNumber = TextUtils.isEmpty(port) ? 5060 : Integer.parseInt(port);
        } catch (NumberFormatException e) {
            // Focus goes to the port field, and nothing is saved or started.
            mPort.requestFocus();
            return;
        }
        // Every field except the password is trimmed, so leading or trailing spaces in a password
        // are kept.
        Preferences.saveLoginPassword(this, mServer.getText().toString().trim(),
                portNumber, mLogin.getText().toString().trim(),
                mPassword.getText().toString(), mDispatchCenter.getText().toString().trim());
        // This status text stays until mReceiver replaces it or the activity finishes.
        mError.setText(R.string.logging_in);
        getTrboApplication().startTrboService(TrboService.class, TrboManager.class);
    }
}
