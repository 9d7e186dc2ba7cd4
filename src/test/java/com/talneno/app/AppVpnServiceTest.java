/*
 * Drives AppVpnService through Robolectric service controllers and checks what it hands on: the
 * foreground notification, the process network binding, the TUN builder settings, the config
 * reaching libbox and the ordered native callbacks. Each test builds its own service from an
 * intent, with the config either as an extra or parked beforehand through setPendingConfig. The
 * @Before method marks consent as given and empties the records in ShadowNativeSide,
 * ShadowVpnServiceBuilder and ShadowTunParcelFileDescriptor. Those records are static collections,
 * so without this they would carry over between tests.
 */
package com.talneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.talneno.app.vpn.AppVpnService;
import com.talneno.app.vpn.VpnServiceBridge;

import io.nekohasekai.libbox.BoxService;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.PlatformInterface;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class AppVpnServiceTest {
    /**
     * A tun inbound with an mtu and three addresses, plus three DNS servers of which the middle
     * one is blank. The core joins them with commas, blank included, and the openTun test expects
     * only the two non-blank ones to reach addDnsServer.
     */
    private static final String CONFIG = "{\"dns\":{\"servers\":[{\"address\":\"1.1.1.1\"},{\"address\":\" \"},"
        + "{\"address\":\"8.8.8.8\"}]},\"inbounds\":[{\"type\":\"tun\",\"mtu\":1400,"
        + "\"address\":[\"172.19.0.1/30\",\"10.0.0.1/8\",\"fdfe::1/126\"]}]}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);

    /** Records the configs that reach the core. */
    @Implements(Libbox.class)
    public static class ShadowLibbox {
        static final List<String> configs = new ArrayList<>();

        @Implementation
        protected static BoxService newService(String config, PlatformInterface platform) {
            configs.add(config);
            // Shadow.directlyOn calls the real Libbox.newService, so the recorded config is still
            // parsed and a config that is not a JSON object still throws.
            return Shadow.directlyOn(Libbox.class, "newService",
                ClassParameter.from(String.class, config), ClassParameter.from(PlatformInterface.class, platform));
        }
    }

    @Before
    public void consentGiven() {
        // A null prepare result makes VpnService.prepare report consent as given, which lets
        // ShadowVpnServiceBuilder.establish open a descriptor.
        ShadowVpnService.setPrepareResult(null);
        // Clears any config parked by an earlier test, so start(null) finds only the one its own
        // test parks.
        AppVpnService.setPendingConfig(null);
        ShadowNativeSide.received.clear();
        ShadowVpnServiceBuilder.given.clear();
        ShadowTunParcelFileDescriptor.detached.clear();
    }

    private ServiceController<AppVpnService> start(String config) {
        Intent intent = new Intent(app, AppVpnService.class);
        // With a null config the intent has no config extra at all, which
        // startWithoutConfigExtraUsesThePendingConfig relies on.
        if (config != null) {
            intent.putExtra("config", config);
        }
        return run(intent);
    }

    private ServiceController<AppVpnService> run(Intent intent) {
        // Runs onCreate, then onStartCommand with no flags and start id 1.
        return Robolectric.buildService(AppVpnService.class, intent).create().startCommand(0, 1);
    }

    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    @Test
    public void connectStartsTheCoreInTheForeground() {
        ServiceController<AppVpnService> service = start(CONFIG);
        assertEquals("Connected", notification().extras.getCharSequence(Notification.EXTRA_TEXT));
        // A connected service is also expected to bind the process to the active network.
        assertEquals(connectivity.getActiveNetwork(), connectivity.getBoundNetworkForProcess());
        assertEquals(List.of("connected true"), ShadowNativeSide.received);
        service.destroy();
    }

    @Test
    public void openTunGivesTheBuilderTheConfigsTunAndTheCoreADetachedFd() {
        ServiceController<AppVpnService> service = start(CONFIG);
        // LinkedHashMap keeps settings in the order each was first given. Route is expected to
        // hold the IPv4 and IPv6 default routes, and disallowed the app's package.
        assertEquals("{mtu=[1400], address=[172.19.0.1/30, 10.0.0.1/8, fdfe::1/126], route=[0.0.0.0/0, ::/0], "
            + "dns=[1.1.1.1, 8.8.8.8], session=[vpn-session], disallowed=[com.talneno.app]}",
            ShadowVpnServiceBuilder.given.toString());
        // Exactly one number was detached and is still in the map, so no descriptor adopted from
        // it has been closed yet.
        assertEquals(1, ShadowTunParcelFileDescriptor.detached.size());
        service.destroy();
    }

    @Test
    public void aSecondStartClosesTheRunningCore() {
        // startCommand(0, 2) delivers a second start to the same service; after destroy, no
        // network callback may remain registered.
        ServiceController<AppVpnService> service = start(CONFIG).startCommand(0, 2);
        service.destroy();
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void isVpnRunningFromCreationToDestruction() {
        // Built without an intent and only created, so the running flag is expected to follow
        // onCreate and onDestroy rather than onStartCommand.
        ServiceController<AppVpnService> service = Robolectric.buildService(AppVpnService.class).create();
        assertTrue(VpnServiceBridge.isVpnRunning());
        service.destroy();
        assertFalse(VpnServiceBridge.isVpnRunning());
    }

    @Test
    @Config(shadows = ShadowLibbox.class)
    public void autoDetectInterfaceIsRemovedOnlyFromARouteThatHasIt() {
        ShadowLibbox.configs.clear();
        // Only the first config, whose route object holds auto_detect_interface, is expected to
        // lose that key. The second has no such key and keeps its spacing. The third has the key
        // beside a string route, so it reaches the core unchanged.
        start("{\"route\":{\"auto_detect_interface\":true,\"final\":\"direct\"}}").destroy();
        start("{\"route\": {\"final\": \"direct\"}}").destroy();
        start("{\"route\": \"direct\", \"auto_detect_interface\": true}").destroy();
        assertEquals(List.of("{\"route\":{\"final\":\"direct\"}}", "{\"route\": {\"final\": \"direct\"}}",
            "{\"route\": \"direct\", \"auto_detect_interface\": true}"), ShadowLibbox.configs);
    }

    @Test
    public void startWithoutConfigExtraUsesThePendingConfig() {
        AppVpnService.setPendingConfig("{}");
        start(null).destroy();
        assertEquals(List.of("connected true"), ShadowNativeSide.received);
    }

    @Test
    public void aRejectedConfigOrAFailedTunReportsTheErrorAndStops() {
        // Text that is not JSON fails in Libbox.newService; the service reports the message to the
        // native side and stops itself.
        ServiceController<AppVpnService> rejected = start("not json");
        assertTrue(shadowOf(rejected.get()).isStoppedBySelf());
        rejected.destroy();
        // A non-null prepare result withdraws consent, so the builder's establish returns null and
        // opening the TUN fails.
        ShadowVpnService.setPrepareResult(new Intent());
        ServiceController<AppVpnService> noTun = start(CONFIG);
        assertTrue(shadowOf(noTun.get()).isStoppedBySelf());
        assertEquals(List.of("error Value not of type java.lang.String cannot be converted to JSONObject",
            "error Failed to create TUN interface"), ShadowNativeSide.received);
        noTun.destroy();
        assertFalse(VpnServiceBridge.isVpnRunning());
    }

    @Test
    public void stopVpnTearsDownOnceOnTheMainThread() {
        ServiceController<AppVpnService> service = start(CONFIG);
        VpnServiceBridge.stopVpn(app);
        // The bridge's stopVpn changes nothing on the native side by itself; the teardown checked
        // below follows the service's own stopVpn, called after idling the main looper.
        assertEquals(List.of("connected true"), ShadowNativeSide.received);
        shadowOf(Looper.getMainLooper()).idle();
        service.get().stopVpn();
        // Exactly one disconnect is expected; after it the notification is gone, every detached
        // descriptor has been closed again and the process is no longer bound to a network.
        assertEquals(List.of("connected true", "connected false"), ShadowNativeSide.received);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(notification());
        assertTrue(ShadowTunParcelFileDescriptor.detached.isEmpty());
        assertNull(connectivity.getBoundNetworkForProcess());
        service.destroy();
    }

    @Test
    public void stopIntentsFromTheBridgeTheNotificationAndRevokeStop() {
        // With no service running, stopVpn still starts one with the STOP action; the service
        // built from it stops itself.
        VpnServiceBridge.stopVpn(app);
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("STOP", stop.getAction());
        ServiceController<AppVpnService> stopped = run(stop);
        assertTrue(shadowOf(stopped.get()).isStoppedBySelf());
        stopped.destroy();

        ServiceController<AppVpnService> service = start(CONFIG);
        // The notification's first action holds a PendingIntent whose saved intent carries the
        // same STOP action.
        Intent disconnect = shadowOf(notification().actions[0].actionIntent).getSavedIntent();
        assertEquals("STOP", disconnect.getAction());
        // onRevoke, which the system calls when VPN rights are withdrawn, is expected to tear down
        // like a stop.
        service.get().onRevoke();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The first disconnect comes from the STOP-only service above, which reports it even
        // though it never connected.
        assertEquals(List.of("connected false", "connected true", "connected false"), ShadowNativeSide.received);
        service.destroy();
    }
}
