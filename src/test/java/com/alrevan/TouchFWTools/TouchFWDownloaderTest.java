/*
 * Checks TouchFWDownloader: listing .hex files from the device folder or the SD card, flashing one
 * after YES in the confirm dialog, and the version line before and after. System.out is swapped
 * for a buffer around each test because the activity copies the loader's output there, so tests
 * can search or count what the loader printed. flash taps a file and confirms;
 * flashAndWaitForTheReboot then waits for the shadow PowerManager's reboot count, which marks a
 * finished flash. Menu item 0 picks the device folder, item 1 the SD card and item 2 the about
 * alert.
 */
package com.alrevan.TouchFWTools;

import static com.alrevan.TouchFWTools.Device.alert;
import static com.alrevan.TouchFWTools.Device.idleUntil;
import static com.alrevan.TouchFWTools.Device.read;
import static com.alrevan.TouchFWTools.Device.text;
import static com.alrevan.TouchFWTools.Device.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.PowerManager;
import android.view.Menu;
import android.widget.ListView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class TouchFWDownloaderTest {
    /**
     * Kept so restoreConsole can put the real stream back; without that, later tests would print
     * into a stale buffer.
     */
    private final PrintStream console = System.out;
    /** What the loader printed: the activity copies the loader's output to System.out. */
    private final ByteArrayOutputStream loader = new ByteArrayOutputStream();

    @Before
    public void captureLoaderOutput() {
        // With autoflush on, each printed line reaches the buffer at once.
        System.setOut(new PrintStream(loader, true));
    }

    @After
    public void restoreConsole() {
        System.setOut(console);
    }

    private static List<Object> firmware(TouchFWDownloader activity) {
        ListView list = activity.findViewById(R.id.ListFirmware);
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            items.add(list.getItemAtPosition(i));
        }
        return items;
    }

    /** Taps the file and answers YES. */
    private static void flash(TouchFWDownloader activity, String file) {
        int position = firmware(activity).indexOf(file);
        ((ListView) activity.findViewById(R.id.ListFirmware)).performItemClick(null, position, position);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm message begins with the file name, and it is checked before YES so that the
        // right dialog is answered.
        assertTrue(alert().startsWith("Update Firmware:\n" + file));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void flashAndWaitForTheReboot(TouchFWDownloader activity) throws Exception {
        flash(activity, "TMA340_0B.hex");
        PowerManager pm = activity.getSystemService(PowerManager.class);
        // One reboot is the sign of a completed flash; otherwise idleUntil fails after a minute.
        idleUntil(() -> shadowOf(pm).getTimesRebooted() == 1);
    }

    /** A full-size image, whose loader prints more than a pipe holds, tapped after a try of the SD card that isn't mounted. */
    @Test
    public void flashShowsNewAndPreviousVersionCalibratesAndReboots() throws Exception {
        // Intel HEX records. The first puts the three bytes 0B 00 01 at address 0. The loop adds
        // zero-filled 16-byte data records up to address 0x7FF0, and the end-of-file record is
        // appended when the file is written.
        StringBuilder image = new StringBuilder(":030000000B0001F1\n");
        for (int a = 0x10; a < 0x8000; a += 0x10) {
            // Each checksum is the two's complement of the byte sum. For address 0x0100: 0x10 +
            // 0x01 + 0x00 = 0x11, so the check byte is 0xEF. The zero data bytes add nothing.
            image.append(String.format(":10%04X00%032d%02X\n", a, 0, -(0x10 + (a >> 8) + (a & 0xff)) & 0xff));
        }
        write("/system/etc/firmware/TMA340_0B.hex", image + ":00000001FF\n");
        TouchFWDownloader activity = Robolectric.setupActivity(TouchFWDownloader.class);
        assertEquals("Current version: 0x0A", text(activity, R.id.TextViewVersion));
        assertEquals("Firmware path: /system/etc/firmware/", text(activity, R.id.TextViewPath));
        // Menu item 1 tries the SD card, which is not mounted here, so it only alerts and the
        // device folder stays listed.
        shadowOf(activity).clickMenuItem(1);

        flashAndWaitForTheReboot(activity);
        assertEquals("Current version: 0x0B", text(activity, R.id.TextViewVersion));
        assertEquals("Previous version: 0x0A", text(activity, R.id.TextViewVerPrv));
        // This line arrives late in the loader's output, so finding it shows the activity read
        // that output to the end.
        assertTrue(loader.toString().contains("Calibration CMD have sent!"));
    }

    @Test
    public void aVersionLineWithoutThreeMarkersIsShownAsItIsBeforeAndAfterAFlash() throws Exception {
        String node = "/sys/devices/i2c-1/1-0024/fwloader";
        // The original node text is saved so the finally block can restore it.
        String line = read(node);
        write(node, "TMA340 0x0A\n");
        try {
            TouchFWDownloader activity = Robolectric.setupActivity(TouchFWDownloader.class);
            assertEquals("TMA340 0x0A", text(activity, R.id.TextViewVersion));
            flashAndWaitForTheReboot(activity);
            assertEquals("TMA340 0x0B", text(activity, R.id.TextViewVersion));
        } finally {
            write(node, line);
        }
    }

    @Test
    public void onlyHexFilesAreListedSortedAndOneThatIsNotIntelHexFailsAfterARetry() throws Exception {
        write("/system/etc/firmware/bad.hex", "not firmware\n");
        write("/system/etc/firmware/notes.txt", ":00000001FF\n");
        TouchFWDownloader activity = Robolectric.setupActivity(TouchFWDownloader.class);
        // notes.txt is skipped despite holding valid Intel HEX, so only the .hex name counts; the
        // sort puts upper case before lower.
        assertEquals(List.of("TMA340_0B.hex", "bad.hex"), firmware(activity));
        String version = text(activity, R.id.TextViewVersion);

        flash(activity, "bad.hex");
        idleUntil(() -> "Touch firmware upgrade failed.\n".equals(alert()));
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of matches; two means one retry after the first failure.
        assertEquals(2, loader.toString().split("Process exitValue: 1", -1).length - 1);
        // A failed flash leaves TMA340_check starting with 0, the version unchanged and no reboot.
        assertTrue(read("/sys/module/cyttsp_core/parameters/TMA340_check").startsWith("0"));
        assertEquals(version, text(activity, R.id.TextViewVersion));
        assertEquals(0, shadowOf(activity.getSystemService(PowerManager.class)).getTimesRebooted());
    }

    @Test
    public void deviceAndSdCardMenusListTheirFolderOrAlertWhenNotMountedOrMissing() throws Exception {
        TouchFWDownloader activity = Robolectric.setupActivity(TouchFWDownloader.class);
        shadowOf(activity).clickMenuItem(1);
        assertEquals("SD card accesss failed.", alert());

        // The storage state is read from this system property; "Mounted" lets the SD card folder
        // be listed.
        ShadowSystemProperties.override("EXTERNAL_STORAGE_STATE", "Mounted");
        shadowOf(activity).clickMenuItem(1);
        // This label has no space after the colon, unlike the one set at start-up.
        assertEquals("Firmware path:/mnt/sdcard/cyttspfw/", text(activity, R.id.TextViewPath));
        assertEquals(List.of("TMA340_0C.hex"), firmware(activity));

        // With user_storage set to emmc_sdcard, the SD card menu lists another folder; the
        // deletions below show it is /mnt/ext_card/cyttspfw.
        ShadowSystemProperties.override("ro.semc.product.user_storage", "emmc_sdcard");
        shadowOf(activity).clickMenuItem(1);
        assertEquals(List.of("TMA340_0D.hex"), firmware(activity));

        shadowOf(activity).clickMenuItem(0);
        assertEquals("Firmware path:/system/etc/firmware/", text(activity, R.id.TextViewPath));
        assertEquals(List.of("TMA340_0B.hex"), firmware(activity));

        // Removing the folder's only file and then the folder makes the listing fall back to a
        // single error entry.
        new File("/mnt/ext_card/cyttspfw/TMA340_0D.hex").delete();
        new File("/mnt/ext_card/cyttspfw").delete();
        shadowOf(activity).clickMenuItem(1);
        assertEquals(List.of("Error: Can't find firmware files"), firmware(activity));
    }

    @Test
    public void aboutShowsTheModuleLineAndRevisionOrTheCalibrationToolVersion() {
        TouchFWDownloader downloader = Robolectric.setupActivity(TouchFWDownloader.class);
        shadowOf(downloader).clickMenuItem(2);
        assertTrue(alert().startsWith("TMA340 touch module\nTouch FW Tool.\nVER.0004.2012/05/21\n"));

        TouchFWCalibration calibration = Robolectric.setupActivity(TouchFWCalibration.class);
        // Menu.FIRST is the calibration activity's about item.
        shadowOf(calibration).clickMenuItem(Menu.FIRST);
        assertTrue(alert().startsWith("Touch Calibration Tool\n\n0.0.2\n"));
    }
}
