// Stand-in for libbox, the sing-box core's Android library (see README).
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This stub offers only the MTU, the interface addresses and the DNS server. The libbox TunOptions
 * that the core hands to openTun also carries route and auto-route settings.
 */
public class TunOptions {
    private final int mtu;
    private final List<RoutePrefix> inet4 = new ArrayList<>();
    private final List<RoutePrefix> inet6 = new ArrayList<>();
    private final StringBox dnsServerAddress;

    /** From a "tun" inbound: its mtu (9000 when unset) and its "address" prefixes. */
    TunOptions(JSONObject inbound, String dnsServerAddresses) throws Exception {
        mtu = inbound.optInt("mtu", 9000);
        JSONArray addresses = inbound.optJSONArray("address");
        for (int i = 0; addresses != null && i < addresses.length(); i++) {
            RoutePrefix prefix = new RoutePrefix(addresses.getString(i));
            (prefix.address().contains(":") ? inet6 : inet4).add(prefix);
        }
        dnsServerAddress = new StringBox(dnsServerAddresses);
    }

    public int getMTU() {
        return mtu;
    }

    public RoutePrefixIterator getInet4Address() {
        return iterator(inet4);
    }

    public RoutePrefixIterator getInet6Address() {
        return iterator(inet6);
    }

    public StringBox getDNSServerAddress() {
        return dnsServerAddress;
    }

    private static RoutePrefixIterator iterator(List<RoutePrefix> prefixes) {
        Iterator<RoutePrefix> iterator = prefixes.iterator();
        return new RoutePrefixIterator() {
            public boolean hasNext() {
                return iterator.hasNext();
            }

            public RoutePrefix next() {
                return iterator.next();
            }
        };
    }
}
