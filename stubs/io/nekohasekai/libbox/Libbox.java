// Stand-in for libbox, the sing-box core's Android library (see README).
package io.nekohasekai.libbox;

import org.json.JSONObject;

public class Libbox {
    static SetupOptions setupOptions;

    public static void setup(SetupOptions options) {
        setupOptions = options;
    }

    /** Throws when the config is not a JSON object. */
    public static BoxService newService(String config, PlatformInterface platform) throws Exception {
        return new BoxService(new JSONObject(config), platform);
    }
}
