/*
 * Entry screen that holds a bright-screen wake lock while it is open and lists two tools. Tapping
 * a row starts TouchFWDownloader or TouchFWCalibration, chosen by row position. The list is wired
 * up only if the wake lock is newly acquired; otherwise the screen stays empty and only a log line
 * records why. The lock is released in onDestroy.
 */
package com.alrevan.TouchFWTools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class TouchFWTools extends Activity
{
    private static final String TAG = "TouchFWTools";
    private ListView lvTools = null;
    private PowerManager mPowerManager = null;
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Row order must match the case numbers in ReportPage.
     */
    private String[] lv_arr = {"Touch FW Downloader","Touch FW Calibration"};
    /**
     * Maps a row position to an activity class; any other value leaves the intent without a target
     * component.
     */
    private void ReportPage(final Context context, final int iType) {
        final Intent intent = new Intent();
        switch (iType) {
            case 0:
                intent.setClass(context, TouchFWDownloader.class);
                break;
            case 1:
                intent.setClass(context, TouchFWCalibration.class);
                break;
            default:
                break;
            }
        startActivity(intent);
    }
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        mPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        if ( mPowerManager != null) {
            // Keeps the screen on and bright while this activity holds the lock.
            mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
            if ( mWakeLock != null && ! mWakeLock.isHeld()) {
                mWakeLock.acquire();
                lvTools = (ListView) findViewById(R.id.ListTools);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
                    android.R.layout.simple_list_item_1, lv_arr);
                lvTools.setAdapter(adapter);
                lvTools.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        Log.e(TAG, "onItemClick TestData type:" + position);
                        ReportPage(parent.getContext(), position);
                    }
                } );
            } else
                Log.e(TAG, "Error: Can't get WakeLock");
        } else
            Log.e(TAG, "Error: Can't get PowerManager SystemService");
    }
    @Override
    protected void onDestroy ()
    {
        Log.i(TAG, "onDestroy");
        // Released only if it is still held; the lock is never acquired if onCreate logged an
        // error.
        if ( mWakeLock != null && mWakeLock.isHeld()) {
            Log.e(TAG, "Completed cycles test release wake");
            mWakeLock.release();
        }
        super.onDestroy();
    }
}
