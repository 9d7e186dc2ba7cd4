/*
 * Hosts the Qt UI and connects it to the VPN code. onCreate registers this activity with
 * VpnServiceBridge so that the bridge can show the VPN consent dialog, and onActivityResult
 * forwards the dialog's answer to the bridge. A flag set after Qt's own onCreate keeps onPause
 * from running Qt's pause logic too early.
 */
package com.talneno.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.talneno.app.vpn.VpnServiceBridge;

import org.qtproject.qt.android.QtActivityBase;

public class MainActivity extends QtActivityBase {
    private static final String TAG = "MainActivity";
    private boolean qtInitialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        qtInitialized = true;
        VpnServiceBridge.setActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        VpnServiceBridge.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        // qtInitialized turns true only after super.onCreate returns, so a pause that arrives
        // before that point skips Qt's handler entirely.
        if (!qtInitialized) {
            Log.w(TAG, "onPause called before Qt initialization complete, skipping super.onPause()");
            return;
        }
        try {
            super.onPause();
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException in onPause (Qt not fully initialized): " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        qtInitialized = false;
        super.onDestroy();
    }
}
