package com.alrevan.TouchFWTools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class TestData extends Activity {
    // Macro define for read/write nodes
    private static final String RowNode = "sys/module/cyttsp_core/parameters/TMA340_ROW";
    private static final String ColNode = "sys/module/cyttsp_core/parameters/TMA340_COL";
    private static final String TestModeNode = "sys/class/i2c-dev/i2c-1/device/1-0024/testmode";

    // for debug
    private static final String TAG = "TouchTestData";
    private Context mContext;
    private String[] strTestData;

    // Display Message
    private TextView txtData = null;
    private String strItems = null;
    private int iTextSize = 0;

    // Local parameters
    private int iColumn = 0;
    private int iBuffer = 0;
    private boolean bPolling = false;
    private int iNumber = 0;
    private int iType = 0;

    // Test mode support list
    private String[] lv_arr = { "[Type]Raw data", "[Type]Baseline",
            "[Type]Global IDac", "[Type]Local IDac", "[Type]Hibrid-cap",
            "[Type]Self-cap" };

    // for android control
    private GridView gridView;

    // Set Handler
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                gridView.setAdapter(new GridViewAdapter());
                break;
            case 1:
                // Display raw data mode
                txtData.setText(strItems);
                // Global IDAC output is laid out as two columns, matching ParsingGIDAC.
                if (strItems.endsWith(lv_arr[2])) {
                    gridView.setNumColumns(2); // for global idac
                } else {
                    gridView.setNumColumns(iColumn);
                }
                break;
            }
        }
    };

    /*******************************************************************************
     * FUNCTION: GetSensorPins
     *
     * SUMMARY: Get sensor pins of column and row from folder TMA340_COL and
     * TMA340_ROW of node.
     *
     * PARAMETERS: *FileNode - Folder of node
     *
     * RETURN: Pins count
     ******************************************************************************/
    private int GetSensorPins(String FileNode) {
        BufferedReader Breader;
        String strCount = null;
        int iReturn = 0;
        File fNode = new File(FileNode);

        if (!fNode.exists()) {
            Log.e(TAG, FileNode + " not exists.");
            return 0;
        }

        try {
            Breader = new BufferedReader(new FileReader(FileNode),
                    256);
            try {
                strCount = Breader.readLine();
                // The first line must be a decimal integer. Only IOException is caught here.
                iReturn = Integer.parseInt(strCount);
                Log.d(TAG, "Sensor Pins:" + iReturn);
            } finally {
                Breader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return iReturn;
    }

    /*******************************************************************************
     * FUNCTION: ParsingGIDAC
     *
     * SUMMARY: Parsing string format of return string for global idac only
     *
     * PARAMETERS: *strData - tp return string
     *
     * RETURN: None
     ******************************************************************************/
    private void ParsingGIDAC(String strData) {
        // iNumber is 0 after the clear, so lines fill even cells 0, 2, 4 (left column). A line
        // containing "Gains" restarts at cell 1, so it and all later lines fill the odd cells
        // (right column).
        if (strData.indexOf("Gains") != -1) {
            iNumber = 1;
        }
        strTestData[iNumber] = strData;
        iNumber += 2;
    }

    /*******************************************************************************
     * FUNCTION: ParsingStr
     *
     * SUMMARY: Parsing string to filter out array
     *
     * PARAMETERS: iRow - Row index strData- string format
     *
     * RETURN: None
     ******************************************************************************/
    private void ParsingStr(int iRow, String strData) {
        // Format: xx 0xab 0xab 0xab ......
        String[] strFilter;
        // iNumber always points at the last cell written, so it is advanced before each write.
        // After SetColumn it is iColumn - 1, so label R0 starts the second grid row.
        iNumber++;
        strTestData[iNumber] = "R" + iRow;
        Log.i(TAG, "iNumber: " + iNumber + " " + strTestData[iNumber]);

        strFilter = strData.split("0x");
        for (int i = 1; i < strFilter.length; i++) {
            iNumber++;
            // Splitting on "0x" leaves the row prefix in piece 0, which is skipped. Each later
            // piece supplies its first two characters as one cell, so "03 0x1a 0x2b" yields "1a"
            // and "2b". A piece shorter than two characters throws.
            strTestData[iNumber] = strFilter[i].substring(0, 2);
            Log.i(TAG, "iNumber: " + iNumber + " C" + (i - 1) + ":" + strTestData[iNumber]);
        }
    }

    /*******************************************************************************
     * FUNCTION: GetFileNode
     *
     * SUMMARY: Get file node for reading test mode return value
     *
     * PARAMETERS: sFileNode - File Node
     *
     * RETURN: None
     ******************************************************************************/
    private void GetFileNode(String sFileNode) {
        BufferedReader Breader;
        String strReturn = null;
        int iLine = 0;
        File fNode = new File(sFileNode);

        if (!fNode.exists()) {
            bPolling = false;
            Log.e(TAG, sFileNode + " not exists.");
            return;
        }

        try {
            // Read info from sysfs
            // Allocate buffer size by entry of test mode data
            Breader = new BufferedReader(
                    new FileReader(sFileNode), iBuffer * 10);
            try {
                while ((strReturn = Breader.readLine()) != null) {

                    // Check Test Mode is enable or not
                    if (strReturn.endsWith("Test Mode is not enable!")) {
                        if (bPolling) {
                            Log.e(TAG, "Refresh set test mode.");
                            SetTestMode();
                        }
                        Log.e(TAG, strReturn);
                        break;
                    }

                    iLine++;

                    // Skip first line
                    if (iLine == 1) {
                        continue;
                    }

                    // Set column of information for type of test mode
                    if (iLine == 2) {
                        // Skip information not match type of test mode
                        if (strReturn.indexOf(lv_arr[iType]) == -1) {
                            Log.w(TAG, "TestMode item: " + lv_arr[iType]);
                            Log.w(TAG, "Skip TestMode return value: " + strReturn);
                            break;
                        }
                        strItems = strReturn;

                        // strItems is assigned before this message, because the UI thread reads it
                        // to pick the column count.
                        mHandler.sendEmptyMessage(1);
                        // Global IDAC output is not a matrix. Its grid is cleared instead of
                        // getting C0..Cn headers and is filled by ParsingGIDAC.
                        if (strItems.endsWith(lv_arr[2])) {
                            SetColumn(false);
                        } else {
                            SetColumn(true);
                        }
                    } else {
                        Log.v(TAG, "TestMode return value: " + strReturn);
                        if (strItems.endsWith(lv_arr[2])) {
                            ParsingGIDAC(strReturn);
                        } else {
                            ParsingStr(iLine - 3, strReturn);
                        }
                    }
                }
            } finally {
                Breader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /*******************************************************************************
     * FUNCTION: SetColumn
     *
     * SUMMARY: set column name
     *
     * PARAMETERS: bSetCol - True: Set column; False: clear matric one by one
     *
     * RETURN: None
     ******************************************************************************/
    private void SetColumn(boolean bSetCol) {
        iNumber = 0;
        if (bSetCol) {
            strTestData[iNumber] = "";
            Log.i(TAG, "Column: " + iColumn + " Number: " + iNumber + " "
                    + strTestData[iNumber]);
            // Cell 0 stays blank above the row labels. With iColumn = 11, headers C0..C9 fill
            // cells 1..10.
            for (int i = 1; i < iColumn; i++) {
                iNumber++;
                strTestData[iNumber] = "C" + (i - 1);
                Log.i(TAG, "iNumber: " + iNumber + " "
                        + strTestData[iNumber]);
            }
        } else {
            for (int i = 0; i < strTestData.length; i++) {
                strTestData[i] = null;
            }
        }
    }

    /*******************************************************************************
     * FUNCTION: writeFileNode
     *
     * SUMMARY: write a string to the test mode file node
     *
     * PARAMETERS: sInput - input value
     *
     * RETURN: None
     ******************************************************************************/
    private void writeFileNode(String sInput) {
        try {
            FileWriter fWriter;
            File fNode = new File(TestModeNode);
            if (fNode.exists()) {
                fWriter = new FileWriter(fNode, true);
                fWriter.write(sInput);
                fWriter.close();
            } else {
                Log.e(TAG, TestModeNode + " not exists.");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /*******************************************************************************
     * FUNCTION: SetTestMode
     *
     * SUMMARY: set test mode value
     *
     * PARAMETERS: None
     *
     * RETURN: None
     ******************************************************************************/
    private void SetTestMode() {
        // Cases follow the indexes of lv_arr; paired types share one mode value. Any other iType
        // writes nothing, yet polling is still switched on.
        switch (iType) {
        case 0: // Raw Data
        case 1: // baseline
            writeFileNode("32\n");
            break;
        case 2: // Global idac
        case 3: // Local idac
            writeFileNode("16\n");
            break;
        case 4: // Hibrid_cap
        case 5: // Self_cap
            writeFileNode("48\n");
            break;
        }
        // Set even if the write failed. GetFileNode clears it when the node is missing, which ends
        // the loop.
        bPolling = true;
    }

    /********************************************************************************
     * Name: onCreate Summary: Initialization
     ********************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rawdatascreen);

        // Get sensor pins of cloumn and row
        int iCol = GetSensorPins(ColNode);
        int iRow = GetSensorPins(RowNode);
        Log.d(TAG, "Col:" + iCol + " Row:" + iRow);

        // Set column number
        // One column is showing row name in UI.
        if ((iCol == 0) || (iRow == 0)) {
            iColumn = 11;
            iBuffer = 187;
            strTestData = new String[iBuffer];
            iTextSize = 17;
        } else {
            iColumn = iCol + 1;
            // One extra column holds the row labels and one extra row holds the column headers.
            // For example, 10 columns and 16 rows give 11 * 17 = 187 cells, which is the same size
            // the fallback branch uses.
            iBuffer = (iCol + 1) * (iRow + 1);
            strTestData = new String[iBuffer];
            iTextSize = 13;
        }

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("type")) {
                iType = bundle.getInt("type");
                Log.i(TAG, "TestData onCreate type:" + iType);
            }
        }

        txtData = (TextView) findViewById(R.id.TV_RawDataMode);
        // Create a grid view with all settings.
        gridView = (GridView) findViewById(R.id.gridview);
        // Reference
        mContext = this;

        // Sysfs reads and the one-second sleep run off the UI thread. All view changes go through
        // mHandler.
        new Thread() {
            public void run() {
                try {
                    SetTestMode();
                    Log.i(TAG, "Execution get test data");

                    // Polling to open node
                    // focus on show element
                    while (bPolling) {
                        Log.i(TAG, "Polling test mode data.");
                        GetFileNode(TestModeNode);
                        // A new adapter is set after every read so the grid picks up the refreshed
                        // strTestData.
                        mHandler.sendEmptyMessage(0);
                        sleep(1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /*******************************************************************************
     * FUNCTION: onDestroy
     *
     * SUMMARY: close polling when activity is destroyed.
     *
     * PARAMETERS: None
     *
     * RETURN: None
     ******************************************************************************/
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");

        // "0" is written only if this activity turned a mode on. Clearing bPolling makes the
        // thread leave its loop after its current pass.
        if (bPolling) {
            bPolling = false;
            writeFileNode("0\n");
        }

        super.onDestroy();
    }

    /*******************************************************************************
     * FUNCTION: onPause
     *
     * SUMMARY: close polling when activity is onPause.
     *
     * PARAMETERS: None
     *
     * RETURN: None
     ******************************************************************************/
    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");

        // Polling stops on pause, and nothing here starts it again. Only onCreate launches the
        // thread.
        if (bPolling) {
            bPolling = false;
            writeFileNode("0\n");
        }

        super.onPause();
    }

    /*******************************************************************************
     * FUNCTION: GridViewAdapter
     *
     * SUMMARY: Grid of test mode data
     *
     * PARAMETERS: None
     *
     * RETURN: None
     ******************************************************************************/
    private class GridViewAdapter extends BaseAdapter {

        public int getCount() {
            // Every cell is shown, and cells never filled display empty.
            return strTestData.length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            Log.e(TAG, "getItemId position:" + position);

            return 0;
        }

        // create a new TextView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {

            TextView result = new TextView(mContext);

            result.setText(strTestData[position]);
            result.setTextColor(Color.BLACK);
            result.setTextSize(iTextSize);
            result.setLayoutParams(new AbsListView.LayoutParams(
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)));
            result.setGravity(android.view.Gravity.CENTER);
            result.setBackgroundColor(Color.WHITE);

            return result;
        }
    }
}
