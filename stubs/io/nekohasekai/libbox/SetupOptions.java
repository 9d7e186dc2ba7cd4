// Stand-in for libbox, the sing-box core's Android library (see README).
package io.nekohasekai.libbox;

public class SetupOptions {
    String basePath;
    String workingPath;
    String tempPath;

    public void setBasePath(String path) {
        basePath = path;
    }

    public void setWorkingPath(String path) {
        workingPath = path;
    }

    public void setTempPath(String path) {
        tempPath = path;
    }
}
