package com.valneria.software.appologies;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A nifty little class to allow us to start our activity from a broadcast!
 * Apparently Android cannot start activities from outside an activity without
 * the exceptional FLAG_ACTIVITY_NEW_TASK arg.
 * 
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(
				"com.valneria.software.appologies");
		// setFlags replaces the launch intent's own flags; REORDER_TO_FRONT brings an existing
		// instance forward rather than stacking another.
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		launchIntent.putExtra("is_asleep", true);
		context.startActivity(launchIntent);
	}

}
