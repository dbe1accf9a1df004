/*
 * Shows the reconnection layout and adds no behaviour beyond what TrboActivity provides.
 */
package com.ralsaren.android;

import android.os.Bundle;

public class ReconnectionActivity extends TrboActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reconnection);
    }
}
