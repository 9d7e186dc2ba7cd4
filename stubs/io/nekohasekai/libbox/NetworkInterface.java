// Stand-in for libbox, the sing-box core's Android library (see README).
package io.nekohasekai.libbox;

public class NetworkInterface {
    String name;
    int type;

    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) {
        this.type = type;
    }
}
