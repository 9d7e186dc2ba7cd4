// Stand-in for Qt for Android's QtActivityBase (Qt is not part of this project): a plain
// Activity, so that MainActivity's lifecycle runs without Qt's loader and native libraries.
package org.qtproject.qt.android;

import android.app.Activity;

public class QtActivityBase extends Activity {
}
