/*
 * Exercises PlatformInterfaceImpl, the platform side that the core calls into, against
 * Robolectric's connectivity and package manager shadows. The network helper registers a shadow
 * network and optionally adds link properties and transport capabilities, so each test sets up
 * exactly the connectivity state it needs. The tests cover socket protection, uid and package
 * lookups, default-interface monitoring through a registered NetworkCallback, interface listing by
 * transport, and the fixed answers of the remaining methods.
 */
package com.talneno.app;

import static android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET;
import static android.net.NetworkCapabilities.NET_CAPABILITY_NOT_BANDWIDTH_CONSTRAINED;
import static android.net.NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED;
import static android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED;
import static android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN;
import static android.net.NetworkCapabilities.NET_CAPABILITY_TRUSTED;
import static android.net.NetworkCapabilities.TRANSPORT_BLUETOOTH;
import static android.net.NetworkCapabilities.TRANSPORT_CELLULAR;
import static android.net.NetworkCapabilities.TRANSPORT_ETHERNET;
import static android.net.NetworkCapabilities.TRANSPORT_WIFI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.talneno.app.vpn.AppVpnService;
import com.talneno.app.vpn.PlatformInterfaceImpl;

import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.Notification;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlatformInterfaceImplTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    private final PlatformInterfaceImpl platform = new PlatformInterfaceImpl(app, options -> -1);

    /** A network with the interface name (none: no link properties) and transports (none: no capabilities). */
    private Network network(int id, String name, Integer... transports) {
        Network network = ShadowNetwork.newInstance(id);
        shadowOf(connectivity).addNetwork(network, null);
        if (name != null) {
            LinkProperties properties = new LinkProperties();
            // An empty name sets a null interface name. A null name sets no link properties at
            // all; interfacesListTypedNetworksWithNames uses both cases.
            properties.setInterfaceName(name.isEmpty() ? null : name);
            shadowOf(connectivity).setLinkProperties(network, properties);
        }
        if (transports.length > 0) {
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            for (int transport : transports) {
                shadowOf(capabilities).addTransportType(transport);
            }
            shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        }
        return network;
    }

    @Test
    public void protectNeedsTheServiceAndItsConsent() {
        // Before any AppVpnService exists, protecting fails with this message; once one is
        // created, the message changes to the protect failure.
        assertEquals("VpnService not available",
            assertThrows(Exception.class, () -> platform.autoDetectInterfaceControl(7)).getMessage());
        ServiceController<AppVpnService> service = Robolectric.buildService(AppVpnService.class).create();
        assertEquals("Failed to protect socket",
            assertThrows(Exception.class, () -> platform.autoDetectInterfaceControl(7)).getMessage());
        service.destroy();
    }

    @Test
    public void packagesAndUids() throws Exception {
        shadowOf(app.getPackageManager()).setPackagesForUid(10077, "com.first", "com.second");
        assertEquals("com.first", platform.packageNameByUid(10077));
        // With two packages for one uid the first is returned; an unknown uid gives an empty
        // string, while an unknown package name throws.
        assertEquals("", platform.packageNameByUid(10099));
        assertEquals(app.getApplicationInfo().uid, platform.uidByPackageName(app.getPackageName()));
        assertEquals("Package not found: com.none",
            assertThrows(Exception.class, () -> platform.uidByPackageName("com.none")).getMessage());
    }

    @Test
    public void defaultInterfaceMonitorReportsTheTransportUntilClosed() throws Exception {
        List<String> updates = new ArrayList<>();
        platform.startDefaultInterfaceMonitor((name, type, wifi, cellular) -> updates.add(name + " " + type));
        // Takes the one callback the monitor registered and calls it directly, so the shadow's
        // network state never has to change.
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        callback.onAvailable(network(101, "wlan0", TRANSPORT_WIFI, TRANSPORT_CELLULAR));
        callback.onAvailable(network(102, "rmnet0", TRANSPORT_CELLULAR));
        callback.onAvailable(network(103, null, TRANSPORT_ETHERNET));
        callback.onLost(network(104, "eth0"));
        // wlan0, with Wi-Fi and cellular transports, is expected as type 1 and rmnet0, cellular
        // only, as 2. A network without link properties and a lost network both report an empty
        // name with type 0.
        assertEquals(List.of("wlan0 1", "rmnet0 2", " 0", " 0"), updates);
        // Closing with a null listener still unregisters the callback.
        platform.closeDefaultInterfaceMonitor(null);
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void defaultInterfaceMonitorIgnoresNetworksBesideTheDefault() throws Exception {
        // Here the shadow delivers callbacks itself as network state changes, instead of the test
        // calling the registered callback.
        shadowOf(connectivity).setNetworkCallbacksEnabled(true);
        List<String> updates = new ArrayList<>();
        platform.startDefaultInterfaceMonitor((name, type, wifi, cellular) -> updates.add(name + " " + type));
        Network defaultNetwork = connectivity.getActiveNetwork();
        LinkProperties properties = new LinkProperties();
        properties.setInterfaceName("rmnet0");
        shadowOf(connectivity).setLinkProperties(defaultNetwork, properties);
        Network other = network(102, "wlan0");
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        for (int capability : new int[] {NET_CAPABILITY_INTERNET, NET_CAPABILITY_NOT_RESTRICTED, NET_CAPABILITY_TRUSTED,
                NET_CAPABILITY_NOT_VPN, NET_CAPABILITY_NOT_VCN_MANAGED, NET_CAPABILITY_NOT_BANDWIDTH_CONSTRAINED}) {
            shadowOf(online).addCapability(capability);
        }
        shadowOf(connectivity).setNetworkCapabilities(defaultNetwork, online);
        // Another network comes up beside the default, then goes.
        shadowOf(connectivity).setNetworkCapabilities(other, online);
        shadowOf(connectivity).setNetworkCapabilities(other, ShadowNetworkCapabilities.newInstance());
        shadowOf(Looper.getMainLooper()).idle();
        // Only the default network is reported, once, as rmnet0 with type 0; the other network
        // coming up and going down adds nothing.
        assertEquals(List.of("rmnet0 0"), updates);
    }

    @Test
    public void interfacesListTypedNetworksWithNames() throws Exception {
        // Removes the shadow's preset networks, so only those built below can be listed.
        shadowOf(connectivity).clearAllNetworks();
        network(101, "wlan0", TRANSPORT_WIFI, TRANSPORT_CELLULAR);
        network(102, "rmnet0", TRANSPORT_CELLULAR);
        network(103, "eth0", TRANSPORT_ETHERNET);
        network(104, "bt0", TRANSPORT_BLUETOOTH);
        network(105, null, TRANSPORT_WIFI);
        network(106, "", TRANSPORT_WIFI);
        network(107, "wlan1");
        List<String> interfaces = new ArrayList<>();
        for (NetworkInterfaceIterator it = platform.getInterfaces(); it.hasNext(); ) {
            Object iface = it.next();
            interfaces.add(ReflectionHelpers.getField(iface, "name") + " " + ReflectionHelpers.getField(iface, "type"));
        }
        interfaces.sort(null);
        // Of the seven networks, only the four with both an interface name and transports are
        // expected back, typed 0 to 3: Wi-Fi with cellular, cellular, ethernet, Bluetooth.
        assertEquals(List.of("bt0 3", "eth0 2", "rmnet0 1", "wlan0 0"), interfaces);
    }

    @Test
    public void logsNotificationsAndFixedAnswers() throws Exception {
        platform.writeLog("core says hi");
        platform.sendNotification(new Notification());
        assertEquals("core says hi", ShadowLog.getLogsForTag("PlatformInterface").get(0).msg);
        // The notification is only logged, under the same tag as writeLog and after its line.
        assertTrue(ShadowLog.getLogsForTag("PlatformInterface").get(1).msg.startsWith("Received notification: "));
        assertTrue(platform.usePlatformAutoDetectInterfaceControl());
        assertFalse(platform.useProcFS() || platform.underNetworkExtension() || platform.includeAllNetworks());
        assertNull(platform.readWIFIState());
        assertNull(platform.localDNSTransport());
        assertNull(platform.systemCertificates());
        // A lookup for protocol 6, TCP, answers uid 0.
        assertEquals(0, platform.findConnectionOwner(6, "10.0.0.2", 40000, "1.1.1.1", 443));
    }
}
