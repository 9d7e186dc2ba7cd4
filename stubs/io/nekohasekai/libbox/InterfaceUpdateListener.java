// Stand-in for libbox, the sing-box core's Android library (see README).
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String interfaceName, int interfaceType, boolean isWifi, boolean isCellular);
}
