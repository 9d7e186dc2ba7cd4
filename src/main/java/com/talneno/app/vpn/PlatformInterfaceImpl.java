/*
 * Adapter that libbox uses to reach Android. TUN creation goes to the TunCallback, socket
 * protection goes to the running service's protect(), uid and package lookups use PackageManager,
 * and interface data comes from ConnectivityManager. startDefaultInterfaceMonitor registers a
 * default-network callback that reports the interface name and type to libbox, and
 * closeDefaultInterfaceMonitor unregisters it. Several optional hooks return fixed values such as
 * false, null or 0.
 */
package com.talneno.app.vpn;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.Notification;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PlatformInterfaceImpl implements PlatformInterface {
    private static final String TAG = "PlatformInterface";
    
    private final Context context;
    private final TunCallback tunCallback;
    /**
     * Non-null only between startDefaultInterfaceMonitor and closeDefaultInterfaceMonitor.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * AppVpnService implements this. It returns a TUN fd, or a negative value on failure.
     */
    public interface TunCallback {
        int openTun(TunOptions options);
    }

    public PlatformInterfaceImpl(Context context, TunCallback tunCallback) {
        this.context = context;
        this.tunCallback = tunCallback;
    }

    @Override
    public boolean usePlatformAutoDetectInterfaceControl() {
        return true;
    }

    @Override
    public void autoDetectInterfaceControl(int fd) throws Exception {
        // protect() exempts the fd from VPN routing. If no service instance exists or protect
        // fails, an exception goes back to libbox.
        AppVpnService service = AppVpnService.getInstance();
        if (service == null) {
            throw new Exception("VpnService not available");
        }
        if (!service.protect(fd)) {
            throw new Exception("Failed to protect socket");
        }
    }

    @Override
    public int openTun(TunOptions options) throws Exception {
        int fd = tunCallback.openTun(options);
        // A negative fd from the callback becomes an exception.
        if (fd < 0) {
            throw new Exception("Failed to create TUN interface");
        }
        return fd;
    }

    @Override
    public void writeLog(String message) {
        Log.d(TAG, message);
    }

    @Override
    public boolean useProcFS() {
        return false;
    }

    @Override
    public String packageNameByUid(int uid) throws Exception {
        // For a uid shared by several packages, the first one is returned. An unknown uid gives
        // "".
        PackageManager pm = context.getPackageManager();
        String[] packages = pm.getPackagesForUid(uid);
        if (packages != null && packages.length > 0) {
            return packages[0];
        }
        return "";
    }

    @Override
    public int uidByPackageName(String packageName) throws Exception {
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getApplicationInfo(packageName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            // The checked NameNotFoundException is rethrown as a plain Exception that carries the
            // package name.
            throw new Exception("Package not found: " + packageName);
        }
    }

    @Override
    public void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Wi-Fi is checked first, so a network with both transports reports type 1. When
                // capabilities are missing the result is 0, false, false.
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                boolean hasWifi = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                boolean hasCellular = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                // 1 for Wi-Fi, 2 for cellular, 0 otherwise
                int type = hasWifi ? 1 : (hasCellular ? 2 : 0);
                
                // Get interface name
                String interfaceName = getInterfaceName(network);
                listener.updateDefaultInterface(interfaceName, type, hasWifi, hasCellular);
            }

            @Override
            public void onLost(Network network) {
                // The default network is gone with none to replace it.
                listener.updateDefaultInterface("", 0, false, false);
            }
        };

        // Only this app's default network triggers these callbacks; the app is left out of its own
        // VPN, so that is the physical one. The callback is kept so closeDefaultInterfaceMonitor
        // can unregister it.
        cm.registerDefaultNetworkCallback(networkCallback);
    }

    @Override
    public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception {
        // Does nothing when no monitor was started.
        if (networkCallback != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }

    @Override
    public NetworkInterfaceIterator getInterfaces() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        List<NetworkInterface> interfaces = new ArrayList<>();
        
        for (Network network : cm.getAllNetworks()) {
            LinkProperties props = cm.getLinkProperties(network);
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            // Networks that lack link properties, capabilities or an interface name are skipped.
            if (props == null || caps == null) continue;
            
            String name = props.getInterfaceName();
            if (name == null) continue;
            
            NetworkInterface iface = new NetworkInterface();
            iface.setName(name);
            
            // 0 Wi-Fi, 1 cellular, 2 ethernet, 3 other
            int type = 3;
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                type = 0;
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                type = 1;
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                type = 2;
            }
            iface.setType(type);
            
            interfaces.add(iface);
        }
        
        // The list is built once per call, so later network changes don't show up in this
        // iterator.
        Iterator<NetworkInterface> iter = interfaces.iterator();
        return new NetworkInterfaceIterator() {
            @Override
            public boolean hasNext() {
                return iter.hasNext();
            }

            @Override
            public NetworkInterface next() {
                return iter.next();
            }
        };
    }

    @Override
    public void sendNotification(Notification notification) {
        // Engine notifications are only logged and never shown to the user.
        Log.d(TAG, "Received notification: " + notification.toString());
    }

    private String getInterfaceName(Network network) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            LinkProperties props = cm.getLinkProperties(network);
            // If props is null, the NullPointerException is caught and "" is returned.
            return props.getInterfaceName();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public boolean underNetworkExtension() {
        return false;
    }

    @Override
    public boolean includeAllNetworks() {
        return false;
    }

    @Override
    public void clearDNSCache() {
        // Not implemented
    }

    @Override
    public WIFIState readWIFIState() {
        return null;
    }

    @Override
    public LocalDNSTransport localDNSTransport() {
        return null;
    }

    @Override
    public StringIterator systemCertificates() {
        return null;
    }

    @Override
    public int findConnectionOwner(int protocol, String srcAddr, int srcPort, String destAddr, int destPort) throws Exception {
        // Returns 0 for every connection, whatever protocol and addresses are passed.
        return 0;
    }
}
