// Stands in for the system VPN behind VpnService.Builder, which Robolectric lacks: records what
// the builder is given, and establish opens a real descriptor, or gives null without consent.
package com.talneno.app;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** What the last builders were given, by setting: mtu, address, route, dns, session, disallowed. */
    public static final Map<String, List<String>> given = new LinkedHashMap<>();
    /**
     * The builder being shadowed; each setter returns it, so chained builder calls keep working.
     */
    @RealObject private VpnService.Builder builder;

    private VpnService.Builder give(String setting, Object value) {
        // Values are appended, never replaced, and nothing here clears the map, so repeated calls
        // and several builders accumulate until a test clears given.
        given.computeIfAbsent(setting, key -> new ArrayList<>()).add(String.valueOf(value));
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        return give("mtu", mtu);
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // Address and prefix length are recorded as one string, such as an address with prefix 30
        // becoming address/30.
        return give("address", address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return give("route", address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return give("dns", address);
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        return give("session", session);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        return give("disallowed", packageName);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        // As on a device, establish gives null while the app lacks consent, here whenever a
        // non-null prepare intent was set through ShadowVpnService.setPrepareResult.
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        // A temporary file opened read-write gives a real open descriptor for detachFd to read a
        // number from; the file is deleted when the JVM exits.
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
