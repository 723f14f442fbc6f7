/*
 * Receives the repeating alarm scheduled by BootBroadcastReceiver and starts SynchronizeService
 * with AUTOMATIC_UPDATE_ACTION, leaving the synchronization itself to that service.
 */
package com.galroria.droidicious.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galroria.droidicious.services.SynchronizeService;

public class AlarmBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent intentSync = new Intent (context, SynchronizeService.class);
		intentSync.setAction("AUTOMATIC_UPDATE_ACTION");
		context.startService(intentSync);
	}
}
