/*
 * Shows a list of six touch test modes and opens TestData with an integer "type" extra that names
 * the chosen mode. A mode can come from a tapped row or from a broadcast with action
 * "intent.testmode" whose "testmode" string is mapped to the same codes 0 to 5. While the activity
 * lives it holds a screen-bright wake lock. The receiver and the list are set up only after that
 * lock is acquired, and onDestroy releases the lock and unregisters the receiver.
 */
package com.alrevan.TouchFWTools;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class TouchTestMode extends Activity {
    private static final String TAG="TouchTestMode";
    
    private ListView lvMode;  
    private PowerManager mPowerManager = null;
    private PowerManager.WakeLock mWakeLock = null;
    private BroadcastReceiver receiver = null;
    /**
     * Row order must match the broadcast codes below, because a row's position is passed on as its
     * type, so "Baseline" at index 1 matches "baseline" → 1.
     */
    private String[] lv_arr={"Raw Data", "Baseline", "Global IDAC", "Local IDAC", "Difference Counts Hibrid-cap", "Difference Counts Self-cap" ,};

    /**
     * Passes the chosen code to TestData in a Bundle under "type". The context only resolves the
     * target class; the launch goes through this activity's startActivity.
     */
    private void ReportPage(Context context, int iType){
        Intent intent = new Intent();
        intent.setClass(context, TestData.class); 
        
        Bundle bundle = new Bundle();
        bundle.putInt("type", iType);
        intent.putExtras(bundle);
        startActivity(intent);  
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.touchtestmode);

        mPowerManager = (PowerManager)getSystemService(POWER_SERVICE);
        if(mPowerManager != null){
            // A screen-bright lock keeps the display on while a test is being chosen and run.
            mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "TouchTestMode");
            // If the lock cannot be created or is already held, neither the receiver nor the list
            // adapter is set up.
            if (mWakeLock != null && !mWakeLock.isHeld()){
                mWakeLock.acquire();

                receiver = new BroadcastReceiver(){
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Bundle bundle = intent.getExtras();
                        if(bundle != null && bundle.getString("testmode") != null){
                            // Stays 0 (raw data) when no keyword below matches, for example
                            // "unknown".
                            int iType=0;
                            String strType = bundle.getString("testmode");
                            Log.i(TAG,"Intent TestData type:"+strType);
                            // Substring checks run in order and the first match wins, so
                            // "run_baseline_now" gives 1.
                            if (strType.indexOf("raw_data") != -1)  //raw data
                                iType = 0;
                            else if (strType.indexOf("baseline") != -1)
                                iType = 1;
                            else if (strType.indexOf("global_idac") != -1)
                               iType = 2;
                            else if (strType.indexOf("local_idac") != -1)
                                iType = 3;
                            else if (strType.indexOf("diff_count_h") != -1)
                            	iType = 4;
                            else if (strType.indexOf("diff_count_s") != -1)
                            	iType = 5;
                            
                            ReportPage(context, iType);
                        }
                    }
                };

                // Receives broadcasts with this action only while the activity exists.
                registerReceiver(receiver, new IntentFilter("intent.testmode"));  

                lvMode=(ListView)findViewById(R.id.ListMode); 
                ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,lv_arr);
                lvMode.setAdapter(adapter);
                lvMode.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
                        Log.e(TAG, "onItemClick TestData type:" + position);
                        // The clicked row position is used directly as the type code.
                        ReportPage(parent.getContext(), position);
                    } 
                });
            }else{
                Log.e(TAG, "Error: Can't get WakeLock");
            }        
        }else{
            Log.e(TAG, "Error: Can't get PowerManager SystemService");
        }
    }
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        // Releases the lock only while it is held, since releasing an unheld lock throws.
        if(mWakeLock != null && mWakeLock.isHeld()){
            Log.e(TAG, "Completed cycles test release wake");
            mWakeLock.release();
        }
        // Pairs with the registration in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }    
}
