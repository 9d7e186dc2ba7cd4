/*
 * Checks how VpnServiceBridge asks for VPN consent through the launched MainActivity and what it
 * does with the answer. A start without consent is expected to open a dialog for result with
 * request code 1000 and start no service yet, keeping the config until the result arrives. A
 * granted answer then starts the service with that config and reports the permission result to the
 * native side; a denied one starts nothing. The @Before method clears the shared native record and
 * launches a fresh activity for each test.
 */
package com.talneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.talneno.app.vpn.VpnServiceBridge;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;

    @Before
    public void launch() {
        ShadowNativeSide.received.clear();
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /** Starts without consent from the launched activity and answers the dialog it opened. */
    private void startAndAnswer(int resultCode) {
        VpnServiceBridge.startVpn(activity, "{}");
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, dialog.requestCode);
        // No service may start while the dialog is open.
        assertNull(shadowOf(app).getNextStartedService());
        // Consent is marked as given before the result is delivered, so checks made while handling
        // the result see the app as prepared.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(dialog.intent, resultCode, null);
    }

    @Test
    public void startWithoutConsentOpensTheDialog() {
        assertFalse(VpnServiceBridge.isVpnPrepared(app));
        assertFalse(VpnServiceBridge.requestVpnPermission(activity));
        startAndAnswer(Activity.RESULT_CANCELED);
        // Both checks follow VpnService.prepare, not the dialog's answer: after
        // setPrepareResult(null) they report true even though RESULT_CANCELED was delivered.
        assertTrue(VpnServiceBridge.isVpnPrepared(app));
        assertTrue(VpnServiceBridge.requestVpnPermission(activity));
    }

    @Test
    public void withoutAnActivityConsentCannotBeAsked() {
        // With no activity registered, a start without consent can only report an error.
        VpnServiceBridge.setActivity(null);
        VpnServiceBridge.startVpn(app, "{}");
        assertEquals(List.of("error Cannot request VPN permission"), ShadowNativeSide.received);
    }

    @Test
    public void grantedConsentStartsTheServiceWithTheParkedConfig() {
        startAndAnswer(Activity.RESULT_OK);
        assertEquals("{}", shadowOf(app).getNextStartedService().getStringExtra("config"));
        assertEquals(List.of("permission true"), ShadowNativeSide.received);
    }

    @Test
    public void deniedConsentStartsNothing() {
        startAndAnswer(Activity.RESULT_CANCELED);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(List.of("permission false"), ShadowNativeSide.received);
    }

    @Test
    public void stopBeforeConsentDropsTheParkedConfig() {
        VpnServiceBridge.startVpn(activity, "{}");
        VpnServiceBridge.stopVpn(activity);
        assertEquals("STOP", shadowOf(app).getNextStartedService().getAction());
        // A later OK for request code 1000 starts no service, because stopVpn dropped the held
        // config; the only started service was the STOP one.
        VpnServiceBridge.onActivityResult(1000, Activity.RESULT_OK, null);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
