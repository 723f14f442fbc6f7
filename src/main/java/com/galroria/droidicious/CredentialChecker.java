/*
 * Asks for Delicious credentials in a dialog when the stored username or password is blank or an
 * authentication error flag is set, and saves the answers in the default shared preferences.
 * verifyCredentials opens the dialog only if isAuthenticated is false and this instance's dialog
 * isn't already showing. Confirming saves both values, clears the error flag and, if the box is
 * ticked, starts a sync.
 */
package com.galroria.droidicious;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galroria.droidicious.fonts.FontUtils;
import com.galroria.droidicious.services.SynchronizeService;

public class CredentialChecker {
	
	private Context mContext;
	
	/**
	 * Kept so repeated calls don't stack a second dialog on one already showing.
	 */
	private AlertDialog mCredentialsDialog;
	
	public CredentialChecker(Context context) {
		this.mContext = context;
	}
	
	public void verifyCredentials() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		final String username = prefs.getString("delicious_username", "");
		final String password = prefs.getString("delicious_password", "");

		if((mCredentialsDialog == null || !mCredentialsDialog.isShowing()) && !this.isAuthenticated()) {

	    	LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	    	View layout = inflater.inflate(R.layout.delicious_credentials, null);
	    	
	    	final TextView editUsername = (TextView) layout.findViewById(R.id.edit_username);
	    	final TextView editPassword = (TextView) layout.findViewById(R.id.edit_password);
	    	final CheckBox synchronizeLinks = (CheckBox) layout.findViewById(R.id.checkbox_synchronize);
	    	
	    	// Current values are shown so they can be corrected rather than retyped.
	    	editUsername.setText(username);
	    	editPassword.setText(password);
	    	
	    	mCredentialsDialog = new AlertDialog.Builder(mContext)
	    	.setTitle("Delicious Credentials")
	    	.setView(layout)
	    	.setPositiveButton("Ok", new DialogInterface.OnClickListener() {							
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences.Editor editor = prefs.edit();

					// Clearing the flag lets isAuthenticated pass again once both saved values are
					// non-blank.
					editor.putBoolean("delicious_authentication_error", false);
					editor.putString("delicious_username", editUsername.getText().toString());
					editor.putString("delicious_password", editPassword.getText().toString());
					
					editor.commit();
					
					// START_UPDATE_ACTION is sent to the sync service only when the checkbox is
					// ticked.
					if(synchronizeLinks.isChecked()) {
					    Intent intentSync = new Intent(mContext, SynchronizeService.class);
					    intentSync.setAction("START_UPDATE_ACTION");
					    
					    mContext.startService(intentSync);
					}
				}
			})
			.setNegativeButton("Cancel", null)
			.show();
	    	
	    	if(PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("roboto_font", true)) {			
	    		FontUtils.setRobotoFont(mContext, mCredentialsDialog.getWindow().getDecorView());
			}
		}
	}
	
	public boolean isAuthenticated() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		final String username = prefs.getString("delicious_username", "");
		final String password = prefs.getString("delicious_password", "");
		
		// False when the error flag is set or either value is blank after trimming; a username of
		// "  " fails.
		return !(prefs.getBoolean("delicious_authentication_error", false) || username.trim().equals("") || password.trim().equals(""));		
	}
}
