// Stand-in for libbox, the sing-box core's Android library (see README).
// Starting does what a core with a "tun" inbound needs from the platform: it asks for the TUN that
// the inbound describes, then follows the default interface until closed.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoxService {
    private final JSONObject config;
    private final PlatformInterface platform;
    private InterfaceUpdateListener monitor;

    BoxService(JSONObject config, PlatformInterface platform) {
        this.config = config;
        this.platform = platform;
    }

    public void start() throws Exception {
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if ("tun".equals(inbound.optString("type"))) {
                platform.openTun(new TunOptions(inbound, dnsServerAddresses()));
            }
        }
        monitor = (name, type, wifi, cellular) ->
            platform.writeLog("default interface: " + name);
        platform.startDefaultInterfaceMonitor(monitor);
    }

    private String dnsServerAddresses() {
        StringBuilder addresses = new StringBuilder();
        JSONObject dns = config.optJSONObject("dns");
        JSONArray servers = dns == null ? null : dns.optJSONArray("servers");
        for (int i = 0; servers != null && i < servers.length(); i++) {
            if (i > 0) {
                addresses.append(',');
            }
            addresses.append(servers.optJSONObject(i).optString("address"));
        }
        return addresses.toString();
    }

    public void close() throws Exception {
        if (monitor != null) {
            platform.closeDefaultInterfaceMonitor(monitor);
            monitor = null;
        }
    }
}
