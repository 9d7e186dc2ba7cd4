// The start: Robolectric plays the host. It launches MainActivity, hands the config file named by
// -Dconfig to VpnServiceBridge.startVpn as the native Qt side would, answers the consent dialog OK,
// runs the VPN service that was started, then stops it. Run: mvn test -Dtest=AppStart -Dconfig=FILE
package com.talneno.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.talneno.app.vpn.AppVpnService;
import com.talneno.app.vpn.VpnServiceBridge;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Runs under Robolectric, so MainActivity, the service and the system managers all run on
 * Robolectric's shadows inside one JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Holds the last built service between the two reports; it is set back to null once that
     * service has stopped itself and been destroyed.
     */
    private ServiceController<AppVpnService> service;

    @Test
    public void start() throws Exception {
        // Sends android.util.Log output to standard output, so the app's own log lines appear
        // alongside the printed report.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        // Reads the whole file named by the config system property as text; without -Dconfig,
        // Paths.get receives null and the run fails here.
        String config = new String(Files.readAllBytes(Paths.get(System.getProperty("config"))));
        VpnServiceBridge.startVpn(activity, config);

        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        if (consent != null) {
            System.out.println("consent dialog opened: answering OK");
            // A null prepare result makes VpnService.prepare report consent as given before the OK
            // result is delivered, so the code reacting to RESULT_OK sees the app as prepared.
            ShadowVpnService.setPrepareResult(null);
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        }
        runStartedServiceAndReport();

        System.out.println("-- VpnServiceBridge.stopVpn");
        VpnServiceBridge.stopVpn(activity);
        // Runs whatever is queued on the main looper, so work that stopVpn posted there has
        // happened before the second report.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServiceAndReport();
    }

    /** Runs the service that was started, and destroys it once it has stopped itself. */
    private void runStartedServiceAndReport() {
        // getNextStartedService removes the oldest recorded service intent, so each report
        // consumes at most one; null when none is pending.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started != null) {
            // Builds a fresh service from that intent and runs onCreate, then onStartCommand with
            // flags 0 and start id 1.
            service = Robolectric.buildService(AppVpnService.class, started).create().startCommand(0, 1);
        }
        // Only a service that called stopSelf is destroyed, so a still-running one carries into
        // the next report.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            System.out.println("service stopped itself: destroying it");
            service.destroy();
            service = null;
        }
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Id 1 is the notification that AppVpnServiceTest also checks; null when none is showing.
        Notification notification = shadowOf(manager).getNotification(1);
        System.out.println("notification: "
            + (notification == null ? "none" : notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        System.out.println("TUN builder: " + ShadowVpnServiceBuilder.given);
        System.out.println("isVpnRunning: " + VpnServiceBridge.isVpnRunning());
        System.out.println("native side received: " + ShadowNativeSide.received);
    }
}
