/*
 * Checks the launcher activity and the secret-code receiver. The launcher takes a wake lock, lists
 * the two tools, and each tap starts that tool's screen. The receiver test resolves the receiver
 * through the manifest's intent filter, as the system would, then creates it and calls it
 * directly. That covers both the filter's code match and what onReceive itself starts.
 */
package com.alrevan.TouchFWTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class TouchFWToolsTest {
    @Test
    public void launcherListsTwoToolsAndEachTapOpensItsScreen() {
        TouchFWTools activity = Robolectric.setupActivity(TouchFWTools.class);
        // The wake lock is already held once setup has completed.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        ListView list = activity.findViewById(R.id.ListTools);
        assertEquals(2, list.getCount());
        assertEquals("Touch FW Downloader", list.getItemAtPosition(0));
        assertEquals("Touch FW Calibration", list.getItemAtPosition(1));

        Class<?>[] opened = { TouchFWDownloader.class, TouchFWCalibration.class };
        for (int i = 0; i < opened.length; i++) {
            // Position i must start opened[i]; getNextStartedActivity consumes each intent, so
            // every tap's intent is read fresh.
            list.performItemClick(null, i, i);
            assertEquals(opened[i].getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** Delivered as Android does: the manifest's filter picks the receiver, then onReceive runs. */
    @Test
    public void secretCode86824OpensTheDownloaderAndOtherCodesNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("android.provider.Telephony.SECRET_CODE",
                Uri.parse("android_secret_code://86824"));
        List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Exactly one receiver in the manifest accepts code 86824.
        assertEquals(1, found.size());
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(found.get(0).activityInfo.name)
                .getDeclaredConstructor().newInstance();
        receiver.onReceive(app, intent);
        assertEquals(TouchFWDownloader.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Intent other = new Intent(intent.getAction(), Uri.parse("android_secret_code://12345"));
        // No receiver matches 12345, yet onReceive is still called directly to show that the
        // receiver itself starts nothing for it.
        assertTrue(app.getPackageManager().queryBroadcastReceivers(other, 0).isEmpty());
        receiver.onReceive(app, other);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
