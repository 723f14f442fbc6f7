/*
 * Lists the links waiting in the database for upload, through a ToSaveAdapter that also gets the
 * database. The screen closes when the adapter reports a change that leaves it empty, when "later"
 * is pressed, or after "upload" starts UploadService with START_UPLOAD_ACTION. Each resume cancels
 * UploadService's result notification.
 */
package com.galroria.droidicious;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.galroria.droidicious.adapters.ToSaveAdapter;
import com.galroria.droidicious.database.DatabaseSource;
import com.galroria.droidicious.fonts.FontUtils;
import com.galroria.droidicious.services.UploadService;

public class ToSaveActivity extends SherlockActivity {

	/**
	 * The application's shared database, which is already open.
	 */
	private DatabaseSource mDatabase;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDatabase = ((Droidicious) getApplication()).getDatabase();

		setContentView(R.layout.to_save_layout);

		final ListView list = (ListView) findViewById(R.id.to_update_list);
		// The adapter gets the pending links as read once at creation, along with the database
		// itself.
		list.setAdapter(new ToSaveAdapter(this, mDatabase.getToSaveLinks(), mDatabase));
		// When the adapter reports a change and holds no more links, the screen closes.
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				// The check runs only when the adapter reports a change, so a list that starts
				// empty does not close the screen. Callers check the count before opening it.
				if (list.getAdapter().getCount() == 0) {
					finish();
				}
			}
		});

		Button buttonLater = (Button) findViewById(R.id.button_later);
		Button uploadButton = (Button) findViewById(R.id.button_upload);

		buttonLater.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentUpload = new Intent(ToSaveActivity.this.getApplicationContext(), UploadService.class);
				intentUpload.setAction(Droidicious.START_UPLOAD_ACTION);
				// The screen closes right after starting the service; the upload is left to
				// UploadService.
				startService(intentUpload);
				finish();
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		boolean roboto = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("roboto_font", true);
		if (roboto)
			FontUtils.setRobotoFont(this, getWindow().getDecorView());
	}

	@Override
	protected void onResume() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is cancelled by its tag and id pair, and both must match the values
		// UploadService uses to post it.
		notificationManager.cancel(UploadService.NOTIFICATION_TAG, UploadService.RESULT_NOTIFICATION);
		super.onResume();
	}
}
