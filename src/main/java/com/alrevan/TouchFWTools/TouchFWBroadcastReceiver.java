/*
 * Listens for the telephony secret-code broadcast and, when the data URI matches one fixed code
 * exactly, starts this package's TouchFWDownloader activity.
 */
package com.alrevan.TouchFWTools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TouchFWBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.provider.Telephony.SECRET_CODE")) {
			String secCode = intent.getData().toString();
			Intent it = null;
			if (secCode.equals("android_secret_code://86824")) {
				it = new Intent();
			}
			// Any other code leaves the intent null, so nothing starts.
			if (it != null) {
				it.setClassName("com.alrevan.TouchFWTools", "com.alrevan.TouchFWTools.TouchFWDownloader");
				// A receiver's context has no activity task, so starting an activity from it needs
				// FLAG_ACTIVITY_NEW_TASK.
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(it);
			}
		}
	}
}
