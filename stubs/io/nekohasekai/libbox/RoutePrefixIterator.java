// Stand-in for libbox, the sing-box core's Android library (see README).
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

public interface RoutePrefixIterator {
    boolean hasNext();

    RoutePrefix next();

    static RoutePrefixIterator of(List<RoutePrefix> prefixes) {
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
