/*
 * Lists touch-panel firmware images (.hex files) from a system or SD card folder, lets the user
 * pick one, and flashes it by running an external loader process. After flashing it checks a
 * bootloader status node, retries once on failure, and reboots the device on success. The UI
 * thread builds the list and the confirmation dialog. Confirming acquires a partial wake lock and
 * starts a worker thread that does the flashing. The worker reports back only through numbered
 * mHandler messages, which update the version texts and show or dismiss one shared progress
 * dialog. The fields pathname and filename, set by menu and list clicks, join to form the image
 * path passed to the loader.
 */
package com.alrevan.TouchFWTools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

public class TouchFWDownloader extends Activity {
    /**
     * Shown in the About box, below the first line of the module node.
     */
    private final static String str_revision = "Touch FW Tool.\nVER.0004.2012/05/21";

    public final static String TOUCH_MODULE = "/sys/devices/i2c-1/1-0024/module";
    private final static String TAG = "TpFwUpdate";
    /**
     * Split on whitespace by tokenize, giving the loader program and its -dev argument; flashing
     * and calibration flags are appended after it.
     */
    public final static String TOUCH_EXE_PATH = "/system/bin/cyttsp_fwloader -dev /sys/devices/i2c-1/1-0024";
    public final static String TOUCH_PROC_PATH = "/sys/devices/i2c-1/1-0024/fwloader";
    /**
     * Read after each flashing attempt; an attempt counts as successful only if the first line
     * contains the character 1.
     */
    public final static String TOUCH_BL_STATUS = "/sys/module/cyttsp_core/parameters/TMA340_check";
    public final static String TOUCH_FW_PATH = "/system/etc/firmware/";
    public final static String TOUCH_FW_PATH_EXTSD = "/mnt/ext_card/cyttspfw/";
    public final static String TOUCH_FW_PATH_SD = "/mnt/sdcard/cyttspfw/";
    /**
     * Single dialog id reused for every progress message; onPrepareDialog puts in the current body
     * text each time it is shown.
     */
    private final static int DLG_SHOW = 0;
    private final static int MENU_DEVICE = 0;
    private final static int MENU_SDCARD = 1;
    private final static int MENU_ABOUT = 2;
    /**
     * Created lazily on the first onCreateDialog call and reused afterwards.
     */
    private ProgressDialog ProDialog = null;
    /**
     * Set by the handler just before showDialog, and read in onPrepareDialog.
     */
    private CharSequence strDialogBody = null;
    /**
     * Acquired by the YES button; released by the worker after flashing, or in onDestroy if still
     * held.
     */
    PowerManager.WakeLock mWake = null;
    /**
     * Also used by the worker to reboot after a successful upgrade.
     */
    PowerManager mPm = null;
    private String pathname = null;
    private String filename = null;
    /**
     * Version token captured in onCreate and shown as the previous version after success; stays
     * null if the first line has fewer than three "0x" markers.
     */
    private String PrvVer = null;
    private TextView VersionView = null;
    private TextView PathView = null;
    /**
     * Countdown value written by the worker thread and read by handler message 1.
     */
    private int iSec;
    /**
     * Written on the worker thread before message 0 is posted, so case 0 sees the final result.
     */
    private Boolean UpgradeSuccess = false;

    /**
     * Bound to the looper of the thread that builds the activity, so view and dialog work posted
     * by the worker runs on the UI thread. Message codes: 0 is the result, 1 the reboot countdown,
     * 2 dismisses the dialog, 3 the first attempt, 4 the retry.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Posted once per upgrade, after flashing and, on success, after calibration.
            case 0:
                if (UpgradeSuccess) {
                    VersionView = (TextView) findViewById(R.id.TextViewVersion);
                    VersionView.setTextSize(20);
                    VersionView.setTextColor(Color.GREEN);
                    String VersionStr = getFirmwareVersion();
                    if (VersionStr != null) {
                        // Needs at least three "0x" markers in the line: "a0xb0xc0xd" splits to
                        // [a, b, c, d], and index 3 gives "d". Any other line is shown as it is.
                        String[] VersionTrimStr = VersionStr.split("0x");
                        VersionView.setText(VersionTrimStr.length > 3 ? "Current version: 0x"+VersionTrimStr[3] : VersionStr);
                    }
                    // The VersionView field is reused for the second text view.
                    VersionView = (TextView) findViewById(R.id.TextViewVerPrv);
                    VersionView.setTextSize(20);
                    VersionView.setTextColor(Color.YELLOW);
                    VersionView.setText("Previous version: 0x"+PrvVer);
                    Log.v(TAG, "Touch firmware upgrade completed.");
                } else {
                    Log.v(TAG, "Touch firmware upgrade failed.");
                    openMessageBox("Alert", "Touch firmware upgrade failed.\n", R.drawable.icon);
                }
                break;
            case 1:
                // Showing an already shown dialog runs onPrepareDialog again, which is how each
                // countdown step replaces the body text.
                strDialogBody = "Touch firmware upgrade completed.\nThe device reboot after "+iSec+" seconds.";
                showDialog(DLG_SHOW);
                break;
            case 2:
                dismissDialog(DLG_SHOW);
                break;
            case 3:
                strDialogBody = "Don't touch or rotate.\nKeep flat on the desk.\nWait about 2 mins.\nUpdating...";
                showDialog(DLG_SHOW);
                break;
            case 4:
                strDialogBody = "Touch firmware upgrade failed.\nRetry again.\n\nDon't touch or rotate.\nKeep flat on the desk.\nWait about 2 mins.\nUpdating...";
                showDialog(DLG_SHOW);
                break;
            }
        }
    };
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	String VersionStr;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.touchfwdownloader);
        // Keeps the display on while this screen exists; cleared in onDestroy.
        setKeepScreenOn(this, true);
        
        // getFirmwareVersion returns error text instead of null on failure, so null here means an
        // empty node.
        VersionStr = getFirmwareVersion();
		if (VersionStr != null) {
	        VersionView = (TextView) findViewById(R.id.TextViewVersion);
	        String[] VersionTrimStr = VersionStr.split("0x");
	        VersionView.setTextSize(20);
	        VersionView.setTextColor(Color.GREEN);
	        VersionView.setText(VersionTrimStr.length > 3 ? "Current version: 0x"+VersionTrimStr[3] : VersionStr);
	        PrvVer = VersionTrimStr.length > 3 ? VersionTrimStr[3] : null;
		}
		PathView = (TextView) findViewById(R.id.TextViewPath);
		PathView.setTextSize(20);
		PathView.setTextColor(Color.BLUE);
		PathView.setText("Firmware path: "+TOUCH_FW_PATH);
		// Default source folder; it must be set before HandleFirmwareList, which lists pathname.
		pathname = TOUCH_FW_PATH;
		
		HandleFirmwareList();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();
        // Drops the managed progress dialog, so a new activity instance builds a new one.
        removeDialog(DLG_SHOW);
        if(mWake != null && mWake.isHeld()) {
            Log.e(TAG, "release wake");
            mWake.release();
        }
        setKeepScreenOn(this, false);
    }
    
    /**
     * Keeps only names ending in ".hex" (case-sensitive). An empty folder gives an empty list; an
     * unreadable or missing folder gives a single error row. File.list order is unspecified, so
     * the caller sorts.
     */
    private List<String> fillListArray(String fw_path)
    {
        List<String> items = new ArrayList<String>();
        String[] child;
        int i;
        File data = new File(fw_path);
        if (data != null && data.exists() && data.canRead()) {
        	child = data.list();
        	Log.d(TAG, "Find the number of firmware files: " + String.valueOf(child.length));
        	for (i = 0; i < child.length; i++) {
        		if(child[i].endsWith(".hex")) {
        			items.add(child[i]);
        		}
        	}
        } else {
        	Log.e(TAG, "Can't open path: " + fw_path);
        	items.add("Error: Can't find firmware files");
        }
        
        return items;
    }
    
    /**
     * Returns the first line of the fwloader node, or null if the node is empty.
     */
    public String getFirmwareVersion(){
        FileReader touch_proc = null;
        String procVersionStr=null;
        try {
        	touch_proc = new FileReader(TOUCH_PROC_PATH);
        } catch (FileNotFoundException e) {
        	Log.e(TAG, "FileNotFoundException when get touch proc", e);
        	return "Error: Can't open touch proc file";
        }
        try{
        	final BufferedReader Breader = new BufferedReader(touch_proc, 256); 
        	try {
        		procVersionStr = Breader.readLine();
            } finally {
            Breader.close();
            }
        } catch (IOException e) {
        	Log.e(TAG, "IO Exception when getting touch firmware version",e);
        	return "Error: Can't read touch proc file";
        }
        
        return procVersionStr;
    }
    
    public void shellcmd(String cmd) {
		shellcmd(tokenize(cmd));
	}

	/**
	 * Splits on the default StringTokenizer whitespace, with no quoting. For example,
	 * TOUCH_EXE_PATH becomes the loader path, "-dev" and the device folder.
	 */
	static String[] tokenize(String cmd) {
		StringTokenizer st = new StringTokenizer(cmd);
		String[] tokens = new String[st.countTokens()];
		for (int i = 0; i < tokens.length; i++) {
			tokens[i] = st.nextToken();
		}
		return tokens;
	}

	/**
	 * Builds the array directly, so the image path stays one argument even if it contains spaces.
	 * Example: loader, -dev, device folder, -fw, /system/etc/firmware/x.hex, -force. Every folder
	 * constant ends in "/", so a plain concatenation gives the full path.
	 */
	private String[] firmwareCommand() {
		List<String> args = new ArrayList<String>(Arrays.asList(tokenize(TOUCH_EXE_PATH)));
		args.add("-fw");
		args.add(pathname+filename);
		args.add("-force");
		return args.toArray(new String[args.size()]);
	}

	/**
	 * Blocks until the process exits. Its stderr is merged into stdout, so a full pipe can't stall
	 * it, and all of it is printed to System.out. Exceptions are swallowed, so callers learn the
	 * outcome only from the status node.
	 */
	private void shellcmd(String[] cmdArray) {
		Log.v(TAG, "shellcmd:"+TextUtils.join(" ", cmdArray));
		try {
			Process proc = new ProcessBuilder(cmdArray).redirectErrorStream(true).start();
			
			// Because the streams are merged, this stream is empty and its loop ends at once; all
			// process output is printed by the second loop.
			InputStream stderr = proc.getErrorStream();
			InputStreamReader esr = new InputStreamReader(stderr);
			BufferedReader ebr = new BufferedReader(esr);
			String line = null;
			System.out.println("<error>");
			while ((line = ebr.readLine()) != null) {
				System.out.println(line);
			}
			System.out.println("</error>");
			
			InputStream stdout = proc.getInputStream();
			InputStreamReader osr = new InputStreamReader(stdout);
			BufferedReader obr = new BufferedReader(osr);
			System.out.println("<output>");
			while ((line = obr.readLine()) != null) {
				System.out.println(line);
			}
			System.out.println("</output>");

			// Called only after the output has been read to the end, so the process cannot block
			// on a full pipe before exiting.
			int exitVal = proc.waitFor();
			System.out.println("Process exitValue: " + exitVal);
			// Closes the streams of the ended process.
			proc.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
    	CharSequence strDialogTitle = "Warning";
    	Dialog result;
        if (id == DLG_SHOW) {
            if (ProDialog == null) {
                ProDialog = new ProgressDialog(this) {
                	@Override
                    public boolean dispatchKeyEvent(KeyEvent event) {
                        return true;
                    }
                    
                    @Override
                    public boolean dispatchTouchEvent(MotionEvent ev) {
                        return true;
                    }

                };
            }
            ProDialog.setIndeterminate(true);
            ProDialog.setTitle(strDialogTitle);
            result = ProDialog;
        } else {
            result = super.onCreateDialog(id);
        }
        return result;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	// ProDialog is non-null here, because DLG_SHOW is the only dialog id this activity shows.
    	ProDialog.setMessage(strDialogBody);
        View v = dialog.getWindow().getDecorView();
        // Walks the whole window tree, so the title text is also turned red at size 20.
        setDialogText(v);
        super.onPrepareDialog(id, dialog);
    }
    
    //set dialog text on Viewgroup
    private void setDialogText(View v) {
        if (v instanceof ViewGroup) {
             ViewGroup parent = (ViewGroup) v;
             int count = parent.getChildCount();
             for (int i = 0; i < count; i++) {
                  View child = parent.getChildAt(i);
                  setDialogText(child);
             }
             return;
        } else if (v instanceof TextView) {
             ((TextView) v).setTextSize(20);
             ((TextView) v).setTextColor(Color.RED);
        }
    }

	/**
	 * Starts the worker and returns 0 at once. The worker makes up to two flashing attempts,
	 * calibrates on success, counts down and reboots.
	 */
	public int startProgressDialog() {
        new Thread() {
            public void run() {
                try {
                	String strStatus;
                	
                	Log.v(TAG, "Touch firmware upgrade.");
                	mHandler.sendEmptyMessage(3);
                	// Reset before the attempt, so a result from an earlier run in the same
                	// activity does not carry over.
                	UpgradeSuccess = false;
                	shellcmd( firmwareCommand() );

                    // A missing node returns error text with no "1", which triggers the retry. A
                    // null line (empty node) skips both the retry and success, leaving the result
                    // as failed.
                    strStatus = GetFileNode(TOUCH_BL_STATUS);
                    if(strStatus != null) {
                        if(strStatus.indexOf("1") == -1) {
                       	 	Log.v(TAG, "Touch firmware upgrade failed. Retry again.");
                       	 	mHandler.sendEmptyMessage(4);
                       	 	shellcmd( firmwareCommand() );
                       	 	strStatus = GetFileNode(TOUCH_BL_STATUS);
                       	 	if(strStatus != null) {
                       	 		if(strStatus.indexOf("1") == -1) {
                            		Log.v(TAG, "Touch firmware retry upgrade failed.");
                            	} else {
                            		UpgradeSuccess = true;
                            	}
                       	 	}
                        } else {
                       	 	UpgradeSuccess = true;
                        }
                        
                    }
                    
                    if(UpgradeSuccess) {
                    	// Calibration runs only after a confirmed flash, using the same loader
                    	// with -cal.
                    	shellcmd( TOUCH_EXE_PATH+" -cal" );
                    } else {
                    	 //Escape Update Progress Dialog
                    	 mHandler.sendEmptyMessage(2);
                    }
                    mHandler.sendEmptyMessage(0);
                    // The wake lock is released before the countdown, since flashing is over.
                    if(mWake != null && mWake.isHeld()) {
                        Log.v(TAG, "release wake");
                        mWake.release();
                    }
                    
                    if(UpgradeSuccess) {
                    	iSec = 0;
	                    // Posts six messages (i = 5 down to 0), each followed by a 2 s sleep, so
	                    // about 12 s pass before the reboot.
	                    for(int i = 5;i >=0;--i) {
	                    	iSec = i;
	                    	mHandler.sendEmptyMessage(1);
	                    	sleep(2*1000);
	                    }
	                    mHandler.sendEmptyMessage(2);
	                    if (mPm != null) {
	                    	Log.v(TAG, "Device reboot.");
	                        // An empty reason string is passed; any exception from reboot is
	                        // caught below and only printed.
	                        mPm.reboot("");
	                    }
                    }
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        return 0;
    }
    
    public void setKeepScreenOn(Activity activity, boolean keepScreenOn) {
        if (keepScreenOn) {
        	activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
        	activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
    
    /**
     * Rebuilds the adapter and click listener on every call: once at startup and after each folder
     * change from the menu. Names are sorted in case-sensitive String order.
     */
    public int HandleFirmwareList (){
    	
    	// One builder serves every click; each click overwrites the message and both buttons
    	// before show.
    	final AlertDialog.Builder AlertBuilder = new AlertDialog.Builder(this);      
        final ListView ListFirmware = (ListView) findViewById(R.id.ListFirmware);
        
        final List<String> FirmwareItems = fillListArray(pathname);
        Collections.sort(FirmwareItems);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
        		this, android.R.layout.simple_list_item_1, FirmwareItems);
        ListFirmware.setAdapter(adapter);
        
        ListFirmware.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(final AdapterView<?> parent, View view,
        			int position, long id) {
        		String firmware_info = "\n\n";
        		CharSequence strDialogMsg = firmware_info + "Please keep flat on the desk then touch the YES button.";
        		if (FirmwareItems.get(position) != null) {
        			// Only the name is stored here; pathname is joined to it when the command is
        			// built.
        			filename = FirmwareItems.get(position);
        			AlertBuilder.setMessage("Update Firmware:\n"+filename+strDialogMsg);
        			AlertBuilder.setPositiveButton("YES", 
        					new DialogInterface.OnClickListener() {
        				@Override
        				public void onClick( final DialogInterface dialog, int whichButton ) {
        					// The partial lock keeps the CPU running if the screen turns off;
        					// flashing starts only when a new lock is acquired here.
        					mPm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        					if(mPm != null) {
        						mWake = mPm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        						if(mWake != null && !mWake.isHeld()) {
        							mWake.acquire();
        							startProgressDialog();
        						} else {
        							Log.e(TAG, "Error: Can't get mWake");
        						}
        					} else {
        						Log.e(TAG, "Error: Can't get mPm");
        					}
        				}
        			});
        			
        			AlertBuilder.setNegativeButton("Cancel", 
        					new DialogInterface.OnClickListener() {
        				public void onClick( final DialogInterface dialog, int whichButton ) {
        					dialog.dismiss();
        				}
        			});
        			AlertBuilder.show();
        		} else {
        			AlertBuilder.setMessage("Can't get firmware file name.");
        		}
        	}
        });
        return 0;
    }
    
    /**
     * Returns the first line of the node, null if the node is empty, "" if reading throws, or
     * error text if the file does not exist.
     */
    private String GetFileNode(String sFileNode) {
		FileReader Node;
		File fNode = new File(sFileNode);
		String strValue = "";
		
		if (fNode.exists()) {
			try {
				Node = new FileReader(sFileNode);
				BufferedReader Breader = new BufferedReader(Node, 256);
				try {
					strValue = Breader.readLine();
					Log.d(TAG, sFileNode+":"+strValue);
				} finally {
					Breader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else {
			Log.e(TAG, sFileNode+" not exists.");
			return "Error: file node not exists.";
		}
		return strValue;
	}
	
	/**
	 * The Ok listener is empty; the button closes the box through the default dialog behaviour.
	 */
	private void openMessageBox(String title, String message, int icon_id) {
		AlertDialog.Builder MessageBox = new AlertDialog.Builder(this);
		
		if(icon_id > 0)
			MessageBox.setIcon(icon_id);
		
		MessageBox.setTitle(title);
		MessageBox.setMessage(message);
		MessageBox.setPositiveButton("Ok", 
				new DialogInterface.OnClickListener() {
			public void onClick( final DialogInterface dialog, int whichButton ) {
			}
		});
		MessageBox.show();
	}
	
	/**
	 * Returns the external-card or internal-card firmware folder, or null unless the state
	 * property equals exactly "Mounted". The storage property value "emmc_sdcard" selects the
	 * external-card folder. Any exception is rethrown as a RuntimeException that carries only the
	 * message.
	 */
	private String GetSDPath() {
		String sdcard_path = null;
		try {
            
			String sdcard_state = android.os.SystemProperties.get("EXTERNAL_STORAGE_STATE");
			
            Log.d(TAG, "EXTERNAL_STORAGE_STATE:" + sdcard_state);
			if (sdcard_state.equals("Mounted")) {
	            
				String sdcard_emmc = android.os.SystemProperties.get("ro.semc.product.user_storage");
				
	            Log.d(TAG, "ro.semc.product.user_storage:" + sdcard_emmc);
				if (sdcard_emmc.equals("emmc_sdcard")) {
		            sdcard_path = TOUCH_FW_PATH_EXTSD;
				} else {
		            sdcard_path = TOUCH_FW_PATH_SD;
				}
			} else {
	            Log.e(TAG, "SD card not mount!");
			}

		} catch (Exception e) {
            Log.e(TAG, "SD card accesss error!");
			throw new RuntimeException(e.getMessage());
		}
		
		return sdcard_path;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The item ids double as their display order.
		menu.add(0, MENU_DEVICE, MENU_DEVICE, "Device FW").setIcon(R.drawable.icon);	
		menu.add(0, MENU_SDCARD, MENU_SDCARD, "SDCard FW").setIcon(R.drawable.icon);
		menu.add(0, MENU_ABOUT, MENU_ABOUT, "About").setIcon(R.drawable.icon);		 
	
		//return true if you want to make the menu visible, if return is false
		//the menu will never be shown.
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every item is reported as handled by the return of true below.
		super.onOptionsItemSelected(item);
		switch(item.getItemId())
		{
		case MENU_DEVICE:
			pathname = TOUCH_FW_PATH;
            PathView.setText("Firmware path:" +pathname);
			HandleFirmwareList();			  
			break;
		case MENU_SDCARD:
			String sdcard_path = GetSDPath();
			if(sdcard_path != null) {
				pathname = sdcard_path;
				PathView.setText("Firmware path:" +pathname);
				HandleFirmwareList();
			} else {
				openMessageBox("Alert", "SD card accesss failed.", R.drawable.icon);
			}
			break;
		case MENU_ABOUT:
			// The first line of the module node, or error text if the node does not exist.
			String VersionStr = GetFileNode(TOUCH_MODULE)+"\n";
			String AboutMsg = VersionStr + str_revision + "\n";
			AboutMsg = AboutMsg + "________________________________" + "\n";
			AboutMsg = AboutMsg + "\n" + "Acme Design Center" + "\n" + "Acme Co., Ltd.";
            openMessageBox("About", AboutMsg, R.drawable.icon);
			break;
		}
		
		return true;
	} 
	
}
