/*
 * Deletes one Delicious link per queued intent on the IntentService worker thread while holding a
 * partial wake lock. On API success, deleteLink removes the local row by hash, broadcasts
 * UPDATE_BROADCAST and refreshes widgets. Progress and outcome show as two notifications under one
 * tag: a running notice from updateNotification and a result notice from sendNotification,
 * filtered by the notification_upload preference. Failure notices carry a retry intent that
 * resends the same url and hash.
 */
package com.galroria.droidicious.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;

import com.galroria.droidicious.Droidicious;
import com.galroria.droidicious.DroidiciousActivity;
import com.galroria.droidicious.R;
import com.galroria.droidicious.api.Delicious;
import com.galroria.droidicious.database.DatabaseSource;
import com.galroria.droidicious.exceptions.AuthenticationError;
import com.galroria.droidicious.exceptions.ConnectionThrottled;
import com.galroria.droidicious.exceptions.DeliciousParseException;
import com.galroria.droidicious.exceptions.NetworkErrorException;
import com.galroria.droidicious.widget.DroidiciousWidgetProvider;
import com.crashlytics.android.Crashlytics;

import java.net.SocketTimeoutException;

/**
 * Class responsible to delete a link on the server and on the database
 */
public class DeleteLinkService extends IntentService
{
	/**
	 * Notifications are keyed by this tag plus an id, so the progress and result notices can be
	 * replaced or cancelled independently.
	 */
	private static String NOTIFICATION_TAG = "DELETE_LINK_NOTIFICATION";
	private static int RUNNING_NOTIFICATION = 1;
	private static int RESULT_NOTIFICATION = 2;

	/**
	 * Static so other components can see whether a deletion is in progress; onDestroy also uses
	 * running to drop the progress notice.
	 */
	public static boolean running = false;
	public static boolean canceled = false;

	private NotificationManager mNotificationManager;
	private Notification mNotification;
	private PendingIntent mContentIntent;
	private PendingIntent mRetryIntent;
	private PendingIntent mCancelIntent;

	public class LocalBinder extends Binder
	{
		DeleteLinkService getService()
		{
			return DeleteLinkService.this;
		}
	}
	private final IBinder mBinder = new LocalBinder();
	private WakeLock mWakeLock;

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	public DeleteLinkService()
	{
		super("DeleteLinkService");	
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();

		PowerManager pm =(PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
		// Keeps the CPU running through the network call even with the screen off; it is acquired
		// and released per intent in onHandleIntent.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"MSS");
		Crashlytics.start(this);

	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		mWakeLock.acquire();
		running = true;
		canceled = false;
		// Every incoming intent first removes the previous result notice; for
		// DISMISS_NOTIFICATION_ACTION, sent by the Cancel button, that is its whole effect.
		mNotificationManager.cancel(NOTIFICATION_TAG, RESULT_NOTIFICATION);
		if(intent.getAction().equals("START_DELETE_LINK_ACTION"))
		{
			mNotificationManager.cancelAll();

			// Without extras the intent is ignored; url goes to the API and hash to the local
			// database.
			if(intent.getExtras()!=null)
			{			
				String url = intent.getExtras().getString("com.galroria.droidicious.url");
				String hash = intent.getExtras().getString("com.galroria.droidicious.hash");
				deleteLink(url, hash);	
			}
		}
		running = false;
		mWakeLock.release();
	}

	private void deleteLink(String url, String hash) 
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String username = preferences.getString("delicious_username", "");
		String password = preferences.getString("delicious_password", "");
		DatabaseSource database = ((Droidicious)getApplication()).getDatabase();


		Intent notificationIntent = new Intent(this, DroidiciousActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mContentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		Intent notificationRetryIntent = new Intent(this, DeleteLinkService.class);
		notificationRetryIntent.setAction("START_DELETE_LINK_ACTION");
		notificationRetryIntent.putExtra("com.galroria.droidicious.url", url);
		notificationRetryIntent.putExtra("com.galroria.droidicious.hash", hash);
		// FLAG_UPDATE_CURRENT rewrites the extras of the existing pending intent, so Retry carries
		// the most recent url and hash.
		mRetryIntent = PendingIntent.getService(getApplicationContext(), 0, notificationRetryIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent notificationCancelIntent = new Intent(this, DeleteLinkService.class);
		notificationCancelIntent.setAction("DISMISS_NOTIFICATION_ACTION");
		// Uses a different action from the retry intent, so the two service PendingIntents stay
		// distinct even though both use request code 0.
		mCancelIntent = PendingIntent.getService(getApplicationContext(), 0, notificationCancelIntent, 0);

		Delicious delicious = new Delicious(username,password,getApplicationContext());
		// Each run starts its own progress notice rather than reusing the last result.
		mNotification = null;
		updateNotification("Droidicious", "Deleting Link");


		try 
		{
			// The local row is deleted only after the server confirms. A false result or any
			// caught exception leaves the database untouched and posts a retryable error.
			if(delicious.deleteLink(url))
			{
				// Deleting before the broadcast and widget refresh lets listeners reread data that
				// no longer holds the link.
				database.deleteLink(hash);
				sendBroadcast(new Intent("UPDATE_BROADCAST"));
				sendNotification("Link deleted successfully", null, false);
				DroidiciousWidgetProvider.updateAll(getApplicationContext());
			}
			else
			{
				sendNotification("Failed to delete link","Click to Retry",true);
			}
		} 
		catch (NetworkErrorException e)
		{
			sendNotification("Network error", "Click to Retry", true);
		}
		catch (DeliciousParseException e)
		{
			sendNotification("Fail to parse delicious response", "Click to Retry", true);
		}
		catch (AuthenticationError e)
		{	
			sendNotification("Authentication error", "Click to Retry", true);
		}
		catch (ConnectionThrottled e)
		{
			sendNotification("Connection throttled", "Wait some time and click to retry", true);
		}
		catch (SocketTimeoutException e)
		{
			sendNotification("Connection timed out", "Click to Retry", true);
		}

		// Reached on every handled outcome, removing the ongoing progress notice once the result
		// is posted.
		mNotificationManager.cancel(NOTIFICATION_TAG, RUNNING_NOTIFICATION);
	}

	@SuppressLint("NewApi")
	private void sendNotification(String message,String retry, boolean error) 
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// With notification_upload (default error), never shows nothing, error shows only
		// failures, and any other value also shows successes; for example, a success under error
		// posts nothing.
		if(!preferences.getString("notification_upload","error").equals("never"))
		{
			if(!preferences.getString("notification_upload","error").equals("error") || error)
			{

				// On Jelly Bean and later, failures get Cancel and Retry buttons; on every
				// version, tapping a failure notice retries.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && error)
				{
					mNotification = new Notification.Builder(this)					
					.setContentTitle("Delete Link Failed")
					.setContentText(message)
					.setSmallIcon(R.drawable.notification_1)
					.setContentIntent(mRetryIntent)	
					.addAction(R.drawable.cancel_notification, "Cancel",mCancelIntent)
					.addAction(R.drawable.retry_notification, "Retry", mRetryIntent).build();	
				}
				else
				{
					mNotification = new Notification(R.drawable.notification_1,"Deleting Link", System.currentTimeMillis());
					// Older systems fold the hint into the text, e.g. "Network error. Click to
					// Retry."
					if(error)
						mNotification.setLatestEventInfo(getApplicationContext(), "Deleting Link Failed",  message+". "+retry+".", mRetryIntent);
					else
						mNotification.setLatestEventInfo(getApplicationContext(), "Deleting Link Successful",  message, mContentIntent);
				}
				mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
				mNotificationManager.notify(NOTIFICATION_TAG, RESULT_NOTIFICATION, mNotification);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Without this, a service torn down mid-deletion would leave the ongoing progress notice
		// behind.
		if(running)
			mNotificationManager.cancel(NOTIFICATION_TAG, RUNNING_NOTIFICATION);
	}

	/**
	 * Builds an ongoing, animated progress notice only when mNotification is null, which
	 * deleteLink ensures before each run; later calls only refresh its text.
	 */
	public void updateNotification(String title, String subtitle) 
	{
		if(mNotification==null)
		{
			mNotification = new Notification(R.drawable.notification_animation,"Deleting Link", System.currentTimeMillis());
			mNotification.flags = Notification.FLAG_ONGOING_EVENT;
			mNotification.contentIntent = mContentIntent;
		}
		mNotification.setLatestEventInfo(getApplicationContext(),"Deleting Link" ,subtitle, mContentIntent);
		mNotificationManager.notify(NOTIFICATION_TAG, RUNNING_NOTIFICATION, mNotification);
	}
}
