/*
 * Shows a form for adding or editing a bookmark, filled from a sending intent, from stored links
 * or from the queue of links waiting for upload. Saving puts the form's values in that queue and
 * starts the upload service. When the automatic preference is on and a shared URL isn't stored
 * yet, onCreate queues it with the preference tags and finishes without showing the form. Editing
 * the URL starts a suggested-tags lookup after a one-second pause and fills empty fields from a
 * matching link. mInitial is a snapshot of the finished form, which back and home compare against
 * before discarding. mSavedLinkUrl and mSavedLinkHash decide whether delete is offered and what
 * the delete service receives.
 */
package com.galroria.droidicious;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.galroria.droidicious.database.DatabaseSource;
import com.galroria.droidicious.fonts.FontUtils;
import com.galroria.droidicious.layouts.FlowLayout;
import com.galroria.droidicious.model.Link;
import com.galroria.droidicious.services.DeleteLinkService;
import com.galroria.droidicious.services.UploadService;
import com.galroria.droidicious.tasks.GetTitleTask;
import com.galroria.droidicious.tasks.RedirectFinderTask;
import com.galroria.droidicious.tasks.SuggestedTagsTask;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AddLinkActivity extends SherlockActivity {
	
	private EditText mUrl, mDescription, mExtended;
	private MultiAutoCompleteTextView mTags;
	private CheckBox mPrivateState;
	private ProgressBar mLoading;
	private TextView mResultText;
	
	/**
	 * The last suggested-tags task started, kept so that a later URL edit can cancel it.
	 */
	private SuggestedTagsTask mSuggestedTask;
	/**
	 * Five density-independent pixels in screen pixels, passed to the suggested-tags task; at a
	 * density factor of 2 this is 10, and the cast drops any fraction.
	 */
	private int mFivePx;
	private ImageView mReloadTitleImage;
	private ProgressBar mReloadTitleProgress;
	/**
	 * Created with the activity on the main thread and used only to delay and drop the tag lookup
	 * runnable.
	 */
	private Handler mHandler = new Handler();
	/**
	 * When set, fixURL strips utm_ query parameters, and the redirect task receives the same flag.
	 */
	private boolean mRemoveUTM;
	private DatabaseSource mDatabase;
	
	/**
	 * Href and hash of the link matching the form; left null, the delete action is removed from
	 * the menu.
	 */
	private String mSavedLinkHash, mSavedLinkUrl;
	
	/**
	 * Queued entry that the URL watcher found for the typed URL; saveLink removes it before
	 * queuing the form.
	 */
	private Link mToSaveLink;
	
	/**
	 * Null until onCreate has built the form, and infoChanged reports no change while it is null.
	 */
	private Link mInitial;
	
	private boolean mLowercase;
	
	/**
	 * Either ',' or ' '; it picks the tokenizer, joins the extra tags and splits tags in saveLink,
	 * so all three agree.
	 */
	private char mTagSeparator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mDatabase = ((Droidicious)getApplication()).getDatabase();

        // The preference defaults to true, so commas separate tags unless it is turned off.
        mTagSeparator = (prefs.getBoolean("comma_tag_separator", true)) ? ',' : ' ';
        
        mLowercase = prefs.getBoolean("convert_to_lowercase", false);
        
        mRemoveUTM = prefs.getBoolean("remove_utm", false);
        
        // Only ACTION_SEND intents that carry extras can skip the form; every other launch shows
        // it.
        if(prefs.getBoolean("automatic_links", false) && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_SEND) && getIntent().getExtras() != null) {
        	
        	// Bookmark links automatically. 
        	
        	Bundle extras = getIntent().getExtras();
        	String url = fixURL(extras.getString(Intent.EXTRA_TEXT));

    	    String description = extras.getString(Intent.EXTRA_SUBJECT);
    	    	        	    
    	    String tags = prefs.getString("automatic_tags", "");
    	    
    	    boolean privateState = prefs.getBoolean("automatic_private", false);

    	    // Only stored links are checked; a URL already stored falls through to the form so it
    	    // can be edited instead.
    	    Link savedLink = mDatabase.getLink(url);
    	    
    	    if(savedLink == null) {
    	    
	    	    // Extended text is empty and the automatic flag is true, which saveLink records as
	    	    // "yes".
	    	    saveLink(url, description, "", tags, privateState, true);
	    	    
	    	    // mInitial is still null at this point, so infoChanged returns false and
	    	    // closeActivity finishes without asking. The form is not built, so its URL watcher
	    	    // can't take the link just queued out of the queue again.
	    	    closeActivity();
	    	    return;
    	    }
        }        
        
        setContentView(R.layout.add_link_layout);

        mFivePx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                
        mTags = (MultiAutoCompleteTextView) findViewById(R.id.add_link_tags);
        mUrl = (EditText) findViewById(R.id.add_link_url);
        mDescription = (EditText) findViewById(R.id.add_link_description);
        mExtended = (EditText) findViewById(R.id.add_link_extended);
        mPrivateState = (CheckBox) findViewById(R.id.private_state);
        mLoading = (ProgressBar) findViewById(R.id.loading);
        mResultText = (TextView) findViewById(R.id.suggested_tags_result);
        mReloadTitleImage = (ImageView) findViewById(R.id.image_reload_title);
        mReloadTitleProgress = (ProgressBar) findViewById(R.id.progress_reload_title);
        
        final FlowLayout suggested = (FlowLayout) findViewById(R.id.suggested_tags);

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Suggestions come from every tag name in the database, sorted.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, mDatabase.getAllTagNamesSorted());
     
        mTags.setAdapter(adapter);
        
        // The tokenizer splits on the same separator saveLink uses, so completion works on one tag
        // at a time.
        if(this.mTagSeparator == ' ') {
        	mTags.setTokenizer(new SpaceTokenizer());
        }
        else {
        	mTags.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        }
        
        // The URL is read when the runnable runs, not when it is posted, and an empty field starts
        // no lookup.
        mSuggestedTaskRunnable = new Runnable() {
        	public void run() {
		        if(!mUrl.getText().toString().equals("")) {
        	    	mSuggestedTask = (SuggestedTagsTask) new SuggestedTagsTask(suggested, inflater, prefs, mUrl.getText().toString(), mTags, mLoading, mResultText, mDatabase, mFivePx, getApplicationContext(), AddLinkActivity.this.mTagSeparator).execute();
		        }
        	}
        };
        
        // Replacing the text fires this watcher again, but the second pass finds the text already
        // lowercase and stops, so it doesn't loop.
        if(mLowercase) {
	        mTags.addTextChangedListener(new TextWatcher() {
	        	public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	
	        	}
	        	
	        	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        	
	        	}
	        	
	        	public void afterTextChanged(Editable s) {
	        		if(!s.toString().equals(s.toString().toLowerCase())) {
	        			s.replace(0, s.toString().length(), s.toString().toLowerCase());
	        		}
	        	}
	        });
        }
        
        mUrl.addTextChangedListener(new TextWatcher() { 
        	public void onTextChanged(CharSequence s, int start, int before, int count) {

		    	// Cancelling, removing the pending runnable and posting it again makes the lookup
		    	// wait for one second without edits; ten quick keystrokes start one lookup, not
		    	// ten.
		    	if(mSuggestedTask != null) {
		    		mSuggestedTask.cancel(true);
		    	}

		    	mHandler.removeCallbacks(mSuggestedTaskRunnable);

		    	mHandler.postDelayed(mSuggestedTaskRunnable, 1000);
        	}
        	
        	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        		
        	}
        	
        	public void afterTextChanged(Editable s) {

        		// Runs on every edit with the exact text. Only empty fields are filled, so typed
        		// values are kept, but the private box is always overwritten.
        		Link savedLink = mDatabase.getLink(mUrl.getText().toString());
        		
        		if(savedLink != null) {
        			if(mDescription.getText().length() == 0) {        				
        				mDescription.setText(savedLink.getDescription());
        			}

        			if(mExtended.getText().length() == 0) {
        				mExtended.setText(savedLink.getExtended());
        			}
        			
        			if(mTags.getText().length() == 0) {
        				mTags.setText(savedLink.getTagList(AddLinkActivity.this.mTagSeparator));
        			}
        			
    		    	mPrivateState.setChecked(savedLink.isPrivate());
        			
	        	    mSavedLinkUrl = savedLink.getHref();
	    	    	mSavedLinkHash = savedLink.getHash();
        		}
        		else {
        			// The queue is checked only when no stored link matches.
        			Link toSaveLink = mDatabase.getToSaveLink(mUrl.getText().toString());
        			
        			if(toSaveLink != null) {
        				if(mDescription.getText().length() == 0) {        				
            				mDescription.setText(toSaveLink.getDescription());
            			}

            			if(mExtended.getText().length() == 0) {
            				mExtended.setText(toSaveLink.getExtended());
            			}
            			
            			if(mTags.getText().length() == 0) {
            				mTags.setText(toSaveLink.getTagList(AddLinkActivity.this.mTagSeparator));
            			}
            			
        		    	mPrivateState.setChecked(toSaveLink.isPrivate());
        			
        				// The queued entry stays in the queue while it is in the form. saveLink
        				// takes it out and queues the form in its place.
        				mToSaveLink = toSaveLink;
        			}
        		}
        	}
        });
        
        // Default privacy, which a matching link further down may override.
        mPrivateState.setChecked(prefs.getBoolean("automatic_private", false));
        
        if(getIntent() != null && getIntent().getExtras() != null) {
    	    Bundle bundle = getIntent().getExtras();

    	    // Setting the URL fires the watcher above, which schedules the tag lookup and may fill
    	    // empty fields. A subject set on the next line then replaces any description the
    	    // watcher filled; without one, the watcher's description stays.
    	    mUrl.setText(fixURL(bundle.getString(Intent.EXTRA_TEXT)));

    	    if(bundle.getString(Intent.EXTRA_SUBJECT) != null) {
    	    	mDescription.setText(bundle.getString(Intent.EXTRA_SUBJECT));
    	    }

    	    // Logs each extra's key and value.
    	    for(String key:bundle.keySet()){
    	        Log.d("Droidicious",key+": "+bundle.get(key));
    	    }

    	    // Looks up the raw EXTRA_TEXT, not the fixed URL. Unlike the watcher, it overwrites
    	    // every field, so a stored description replaces the subject set above.
    	    Link savedLink = mDatabase.getLink(bundle.getString(Intent.EXTRA_TEXT));
    	    
    	    if(savedLink != null) {
    	    	mDescription.setText(savedLink.getDescription());
    	    	mExtended.setText(savedLink.getExtended());
    	    	mTags.setText(savedLink.getTagList(AddLinkActivity.this.mTagSeparator));
    	    	mPrivateState.setChecked(savedLink.isPrivate());
    	    	mSavedLinkUrl = savedLink.getHref();
    	    	mSavedLinkHash = savedLink.getHash();
    	    }
    	    else {
    			Link toSaveLink = mDatabase.getToSaveLink(bundle.getString(Intent.EXTRA_TEXT));
    			
    			if(toSaveLink != null) {
    		    	mDescription.setText(toSaveLink.getDescription());
		    		mExtended.setText(toSaveLink.getExtended());
		    		mTags.setText(toSaveLink.getTagList(AddLinkActivity.this.mTagSeparator));
		    		mPrivateState.setChecked(toSaveLink.isPrivate());
					// For a queued match this also fills mSavedLinkUrl, which keeps the delete
					// action in the menu.
					mSavedLinkUrl = toSaveLink.getHref();
					mSavedLinkHash = toSaveLink.getHash();
    			}
    			else {
	    		    // Take care of redirects
	    		    
	    		    new RedirectFinderTask(mUrl, mRemoveUTM).execute();
	    		    
	    		    // The title is fetched only when neither the subject nor the watcher gave a
	    		    // description.
	    		    if(mDescription.getText().toString().equals("")) {
	    		    	new GetTitleTask(mUrl, mDescription, mReloadTitleImage, mReloadTitleProgress).execute();
	    		    }
    		    }
    	    }
    	    
    	    // Lets the caller add tags through this extra.
    	    String[] actualTags = bundle.getStringArray("com.galroria.droidicious.tags");
    	    
    	    // Extra tags are joined with the configured separator, as getTagList joins them. For
    	    // example, "a" plus {"b","c"} gives "a, b, c" with ',' and "a b c" with ' '.
    	    if(actualTags != null && actualTags.length > 0) {
    	    	String text = mTags.getText().toString();
    	    	
        	    for(String tag : actualTags) {
        	    	
        	    	// No separator goes before the first tag or after text ending in a space; "a "
        	    	// plus "b" gives "a b" even with ','.
        	    	if(!text.equals("") && !text.endsWith(" ")) {
        	    		text += (mTagSeparator == ' ') ? " " : mTagSeparator + " ";
        	    	}
        	    	
        	    	text = text + tag;
        	    }
        	    
        	    mTags.setText(text);
    	    }
        }
        
        
	    // Fetches the page title again on demand into the description field.
	    mReloadTitleImage.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
	    		new GetTitleTask(mUrl, mDescription, mReloadTitleImage, mReloadTitleProgress).execute();
    		}
    	});
	    
	    String automaticTags = prefs.getString("automatic_tags", "");
	    
	    // Preference tags are used only when nothing else has filled the tags.
	    if(mTags.getText().toString().equals("")) {
	    	mTags.setText(automaticTags);
	    }
	    
	    getSupportActionBar().setHomeButtonEnabled(true);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    
	    if(mUrl.getText().toString().equals("")) {
	    	mUrl.setText("http://");
	    }
	    
	    // Taken after the "http://" default, so an untouched form counts as unchanged.
	    mInitial = new Link(null, mDescription.getText().toString(), mUrl.getText().toString(), null, 
				mTags.getText().toString(), mExtended.getText().toString(), 0, 
				(mPrivateState.isChecked()) ? "no" : "yes", "");
	    
	    // Added after the snapshot, so the cursor starts a fresh tag; with ',' the tags "a,b"
	    // become "a,b," and then "a,b, ".
	    if(mTags.getText().length() != 0) {
	    	mTags.setText(mTags.getText().toString() + mTagSeparator);
	    }
	    
	    if(mTags.getText().length() != 0 && !mTags.getText().toString().endsWith(" ")) {
	    	mTags.setText(mTags.getText().toString() + " ");
	    }
	    
	    if(mUrl.getText().toString().equals("http://")) {
	    	mUrl.setSelection(mUrl.getText().length());
	    	
	    	mUrl.requestFocus();
	    }
	    else {
	    	mTags.requestFocus();
	    }
	}

	/**
	 * Assigned in onCreate before the URL watcher that posts it is added, since setting the URL
	 * from the intent fires that watcher.
	 */
	private Runnable mSuggestedTaskRunnable;
    
    private String fixURL(String url) {
    	
    	// Add "http://" if the url has no scheme
    	
    	if(url != null) {
	    	if(!url.contains("://")) {
	    		url = "http://" + url;
	    	}

	    	// Drop any text separated by spaces or line breaks in front of the scheme
	    	
	    	String before = url.substring(0, url.indexOf("://"));

	    	while(before.contains(" ")) {
	    		before = before.substring(before.indexOf(" ") + 1);
	    		url = url.substring(url.indexOf(" ") + 1);
	    	}

	    	while(before.contains("\n")) {
	    		before = before.substring(before.indexOf("\n") + 1);
	    		url = url.substring(url.indexOf("\n") + 1);
	    	}

	    	if(mRemoveUTM) {
	    		return removeUTM(url);
	    	}

	    	return url;
    	}
    	
    	// A null input gives the same bare scheme the form uses for an empty URL.
    	return "http://";
    }

    @SuppressLint("NewApi")
	public static String removeUTM(String url) {
    	try {
			// A URL without "utm" anywhere is returned as it is, without parsing.
			if(url.contains("utm")) {
				Uri uri = Uri.parse(url);
				
				Set<String> params = uri.getQueryParameterNames();
	
				Set<String> desired = new HashSet<String>();
	
				for(String name : params) {
					if(!name.startsWith("utm_")) {
						desired.add(name);
					}
				}
	
				Uri.Builder builder = uri.buildUpon();
				
				builder.clearQuery();
	
				for(String name : desired) {
					List<String> values = uri.getQueryParameters(name);
	
					for(String value : values) {
						builder.appendQueryParameter(name, value);
					}
				}
	
				url = builder.build().toString();
			}
    	}
    	catch(Exception ex) {
    		Log.e("Droidicious", "Error while removing UTM parameters", ex);
    	}
		
		return url;
    }
    
    /**
     * Does nothing but show a dialog when the URL is blank; otherwise it queues the link, starts
     * the upload service and finishes.
     */
    private void saveLink(String url, String description, String extended, String tags, boolean privateState, boolean automatic) {
		String toSaveTags = "";
		
		// Each tag gets a leading comma, so "a b" with ' ' becomes ",a,b", "a, b" with ',' becomes
		// ",a, b", and empty tags give ",". split takes a regex, in which ',' and ' ' match
		// themselves.
		for(String tag : tags.split(mTagSeparator + "")) {
			toSaveTags += "," + tag;
		}
		
		if(mLowercase) {
			toSaveTags = toSaveTags.toLowerCase();
		}
		
		if(url == null || url.trim().equals("")) {
			AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle("Empty URL")
			.setMessage("URL cannot be empty")
			.setPositiveButton("Ok", null)
			.show();
			
			if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("roboto_font", true)) {			
				FontUtils.setRobotoFont(this, dialog.getWindow().getDecorView());
			}
			return;
		}
		
		// A blank description falls back to the URL as passed in, before fixURL.
		String toSaveDescription = (description != null && !description.trim().equals("")) ? description : url;
		
		// Adds a missing scheme to a typed URL and strips utm_ parameters when that option is on.
		String toSaveUrl = fixURL(url);
		
		// Removing the queued entry first makes an edit of a queued link replace it rather than
		// sit beside it.
		if(mToSaveLink != null) {
			mDatabase.removeToSaveLink(mToSaveLink);
		}
		
		// The private box maps to "no" and unchecked to "yes", the same mapping mInitial and
		// infoChanged use.
		mDatabase.addToSaveLink(toSaveUrl, toSaveDescription, extended, toSaveTags, (privateState) ? "no" : "yes", (automatic) ? "yes" : "no");
		
		Intent intentUpload = new Intent(getApplicationContext(), UploadService.class);			
		intentUpload.setAction("START_UPLOAD_ACTION");
		startService(intentUpload);
		
		finish();
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
       
        inflater.inflate(R.menu.ok_cancel_action_bar, menu);
       
        // Delete is offered only for a form matched to a known link.
        if(mSavedLinkUrl == null) {
        	menu.removeItem(R.id.action_delete);
        }
        
        return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	
    	// Home asks before discarding, like back; cancel finishes without asking. Each check is
    	// separate, and every item still reaches the superclass.
    	if(item.getItemId() == android.R.id.home) {
    		closeActivity();
    	}
    	
        if(item.getItemId() == R.id.action_ok) {
        	saveLink(mUrl.getText().toString(), mDescription.getText().toString(), mExtended.getText().toString(), mTags.getText().toString(), mPrivateState.isChecked(), false);
        }

        if(item.getItemId() == R.id.action_cancel) {
            finish();
        }
        
        if(item.getItemId() == R.id.action_delete) {
        	deleteLink();
        }
        
        if(item.getItemId() == R.id.action_share) {
        	shareLink();
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    private void shareLink() {
    	// A blank URL shows a dialog; otherwise the URL and description go to a chooser as text
    	// and subject.
    	if(mUrl.getText().toString().trim().equals("")) {
			AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle("Empty URL")
			.setMessage("URL cannot be empty")
			.setPositiveButton("Ok", null)
			.show();
			
			if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("roboto_font", true)) {			
				FontUtils.setRobotoFont(this, dialog.getWindow().getDecorView());
			}
		}
    	else {
    		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
    		sharingIntent.setType("text/plain");
    		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, mUrl.getText().toString());
    		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mDescription.getText().toString());
    		
    		startActivity(Intent.createChooser(sharingIntent, "Share using"));
    	}
    }
    
    /**
     * The delete service receives the href and hash only after the user confirms; cancel leaves
     * the activity open.
     */
    private void deleteLink() {
    	AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle("Delete Link")
		.setMessage("Are you sure you want to delete this link?")
		.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
    			Intent intentDelete = new Intent(getApplicationContext(), DeleteLinkService.class);
    			intentDelete.putExtra("com.galroria.droidicious.url", mSavedLinkUrl);
    			intentDelete.putExtra("com.galroria.droidicious.hash", mSavedLinkHash);
    			intentDelete.setAction("START_DELETE_LINK_ACTION");
    			
    			startService(intentDelete);
    			
    			finish();
			}
		})
		.setNegativeButton("Cancel", null)
		.show();
    	if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("roboto_font", true)) {			
			FontUtils.setRobotoFont(this, dialog.getWindow().getDecorView());
		}
    }
    
    private void closeActivity() {
    	// Asks only when the form differs from the snapshot; otherwise it finishes at once.
    	if(infoChanged()) {
    		AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle("Information Changed")
			.setMessage("Discard changes?")
			.setPositiveButton("Discard", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.setNegativeButton("Cancel", null)
			.show();
    		
    		if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("roboto_font", true)) {			
    			FontUtils.setRobotoFont(this, dialog.getWindow().getDecorView());
    		}
    	}
    	else {
    		finish();
    	}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed so it goes through the discard check instead of closing at once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        	closeActivity();
        	
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    private boolean infoChanged() {
    	Link actual = null;
    	
    	if(mInitial == null) {
    		return false;
    	}
    	else {
    		// Built with the same constructor arguments as mInitial, so the five compared fields
    		// are alike unless the user changed them. Tags are compared through getTagList.
    		actual = new Link(null, mDescription.getText().toString(), mUrl.getText().toString(), null, 
    				mTags.getText().toString(), mExtended.getText().toString(), 0, 
    				(mPrivateState.isChecked()) ? "no" : "yes", "");
    		
    		if(actual.getDescription().equals(mInitial.getDescription()) 
    				&& actual.getTagList(mTagSeparator).equals(mInitial.getTagList(mTagSeparator)) 
    				&& actual.getExtended().equals(mInitial.getExtended()) 
    				&& actual.getHref().equals(mInitial.getHref())
    				&& actual.isPrivate() == mInitial.isPrivate()) {
    			return false;
    		}
    	}
    	
    	return true;
    }
    
    @Override
	protected void onPostCreate(Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);
    	
    	// The font preference defaults to true and is applied to the whole window once its content
    	// is set.
    	if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("roboto_font", true)) {			
	        FontUtils.setRobotoFont(this, getWindow().getDecorView());
    	}
    }
}
