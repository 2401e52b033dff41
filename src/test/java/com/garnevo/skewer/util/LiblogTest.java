/*
 * Checks Liblog's level filter through Robolectric's ShadowLog: at WARN, debug is dropped, while
 * warning and error are logged, and the throwable's text is included in the message.
 */
package com.garnevo.skewer.util;

import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LiblogTest {
    @After
    public void tearDown() {
        // Restores ERROR so one test's level does not carry into others.
        Liblog.setLevel(Log.ERROR);
    }

    @Test
    public void messagesBelowTheLevelAreDropped() {
        Liblog.setLevel(Log.WARN);
        Liblog.d("tag", "debug");
        Liblog.w("tag", "warning", new IllegalStateException("cause"));
        Liblog.e("tag", "error");
        assertEquals(2, ShadowLog.getLogsForTag("tag").size());
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("tag").get(0).type);
        assertEquals(true, ShadowLog.getLogsForTag("tag").get(0).msg.contains("IllegalStateException: cause"));
    }
}
