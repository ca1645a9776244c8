/*
 * Runs a touch-controller calibration by launching an external firmware loader with "-cal" on a
 * worker thread, while a modal progress dialog blocks input. A button click or a matching
 * broadcast calls startProgressDialog. Its thread posts message 1 so mHandler shows the dialog,
 * then calls shellcmd, which sets Calibrated when the loader prints its completion line. On
 * success the thread writes the reset node, then posts message 0 so the handler dismisses the
 * dialog and reports the result. onCreate first reads the device model and refuses unsupported
 * ones, and it acquires the wake lock that the worker thread or onDestroy later releases.
 */
package com.alrevan.TouchFWTools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TouchFWCalibration extends Activity {
	private static final String TAG = "TouchFWCalibration";
	/*is calibrated*/
	private Boolean Calibrated = false;
	/*device model*/
	private static final String DEV_MODEL = "/proc/devmodel";
	/*driver path*/
	private static final String TOUCH_EXE_PATH = "/system/bin/cyttsp_fwloader -dev /sys/devices/i2c-1/1-0024";
	/**
	 * Sysfs node that gets "1\n" only after a calibration run set Calibrated; writeFileNode skips
	 * it with a log line if the node is absent.
	 */
	private static final String TOUCH_RESET = "/sys/devices/i2c-1/1-0024/reset";
	private static final String TOOL_VERSION = "0.0.2";
	/*Get power object*/
	private PowerManager.WakeLock mWake = null;
	private PowerManager mPm = null;
	
	/*dialog setting*/
	private ProgressDialog ProDialog = null;
	/**
	 * Set by the handler just before showDialog so that onPrepareDialog, which runs on every show,
	 * copies it into the dialog message.
	 */
	private CharSequence strDialogBody = null;
	/**
	 * The single managed-dialog id shared by showDialog, dismissDialog and onCreateDialog.
	 */
	private static final int DLG_SHOW = 0;
	
	/*result variable*/
	private TextView txtResult = null;
	private TextView txtMsg = null;
	
	/**
	 * Created and registered only in the branch of onCreate where the wake lock was acquired.
	 */
	private BroadcastReceiver receiver = null;
	/**
	 * Set when the model check fails; the OK button of any later message box then closes the
	 * activity.
	 */
	private Boolean Finish = false;
	
    /*Handler Message*/
    private Handler mHandler = new Handler()
    {
        // The worker thread always posts 1 before 0, so case 0 dismisses a dialog that case 1 has
        // already shown; any other code is ignored.
        public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				dismissDialog(DLG_SHOW);
				// The worker thread sets Calibrated before it posts message 0, so this branch
				// reports the result of the run that just ended.
				if(Calibrated){
    				Log.v(TAG, "Touch calibration completed.");
    				txtResult.setTextColor(Color.GREEN);
    				txtResult.setText("\nTouch calibration completed.\n");
    				openMessageBox("Message", "Touch calibration completed.\n", R.drawable.icon);
				}else{
    				Log.v(TAG, "Touch calibration failed.");
    				txtResult.setTextColor(Color.RED);
    				txtResult.setText("\nTouch calibration failed.\n");
    				openMessageBox("Message", "Touch calibration failed.\n", R.drawable.icon);
				}
				break;
			case 1:
				//open progress dialog
				strDialogBody = "Don't touch or rotate.\nKeep flat on the desk.\nWait about 2~5 seconds.\nCalibrating...";
				showDialog(DLG_SHOW);
				break;
			default:
			}
        }
    };
    /**************************************************************
    * Description:
    *   Shell Command.
    * Parameters:
    *   @cmd:command line to run
    **************************************************************/
	public void shellcmd(final String cmd){
        Log.v(TAG, "shellcmd:" + cmd);
        // ProcessBuilder starts the first token as a program, not through a shell, so the
        // arguments are only what TouchFWDownloader.tokenize returns.
        try {
			/*stderr merged into stdout, so a full pipe can't stall the command*/
			Process proc = new ProcessBuilder(TouchFWDownloader.tokenize(cmd)).redirectErrorStream(true).start();

			InputStream stderr = proc.getErrorStream();
			InputStreamReader esr = new InputStreamReader (stderr);
			BufferedReader ebr = new BufferedReader (esr);
			String line = null;
			System.out.println("<error>");
			while ( (line = ebr.readLine()) != null)
				System.out.println(line);
			System.out.println("</error>");
 			
			InputStream stdout = proc.getInputStream();
			InputStreamReader osr = new InputStreamReader (stdout);
			BufferedReader obr = new BufferedReader (osr);
			System.out.println("<output>");
			// Every line is echoed. Calibrated is only ever set to true here, never cleared, so
			// callers reset it before the run; the exit value plays no part in the result.
			while ( (line = obr.readLine()) != null){
				System.out.println(line);
				/*Calibration Completed*/
		        if(line.endsWith("Calibration CMD have sent!")){
		        	Calibrated = true;
		        }
			}
			System.out.println("</output>");
			
			// Blocks until the loader exits; on the calibration path this is the worker thread,
			// but calls from onCreate and onDestroy block the main thread.
			int exitVal = proc.waitFor();
			System.out.println("Process exitValue: " + exitVal);
			/*close the streams of the ended process*/
			proc.destroy();
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	/**********************************************************************************
	 * Description:     Calibration Dialog.
	 * Parameters:      @ id,dialog id
	***********************************************************************************/
    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog = null;
        CharSequence strDialogTitle = "Warning";
        
        // The activity calls this once per id and caches the result, and ProDialog is created only
        // once in any case.
        if(id == DLG_SHOW)
        {
	    	if(ProDialog == null)
	    	{
				// Every key and touch event is consumed, so neither back nor a tap can cancel the
				// dialog; it closes only through dismissDialog in message 0.
				ProDialog = new ProgressDialog(this) {
					@Override
					public boolean dispatchKeyEvent(KeyEvent event) 
					{
							return true;				
					}
					@Override
					public boolean dispatchTouchEvent(MotionEvent ev)
					{
						return true;
					}
				};
	    	}
        	ProDialog.setIndeterminate(true);
            ProDialog.setTitle(strDialogTitle);
            dialog = ProDialog;
        }
        else
        {
            // Other ids get the base implementation's result.
            dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }
    /**********************************************************************************
	 * Description:     prepare Calibration Dialog.
	 * Parameters:      @ id,dialog id
	***********************************************************************************/
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
     // The message is reapplied on every show, even though the dialog object is built only once.
     ProDialog.setMessage(strDialogBody);
     // set font size and font color
     View v = dialog.getWindow().getDecorView();
     setDialogText(v);
     super.onPrepareDialog(id, dialog);
    }
    /**********************************************************************************
	 * Description:     Set text size and color of all dialog text views.
	 * Parameters:      @ v,root view
	***********************************************************************************/
   private void setDialogText(View v) {
	       // Depth-first walk: groups recurse into each child, and every TextView leaf, including
	       // Button since it extends TextView, becomes 20sp red; other views are left as they are.
	       if (v instanceof ViewGroup) {
	               ViewGroup parent = (ViewGroup) v;
	               int count = parent.getChildCount();
	               for (int i = 0; i < count; i++) {
	                       View child = parent.getChildAt(i);
	                       setDialogText(child);
	               }
	       } else if (v instanceof TextView) {
	               ((TextView) v).setTextSize(20f);
	               ((TextView) v).setTextColor(Color.RED);
	       }
	}
    /**************************************************************
    * Description:
    *   write file node setting.
    * Parameters:
    *   @sFileNode:kernel node
    *   @sInput:value to write
    **************************************************************/
   private void writeFileNode(String sFileNode, String sInput)
   {
            File fNode = null;
            FileWriter frWriter = null;
            try
            {
                    fNode = new File(sFileNode);
                    // A missing node is logged rather than created, so a wrong path never leaves a
                    // new file behind.
                    if(fNode != null && fNode.exists())
                    {
                            // Opened in append mode; each call writes the given string once and
                            // closes the writer.
                            frWriter = new FileWriter(fNode, true);
                            frWriter.write(sInput);
                            frWriter.close();
                    }
                    else
                    {
                        Log.e(TAG, sFileNode + " not exists.");
                    }
            }
            catch (IOException e)
            {
                    e.printStackTrace();
            }
   }
   /**********************************************************************************
	 * Description:     start progress dialog.
	***********************************************************************************/
   public int startProgressDialog() 
   {   Thread thread = new Thread() 
       {
           // Order matters: the dialog is shown first, the flag is reset, the loader runs, the
           // reset node is written only on success, and the result is reported before the wake
           // lock is released.
           public void run() 
           {
		    	try
	    		{
		    		Log.v(TAG, "Touch firmware calibration.");
		    		mHandler.sendEmptyMessage(1);
		    		
		    		// Cleared before each run so that a success from an earlier run cannot carry
		    		// over into this one.
		    		Calibrated = false;
		            shellcmd(TOUCH_EXE_PATH + " -cal");
		            if(Calibrated){
		            	writeFileNode(TOUCH_RESET,"1\n");
		            }
		    		
		    		mHandler.sendEmptyMessage(0);
		    		
		    		// The lock is acquired only in onCreate, so it is released here after the
		    		// first run, and later runs find it not held.
		    		if(mWake != null && mWake.isHeld()){
		    			Log.v(TAG, "release wake");
		    			mWake.release();
		    		}
	    		}
	    		catch(Exception e)
	    		{
	    			e.printStackTrace();
	    		}
           }
       };
       thread.start();
       // Returns 0 at once; the thread's work and the result arrive later through mHandler.
       return 0;
   }
   /**********************************************************************************
	 * Description:     calibrate button.
	***********************************************************************************/
   private void Calibration(){
	   // Each click starts a new calibration thread; the dialog then consumes input until that run
	   // reports back.
	   Button btn_Calibrate = (Button)findViewById(R.id.BT_Calibrate);
	   btn_Calibrate.setOnClickListener(new Button.OnClickListener(){
		   public void onClick(View v) {
			   txtResult.setText("");
			   startProgressDialog();
		    }
	   });
   }

   /**************************************************************
   * Description:
   *  Get file node data.
   * Parameters:
   *  @sFileNode:kernel node
   **************************************************************/
  private String GetFileNode(String sFileNode)
  {
	  // Returns the first line of the node, or null for an empty file. It returns "" if reading
	  // throws, or an error text if the node is missing.
	  BufferedReader Breader;
	  String strValue = "";
	  File fNode = new File(sFileNode);
	  if(fNode != null && fNode.exists())
	  {
	     try
	     {
	     Breader = new BufferedReader( new FileReader(sFileNode), 256);
           	 try
           	 {
           		 strValue = Breader.readLine();
           		 Log.d(TAG, sFileNode + ":" + strValue);
           	}
           	 finally 
           	 {
           		Breader.close();
           	 }
         }
         catch (IOException e)
         {
         	e.printStackTrace();
         }
       }
       else
       {
           Log.e(TAG, sFileNode + " not exists.");
           strValue = "Error: file node not exists.";
       }
       return strValue;
  }
   
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*get device model */
        String strModel = GetFileNode(DEV_MODEL);
    	Log.e(TAG, "Device model name:" + strModel);
    	/*unsupported device model: exit application*/
    	if(strModel != null ){
        	// Substring match anywhere in the line, so "XTAP01" passes while "tap01" does not,
        	// because the test is case-sensitive.
        	if((strModel.indexOf("TAP") != -1) || (strModel.indexOf("MES") != -1)  || (strModel.indexOf("JLO") != -1) ){
    		//Do nothing;
    	}else{
    		Finish = true;
    		openMessageBox("Alert", "Application not executed.\nPlease uninstall this application.\n", R.drawable.icon);
    		Log.e(TAG, "rm /data/app/com.alrevan.TouchFWTools-1.apk");
    		// The removal command runs synchronously on the main thread before the layout is set.
    		shellcmd("rm /data/app/com.alrevan.TouchFWTools-1.apk");
    	}
    	}else{
    		Finish = true;
    		openMessageBox("Alert", "Application not executed.\nPlease uninstall this application.\n", R.drawable.icon);
    		Log.e(TAG, "rm /data/app/com.alrevan.TouchFWTools-1.apk");
    		shellcmd("rm /data/app/com.alrevan.TouchFWTools-1.apk");
    	}
        /*draw layout*/
        setContentView(R.layout.touchfwcalibration);
        
        /*Get power setting.*/
        mPm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (mPm != null) {
        	/* SCREEN_BRIGHT_WAKE_LOCK: keep the screen on while calibrating */
        	mWake = mPm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
        	// The result views, the button handler and the broadcast receiver are all set up only
        	// here, so without the lock the screen shows but nothing can start a calibration.
        	if (mWake != null && !mWake.isHeld()) {
        		mWake.acquire();
        		txtResult = (TextView)findViewById(R.id.TV_Result);
        		txtMsg = (TextView)findViewById(R.id.TV_Msg);
        		/*write warning msg*/
        		txtMsg.setTextColor(Color.YELLOW);
        		txtMsg.setText("Warning\nDuring calibrating\nDon't touch or rotate.\nKeep flat on the desk.\nWait about 2~5 seconds.\n");
        		Calibration();
        		/*intent filter*/
        		receiver = new BroadcastReceiver() {
	                @Override
					public void onReceive(Context context, Intent intent) { 
					    // deal with intent here
	                	Bundle bundle = intent.getExtras();
	                	// The extras must hold a "calibration" string; any value containing "on",
	                	// for example "on" or "turn_on", starts a run.
	                	if(bundle != null && bundle.getString("calibration") != null){
	                		String strType=bundle.getString("calibration");
	                		Log.i(TAG, "Intent calibration type:" + strType);
	                		if(strType.indexOf("on")!=-1){
	                			txtResult.setText("");
	                			startProgressDialog();
	                		}
	                	}
				    }
			    };
				IntentFilter filter = new IntentFilter("intent.calibration");
				/*only senders holding the app's signature permission may start a calibration*/
				registerReceiver(receiver, filter, "com.alrevan.TouchFWTools.permission.CALIBRATION", null);
            }else{
            	Log.e(TAG, "Error: Can't get WakeLock");
            }
        } else {
        	Log.e(TAG, "Error: Can't get PowerManager SystemService");
        }
    }
    @Override
    protected void onDestroy()
    {
    	// Covers the cases where the worker thread did not release the lock, such as no
    	// calibration having run or a run still going.
    	if(mWake != null && mWake.isHeld()){
    		Log.e(TAG, "release wake");
    		mWake.release();
    	}
    	// A calibration that succeeded during this activity's life leads to the package file being
    	// removed on exit.
    	if(Calibrated){
    		Log.e(TAG, "rm /data/app/com.alrevan.TouchFWTools-1.apk");
    		shellcmd("rm /data/app/com.alrevan.TouchFWTools-1.apk");
    	}
        unregisterReceiver(receiver);
    	super.onDestroy();
    }
    /**********************************************************************************
	 * Description:	   message box.
	 * Parameters:       @ [in] title, the title.
	 * Parameters:       @ [in] message, the message.
	 * Parameters:       @ [in] icon_id, icon resource id.
	***********************************************************************************/
   private void openMessageBox(String title, String message, int icon_id)
   {
		// The box is not cancelable, so only OK closes it; OK also finishes the activity when
		// Finish is set.
		AlertDialog.Builder MessageBox = new AlertDialog.Builder(this);
		// Ids of zero or below are taken to mean that no icon is shown.
		if (icon_id > 0)
		{
			MessageBox.setIcon(icon_id);
		}
		MessageBox.setTitle(title);
		MessageBox.setCancelable(false);
		MessageBox.setMessage(message);
		MessageBox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) 
		{
			if(Finish){
				finish();
			} 
			return;
		}
		});
		MessageBox.show();
   }
   /*Option Menu*/
   private static final int MENU_ABOUT = Menu.FIRST;
   /**********************************************************************************
	 * Description:     OnCreateOptionsMenu
	 * Parameters:      [in] menu,optionmenu
	***********************************************************************************/
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
       // A single item in group 0 and order 0, with the id Menu.FIRST.
       menu.add(0, MENU_ABOUT, 0, "About");
       return super.onCreateOptionsMenu(menu);
   }
   /**********************************************************************************
	 * Description:     OnOptionsItemSelected
	 * Parameters:      [in] item,optionmenu
	***********************************************************************************/
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
	
       // The base result is ignored, and this method always returns true, whichever item was
       // selected.
       super.onOptionsItemSelected(item);
       switch (item.getItemId()){
       case MENU_ABOUT:
	       // The About text puts TOOL_VERSION under the tool's title and shows it in the same
	       // non-cancelable box; Finish stays as it is, so OK here does not close the activity on
	       // a supported model.
	       String about = "Touch Calibration Tool\n\n" + 
			       		 TOOL_VERSION + "\n" +
			       		"____________________________\n\n" + 
			       		 "Example Tools Lab\n" +
			       		 "Example Corp.";
	       openMessageBox("About", about, R.drawable.icon);
	       break;
           default:
       }
       return true;
   }
}
