// Stand-in for libbox, the sing-box core's Android library (see README).
package io.nekohasekai.libbox;

public class RoutePrefix {
    private final String address;
    private final int prefix;

    /** From "address/prefix". */
    RoutePrefix(String cidr) {
        int slash = cidr.indexOf('/');
        address = cidr.substring(0, slash);
        prefix = Integer.parseInt(cidr.substring(slash + 1));
    }

    public String address() {
        return address;
    }

    public int prefix() {
        return prefix;
    }
}
