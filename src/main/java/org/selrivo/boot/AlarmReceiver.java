/*
 * Ignores every intent except "com.elvorio.sqms.alarm.action", on which it initializes PushManager
 * with the application context rather than the receiver's short-lived one.
 */
package org.selrivo.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.PushManager;

// Repeating keep-alive alarm set by splashActivity: makes sure the push service is running.
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null && "com.elvorio.sqms.alarm.action".equals(intent.getAction())) {
			PushManager.getInstance().initialize(context.getApplicationContext());
		}
	}
}
