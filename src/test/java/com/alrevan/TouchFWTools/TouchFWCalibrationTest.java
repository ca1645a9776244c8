/*
 * Checks TouchFWCalibration by the files it touches. A successful calibration appends "1\n" to the
 * reset node and shows a completed message. A missing loader binary shows failure and leaves reset
 * unchanged. An unsupported /proc/devmodel model raises an alert, deletes the installed APK and
 * finishes on OK. Tests that move or rewrite a file put it back in a finally block, so later tests
 * see the usual loader and model.
 */
package com.alrevan.TouchFWTools;

import static com.alrevan.TouchFWTools.Device.alert;
import static com.alrevan.TouchFWTools.Device.idleUntil;
import static com.alrevan.TouchFWTools.Device.read;
import static com.alrevan.TouchFWTools.Device.text;
import static com.alrevan.TouchFWTools.Device.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TouchFWCalibrationTest {
    private static final String RESET = "/sys/devices/i2c-1/1-0024/reset";
    private static final String APK = "/data/app/com.alrevan.TouchFWTools-1.apk";

    @Test
    public void buttonAndPermittedBroadcastCalibrateWriteResetAndShowCompleted() throws Exception {
        // The reset text is captured first so that each calibration can be checked as exactly one
        // more "1\n" appended after it.
        String reset = read(RESET);
        TouchFWCalibration activity = Robolectric.setupActivity(TouchFWCalibration.class);
        activity.findViewById(R.id.BT_Calibrate).performClick();
        // Both the reset write and a non-empty result are awaited, since either could land first.
        idleUntil(() -> read(RESET).equals(reset + "1\n") && !text(activity, R.id.TV_Result).isEmpty());
        assertEquals("\nTouch calibration completed.\n", text(activity, R.id.TV_Result));

        Intent calibrate = new Intent("intent.calibration").putExtra("calibration", "on");
        activity.sendBroadcast(calibrate);
        shadowOf(activity.getMainLooper()).idle();
        // The broadcast is dropped while the app lacks the calibration permission, so the result
        // text is unchanged; the first string only labels a failure.
        assertEquals("a sender without the permission", "\nTouch calibration completed.\n",
                text(activity, R.id.TV_Result));
        // Once granted, the same broadcast calibrates again, so reset gains a second "1\n".
        shadowOf(activity.getApplication()).grantPermissions("com.alrevan.TouchFWTools.permission.CALIBRATION");
        activity.sendBroadcast(calibrate);
        idleUntil(() -> read(RESET).equals(reset + "1\n1\n") && !text(activity, R.id.TV_Result).isEmpty());
        assertEquals("\nTouch calibration completed.\n", text(activity, R.id.TV_Result));
    }

    @Test
    public void withoutTheLoaderCalibrationFailsAndLeavesResetAlone() throws Exception {
        String reset = read(RESET);
        File loader = new File("/system/bin/cyttsp_fwloader");
        File away = new File("/system/bin/cyttsp_fwloader.away");
        // Renaming the loader away makes it absent; the finally block renames it back even if an
        // assertion fails.
        loader.renameTo(away);
        try {
            TouchFWCalibration activity = Robolectric.setupActivity(TouchFWCalibration.class);
            activity.findViewById(R.id.BT_Calibrate).performClick();
            idleUntil(() -> !text(activity, R.id.TV_Result).isEmpty());
            assertEquals("\nTouch calibration failed.\n", text(activity, R.id.TV_Result));
            assertEquals(reset, read(RESET));
        } finally {
            away.renameTo(loader);
        }
    }

    @Test
    public void anUnsupportedModelAlertsRemovesTheApkAndClosesOnOk() throws Exception {
        // XYZ is a model the activity rejects; the finally block restores TAP.
        write("/proc/devmodel", "XYZ\n");
        try {
            TouchFWCalibration activity = Robolectric.setupActivity(TouchFWCalibration.class);
            assertEquals("Application not executed.\nPlease uninstall this application.\n", alert());
            // The APK is gone straight after setup, before any button is pressed.
            assertFalse(new File(APK).exists());
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idleUntil(activity::isFinishing);
        } finally {
            write("/proc/devmodel", "TAP\n");
        }
    }
}
