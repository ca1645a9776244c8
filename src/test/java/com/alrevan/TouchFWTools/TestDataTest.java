/*
 * Checks that TouchTestMode starts TestData with an int "type" extra, both from a list tap and
 * from an "intent.testmode" broadcast, then drives TestData through the driver's testmode node.
 * TestData writes a request into the node, and the test waits for it. The test then overwrites the
 * node with a dump that TestData parses into a GridView. The helpers open the activity with a type
 * and read a cell by asking the grid's adapter for that position's view.
 */
package com.alrevan.TouchFWTools;

import static com.alrevan.TouchFWTools.Device.idleUntil;
import static com.alrevan.TouchFWTools.Device.read;
import static com.alrevan.TouchFWTools.Device.text;
import static com.alrevan.TouchFWTools.Device.write;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The test-mode chooser and the data screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class TestDataTest {
    /** The driver's node; TestData opens it by its relative path under /. */
    private static final String NODE = "/sys/devices/i2c-1/1-0024/testmode";

    @Test
    public void aTapOrTheTestmodeBroadcastOpensTestDataOfThatType() {
        TouchTestMode activity = Robolectric.setupActivity(TouchTestMode.class);
        ListView list = activity.findViewById(R.id.ListMode);
        assertEquals(6, list.getCount());
        // Position 2 is the third mode, and the started intent carries that position as type 2.
        list.performItemClick(null, 2, 2);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TestData.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("type", -1));

        // The mode name "diff_count_s" maps to type 5; idle delivers the broadcast and runs the
        // receiver before the started intent is read.
        activity.sendBroadcast(new Intent("intent.testmode").putExtra("testmode", "diff_count_s"));
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(5, shadowOf(activity).getNextStartedActivity().getIntExtra("type", -1));
    }

    private static ActivityController<TestData> open(int type) {
        return Robolectric.buildActivity(TestData.class,
                new Intent().putExtra("type", type)).setup();
    }

    private static GridView grid(TestData activity) {
        return activity.findViewById(R.id.gridview);
    }

    private static String cell(TestData activity, int position) {
        GridView grid = grid(activity);
        // Returns null until the activity has set an adapter, so idleUntil can poll it safely
        // before parsing has finished.
        return grid.getAdapter() == null ? null
                : ((TextView) grid.getAdapter().getView(position, null, grid)).getText().toString();
    }

    @Test
    public void rawDataIsSwitchedOnShownAsAGridSwitchedOnAgainAndOffOnPause() throws Exception {
        ActivityController<TestData> controller = open(0);
        TestData activity = controller.get();
        // The node ending in "32\n" is the sign that TestData has sent its type 0 request; the
        // dump is written only after that, so the request can't overwrite it.
        idleUntil(() -> read(NODE).endsWith("32\n"));

        String dump = "Test mode data\n[Type]Raw data\n"
                + "00 0x01 0x02 0x03 0x04 0x05 0x06 0x07 0x08 0x09 0x0a\n"
                + "01 0x11 0x12 0x13 0x14 0x15 0x16 0x17 0x18 0x19 0x1a\n";
        write(NODE, dump);
        // Cell 22 starts the second data row: with 11 columns, cells 0–10 are the header, 11–21
        // are row R0 and R1 begins at 22.
        idleUntil(() -> "R1".equals(cell(activity, 22)));
        assertEquals("[Type]Raw data", text(activity, R.id.TV_RawDataMode));
        // Ten values per line plus a row-label column gives 11 columns: cell 0 is the blank
        // corner, 1–10 are C0–C9, and each value drops its 0x prefix, so 0x01 shows as 01.
        assertEquals(11, grid(activity).getNumColumns());
        assertEquals("", cell(activity, 0));
        assertEquals("C0", cell(activity, 1));
        assertEquals("C9", cell(activity, 10));
        assertEquals("R0", cell(activity, 11));
        assertEquals("01", cell(activity, 12));
        assertEquals("0a", cell(activity, 21));
        // Cell 32 is R1's last value: 22 + 10.
        assertEquals("1a", cell(activity, 32));

        // A not-enabled reply makes TestData send its request again, seen as the node once more
        // ending in 32.
        write(NODE, "Test Mode is not enable!\n");
        idleUntil(() -> read(NODE).endsWith("32\n"));
        write(NODE, dump);
        // Pausing appends "0\n" to whatever the node holds, switching the mode off.
        controller.pause();
        assertEquals(dump + "0\n", read(NODE));
    }

    @Test
    public void globalIdacFillsTheLeftColumnThenTheRightFromGains() throws Exception {
        ActivityController<TestData> controller = open(2);
        TestData activity = controller.get();
        // For type 2 the request line ends in 16.
        idleUntil(() -> read(NODE).endsWith("16\n"));

        write(NODE, "Test mode data\n[Type]Global IDac\nIDAC 0x10\nIDAC 0x20\nGains\nGain 0x03\n");
        // The two columns are filled row by row: lines before "Gains" go down the left (cells 0
        // and 2), and "Gains" and what follows go down the right (cells 1 and 3).
        idleUntil(() -> "Gain 0x03".equals(cell(activity, 3)));
        assertEquals(2, grid(activity).getNumColumns());
        assertEquals("IDAC 0x10", cell(activity, 0));
        assertEquals("Gains", cell(activity, 1));
        assertEquals("IDAC 0x20", cell(activity, 2));
        controller.pause();
    }
}
