/*
 * Runs the libbox (sing-box) engine inside an Android foreground VPN service. A start intent
 * carries a JSON config, or the service falls back to the static pending one. startVpn strips one
 * route key from it and builds a BoxService around a PlatformInterfaceImpl, which hands TUN
 * creation back to openTun here. The service keeps both the TUN ParcelFileDescriptor and the raw
 * fd it gave away, so it can close each one separately. Teardown through stopVpn, onRevoke or
 * onDestroy closes the TUN handles, the engine, the network binding and the notification, and
 * VpnServiceBridge receives the state changes and errors.
 */
package com.talneno.app.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.talneno.app.R;

import io.nekohasekai.libbox.BoxService;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.RoutePrefix;
import io.nekohasekai.libbox.RoutePrefixIterator;
import io.nekohasekai.libbox.SetupOptions;
import io.nekohasekai.libbox.StringBox;
import io.nekohasekai.libbox.TunOptions;

import org.json.JSONObject;

public class AppVpnService extends VpnService implements PlatformInterfaceImpl.TunCallback {
    private static final String TAG = "AppVpnService";
    private static final String CHANNEL_ID = "vpn_channel";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onCreate and cleared in onDestroy. A non-null value means a service object exists,
     * not that a tunnel is up. VpnServiceBridge.isVpnRunning and autoDetectInterfaceControl both
     * rely on this.
     */
    private static AppVpnService instance;
    private BoxService boxService;
    private PlatformInterfaceImpl platformInterface;
    private ParcelFileDescriptor tunInterface;
    /**
     * -1 means no detached fd is held. closeDetachedTunFd returns early on any negative value.
     */
    private int tunFd = -1;
    /**
     * Guards stopVpn against running twice. startVpn resets it, so the stop after each start runs
     * in full.
     */
    private boolean stopping;
    
    /**
     * Set only through setPendingConfig. It is used when a start intent has no "config" extra.
     */
    private static String pendingConfig;

    public static AppVpnService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        createNotificationChannel();
        platformInterface = new PlatformInterfaceImpl(this, this);

        // Setup libbox paths
        try {
            // libbox gets the files dir as its base path and the cache dir for working and temp
            // files. A failure here is only logged, so onCreate still finishes.
            SetupOptions options = new SetupOptions();
            options.setBasePath(getFilesDir().getAbsolutePath());
            options.setWorkingPath(getCacheDir().getAbsolutePath());
            options.setTempPath(getCacheDir().getAbsolutePath());
            Libbox.setup(options);
        } catch (Exception e) {
            Log.e(TAG, "Failed to setup libbox", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With a null intent nothing starts and the service asks not to be restarted.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        // "STOP" is sent by the notification's Disconnect action and by VpnServiceBridge.stopVpn
        // when no instance exists.
        if ("STOP".equals(action)) {
            stopVpn();
            return START_NOT_STICKY;
        }

        String config = intent.getStringExtra("config");
        if (config == null) {
            config = pendingConfig;
        }

        if (config != null) {
            startVpn(config);
        }

        // Sticky is returned even when no config was found at all, in which case nothing was
        // started.
        return START_STICKY;
    }

    public void startVpn(String configContent) {
        try {
            stopping = false;
            // Start foreground service
            startForeground(NOTIFICATION_ID, createNotification("Connecting..."));

            // Bind to default network first
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // Setting the underlying network tells the system which physical network carries the
            // VPN. Binding the process sends this app's own sockets over that network. Both steps
            // are skipped when there is no active network.
            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork != null) {
                setUnderlyingNetworks(new Network[]{activeNetwork});
                cm.bindProcessToNetwork(activeNetwork);
            }

            // Modify config to disable auto_detect_interface for Android
            String modifiedConfig = configContent;
            // The config is rewritten only when route has auto_detect_interface. For example
            // {"route":{"auto_detect_interface":true,"final":"proxy"}} becomes
            // {"route":{"final":"proxy"}}. On a parse error the original text is used unchanged.
            try {
                JSONObject rootJson = new JSONObject(configContent);
                JSONObject routeJson = rootJson.optJSONObject("route");
                if (routeJson != null && routeJson.has("auto_detect_interface")) {
                    routeJson.remove("auto_detect_interface");
                    rootJson.put("route", routeJson);
                    modifiedConfig = rootJson.toString();
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to modify config", e);
            }

            // Create and start sing-box service, closing one that an earlier start left running
            closeBoxService();
            // Starting the engine may call back into openTun through platformInterface.
            boxService = Libbox.newService(modifiedConfig, platformInterface);
            boxService.start();

            updateNotification("Connected");
            VpnServiceBridge.onConnectionStateChanged(true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start VPN", e);
            VpnServiceBridge.onError(e.getMessage());
            stopSelf();
        }
    }

    public void stopVpn() {
        // A second call, for example onRevoke followed by a STOP intent, returns without reporting
        // disconnection again.
        if (stopping) {
            return;
        }
        stopping = true;

        closeTunHandles();
        closeBoxService();
        clearNetworkBinding();
        cancelNotification();
        
        VpnServiceBridge.onConnectionStateChanged(false);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public int openTun(TunOptions options) {
        try {
            // This is VpnService.Builder; establish() below creates the TUN device from the
            // settings collected here.
            Builder builder = new Builder();
            builder.setMtu(options.getMTU());

            // Add IPv4 address
            RoutePrefixIterator inet4 = options.getInet4Address();
            while (inet4.hasNext()) {
                RoutePrefix prefix = inet4.next();
                builder.addAddress(prefix.address(), prefix.prefix());
            }

            // Add IPv6 address
            RoutePrefixIterator inet6 = options.getInet6Address();
            while (inet6.hasNext()) {
                RoutePrefix prefix = inet6.next();
                builder.addAddress(prefix.address(), prefix.prefix());
            }

            // Add default routes
            builder.addRoute("0.0.0.0", 0);
            builder.addRoute("::", 0);

            // Add DNS servers
            StringBox dnsServerAddress = options.getDNSServerAddress();
            if (dnsServerAddress != null) {
                String dnsServersValue = dnsServerAddress.getValue();
                if (dnsServersValue != null && !dnsServersValue.isEmpty()) {
                    String[] dnsServers = dnsServersValue.split(",");
                    for (String dns : dnsServers) {
                        String trimmedDns = dns.trim();
                        if (!trimmedDns.isEmpty()) {
                            builder.addDnsServer(trimmedDns);
                        }
                    }
                }
            }

            // Set session name
            builder.setSession("vpn-session");

            // Exclude ourselves
            try {
                // Excluding this package keeps the process's own sockets, including the engine's
                // outbound ones, off the tunnel. A failure is only logged.
                builder.addDisallowedApplication(getPackageName());
            } catch (Exception e) {
                Log.w(TAG, "Failed to exclude own package from VPN", e);
            }

            // Establish TUN
            closeTunHandles();
            tunInterface = builder.establish();
            if (tunInterface != null) {
                // The dup'd and detached fd is owned by libbox's side. tunInterface keeps its own
                // descriptor, and each one is closed on its own.
                tunFd = ParcelFileDescriptor.dup(tunInterface.getFileDescriptor()).detachFd();
                return tunFd;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to open TUN", e);
        }
        // -1 covers both a null establish() and an exception. PlatformInterfaceImpl.openTun turns
        // it into an exception for libbox.
        return -1;
    }

    private void closeTunHandles() {
        closeDetachedTunFd();
        closeTunInterface();
    }

    private void closeBoxService() {
        if (boxService == null) {
            return;
        }
        try {
            boxService.close();
        } catch (Exception e) {
            Log.w(TAG, "Failed to close box service", e);
        } finally {
            // The field is cleared even when close throws, so the next start or stop never closes
            // the same service twice.
            boxService = null;
        }
    }

    private void closeTunInterface() {
        if (tunInterface == null) {
            return;
        }
        try {
            tunInterface.close();
        } catch (Exception e) {
            Log.w(TAG, "Failed to close TUN interface", e);
        } finally {
            tunInterface = null;
        }
    }

    private void closeDetachedTunFd() {
        if (tunFd < 0) {
            return;
        }
        int detachedTunFd = tunFd;
        // The field is reset before closing, so a failed close still leaves -1. adoptFd wraps the
        // raw int so that it can be closed.
        tunFd = -1;
        try {
            ParcelFileDescriptor.adoptFd(detachedTunFd).close();
        } catch (Exception e) {
            Log.w(TAG, "Failed to close detached TUN fd", e);
        }
    }

    private void clearNetworkBinding() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm != null) {
                cm.bindProcessToNetwork(null);
            }
            // Passing null drops the underlying-network setting that startVpn made.
            setUnderlyingNetworks(null);
        } catch (Exception e) {
            Log.w(TAG, "Failed to clear VPN network binding", e);
        }
    }

    private void cancelNotification() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(NOTIFICATION_ID);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to cancel VPN notification", e);
        }
    }

    @Override
    public void onRevoke() {
        stopVpn();
    }

    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "VPN Service",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("VPN connection status");
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }

    private Notification createNotification(String text) {
        Intent stopIntent = new Intent(this, AppVpnService.class);
        stopIntent.setAction("STOP");
        // Tapping Disconnect sends a "STOP" intent back to this service, which onStartCommand
        // routes to stopVpn.
        PendingIntent stopPendingIntent = PendingIntent.getService(
            this, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE
        );

        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Disconnect", stopPendingIntent)
            .build();
    }

    private void updateNotification(String text) {
        // Reposting under the same ID replaces the existing notification, for example
        // "Connecting..." with "Connected".
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.notify(NOTIFICATION_ID, createNotification(text));
    }

    @Override
    public void onDestroy() {
        // Closes resources directly, without the stopping flag or a state callback. Each closer
        // returns early when its resource is already gone.
        clearNetworkBinding();
        closeTunHandles();
        closeBoxService();
        cancelNotification();
        instance = null;
        super.onDestroy();
    }

    public static void setPendingConfig(String config) {
        pendingConfig = config;
    }
}
