/*
 * Reschedules automatic synchronization from the period_sync preference. Any alarm aimed at
 * AlarmBroadcastReceiver is cancelled, and unless the period is never, an inexact repeating alarm
 * is set that starts now and fires that receiver at the chosen interval.
 */
package com.galroria.droidicious.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

public class BootBroadcastReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String period = preferences.getString("period_sync","never");

		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intentBroadcast = new Intent(context, AlarmBroadcastReceiver.class);
		// The same request code and intent match the alarm set earlier, so cancel removes it
		// before a new one is set.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intentBroadcast, 0);

		mgr.cancel(pi);

		// Unrecognized periods keep one hour; halfday, for example, gives twelve hours.
		long interval = AlarmManager.INTERVAL_HOUR; // default 1 hour
		if(!period.equals("never"))
		{
			if(period.equals("hour"))
				interval = AlarmManager.INTERVAL_HOUR;
			if(period.equals("halfday"))
				interval = AlarmManager.INTERVAL_HALF_DAY;
			if(period.equals("day"))
				interval = AlarmManager.INTERVAL_DAY;

			mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
					SystemClock.elapsedRealtime(),
					interval,
					pi);
		}
	}
}
