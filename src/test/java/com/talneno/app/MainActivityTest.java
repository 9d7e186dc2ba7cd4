/*
 * Checks that MainActivity survives Robolectric's lifecycle and how its onPause copes when the Qt
 * side is not ready. The second test registers lifecycle callbacks that throw NullPointerException
 * on pause, then calls onPause before create, after create and after destroy. It expects the
 * MainActivity log to show a skip in the first and last cases, and the caught exception logged,
 * not rethrown, in the middle one.
 */
package com.talneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchRunsTheLifecycle() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.pause().stop().destroy();
        assertTrue(controller.get().isDestroyed());
    }

    @Test
    public void qtPauseIsSkippedBeforeSetUpAndAfterDestroyAndItsNullPointerLogged() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = controller.get();
        // Qt's pause handling, here reached through the callbacks that Activity.onPause runs
        activity.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class},
            (proxy, method, args) -> {
                if (method.getName().equals("onActivityPaused")) {
                    throw new NullPointerException("no Qt delegate");
                }
                return null;
            }));
        activity.onPause();
        controller.create();
        activity.onPause();
        controller.destroy();
        activity.onPause();
        // Messages that contain the skip text are reduced to "skip", so only their order and the
        // middle message are compared.
        assertEquals("[skip, NullPointerException in onPause (Qt not fully initialized): no Qt delegate, skip]",
            ShadowLog.getLogsForTag("MainActivity").stream()
                .map(log -> log.msg.contains("skipping super.onPause()") ? "skip" : log.msg).toList().toString());
    }
}
