/*
 * Static bridge between native code and the VPN service. The three native callbacks report
 * connection state, errors and permission results, and each catches a missing native link.
 * startVpn checks VPN consent; without it, the bridge stores the config and asks through the
 * activity registered by setActivity. MainActivity forwards the dialog result to onActivityResult,
 * which resumes the stored start. stopVpn clears the stored start and then stops either the
 * running service on the main thread or a freshly started one through a STOP intent.
 */
package com.talneno.app.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class VpnServiceBridge {
    private static final String TAG = "VpnServiceBridge";
    private static final int VPN_REQUEST_CODE = 1000;

    private static Activity currentActivity;
    /**
     * Set only while a consent dialog is pending. stopVpn and onActivityResult both clear it.
     */
    private static boolean pendingConnect;
    private static String pendingConfig;

    public static void setActivity(Activity activity) {
        currentActivity = activity;
    }

    public static native void nativeOnConnectionStateChanged(boolean connected);
    public static native void nativeOnError(String error);
    public static native void nativeOnVpnPermissionResult(boolean granted);

    /**
     * If the native side isn't linked yet, the event is dropped with a warning instead of crashing
     * the caller, such as AppVpnService.
     */
    public static void onConnectionStateChanged(boolean connected) {
        try {
            nativeOnConnectionStateChanged(connected);
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "Native method not linked yet");
        }
    }

    public static void onError(String error) {
        try {
            nativeOnError(error);
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "Native method not linked yet");
        }
    }

    public static void onVpnPermissionResult(boolean granted) {
        try {
            nativeOnVpnPermissionResult(granted);
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "Native method not linked yet");
        }
    }

    public static boolean isVpnPrepared(Context context) {
        // prepare returns null once the user has already consented.
        return VpnService.prepare(context) == null;
    }

    public static boolean requestVpnPermission(Activity activity) {
        // false means the dialog was launched and the answer arrives at onActivityResult. true
        // means consent already exists.
        Intent intent = VpnService.prepare(activity);
        if (intent != null) {
            activity.startActivityForResult(intent, VPN_REQUEST_CODE);
            return false;
        }
        return true;
    }

    public static void startVpn(final Context context, String configContent) {
        Log.d(TAG, "startVpn called");

        // On a first connect, for example, the config is stored and the dialog opens. RESULT_OK
        // then calls startVpn again with the same config, which now passes this check.
        if (!isVpnPrepared(context)) {
            pendingConnect = true;
            pendingConfig = configContent;
            
            if (currentActivity != null) {
                requestVpnPermission(currentActivity);
            } else {
                Log.e(TAG, "No activity available for permission request");
                onError("Cannot request VPN permission");
            }
            return;
        }

        // Start VPN service
        Intent serviceIntent = new Intent(context, AppVpnService.class);
        serviceIntent.putExtra("config", configContent);
        // AppVpnService.startVpn calls startForeground as its first step once it has a config.
        context.startForegroundService(serviceIntent);
    }

    public static void stopVpn(final Context context) {
        Log.d(TAG, "stopVpn called");
        pendingConnect = false;
        pendingConfig = null;

        AppVpnService service = AppVpnService.getInstance();
        if (service != null) {
            // Stop on the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.stopVpn();
                }
            });
        } else {
            // With no instance, this intent creates the service, and onStartCommand routes "STOP"
            // to stopVpn.
            Intent serviceIntent = new Intent(context, AppVpnService.class);
            serviceIntent.setAction("STOP");
            context.startService(serviceIntent);
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VPN_REQUEST_CODE) {
            boolean granted = (resultCode == Activity.RESULT_OK);
            onVpnPermissionResult(granted);

            // A stored start resumes only if an activity is still registered. Both fields are
            // cleared whatever the outcome, so a denial drops the config.
            if (granted && pendingConnect && pendingConfig != null && currentActivity != null) {
                startVpn(currentActivity, pendingConfig);
            }

            pendingConnect = false;
            pendingConfig = null;
        }
    }

    public static boolean isVpnRunning() {
        // True from the service's onCreate until its onDestroy, whether or not a tunnel is up.
        return AppVpnService.getInstance() != null;
    }
}
