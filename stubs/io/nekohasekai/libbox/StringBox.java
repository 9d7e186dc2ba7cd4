// Stand-in for libbox, the sing-box core's Android library (see README).
package io.nekohasekai.libbox;

public class StringBox {
    private final String value;

    StringBox(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
