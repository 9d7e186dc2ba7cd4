// Stand-in for libbox, the sing-box core's Android library (see README).
package io.nekohasekai.libbox;

public interface RoutePrefixIterator {
    boolean hasNext();

    RoutePrefix next();
}
