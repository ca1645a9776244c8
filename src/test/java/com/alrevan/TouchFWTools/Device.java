/*
 * Gives the Robolectric tests UTF-8 reads and writes of device file paths, lookups of a TextView's
 * text and of the latest alert's message, and idleUntil. idleUntil drains the main looper and
 * polls a check in a loop, so that results posted back from the app's background threads get to
 * run.
 */
package com.alrevan.TouchFWTools;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.robolectric.shadows.ShadowAlertDialog;

/** The stand-in device's nodes as the tests see them, and a bounded wait for the app's threads. */
final class Device {
    /**
     * A condition polled by idleUntil; an exception it throws ends the wait by propagating out of
     * idleUntil.
     */
    interface Check {
        boolean done() throws Exception;
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    static void write(String path, String text) throws Exception {
        Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper until the check holds, for a minute at most. */
    static void idleUntil(Check check) throws Exception {
        // The minute is wall-clock time counted from the call, not looper time.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (check.done()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Sleeping gives the app's own threads time between idles; fail throws AssertionError,
            // which is the only way out besides the check holding.
            Thread.sleep(100);
        }
    }

    /** The text of the activity's TextView with that id. */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the alert shown last, or null. */
    static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a missing dialog gives null; a dialog whose message is null yields the text "null"
        // through String.valueOf(Object).
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
