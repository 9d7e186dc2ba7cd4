// Stands in for the app's native Qt side, which receives VpnServiceBridge's native calls: records
// them in order.
package com.talneno.app;

import com.talneno.app.vpn.VpnServiceBridge;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VpnServiceBridge.class)
public class ShadowNativeSide {
    public static final List<String> received = new ArrayList<>();

    @Implementation
    protected static void nativeOnConnectionStateChanged(boolean connected) {
        received.add("connected " + connected);
    }

    @Implementation
    protected static void nativeOnError(String error) {
        received.add("error " + error);
    }

    @Implementation
    protected static void nativeOnVpnPermissionResult(boolean granted) {
        received.add("permission " + granted);
    }
}
