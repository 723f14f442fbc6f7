/*
 * Asks the Delicious service for tags suggested for a URL and shows each one as a clickable chip
 * in a flow layout. Tags already typed into the tags field are filtered out first. Tags not yet in
 * the local database get a bubble background. Clicking a chip removes it and appends its tag to
 * the field with the configured separator and a trailing space. A status text reports failure or
 * an empty result, and a progress bar is shown while the request runs.
 */
package com.galroria.droidicious.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galroria.droidicious.R;
import com.galroria.droidicious.api.Delicious;
import com.galroria.droidicious.database.DatabaseSource;
import com.galroria.droidicious.fonts.FontUtils;
import com.galroria.droidicious.layouts.FlowLayout;

import java.util.List;

/**
 * Retrieves suggested tags from Delicious
 * 
 */
public class SuggestedTagsTask extends AsyncTask<Void, Void, List<String>> {
    
    private final FlowLayout mSuggested;
    private final LayoutInflater mInflater;
    private final String mUrl;
    private final MultiAutoCompleteTextView mTagsText;
    private final ProgressBar mLoading;
    private final TextView mResultText;
    private DatabaseSource mDatabase;
    /**
     * Padding in pixels applied to chips for tags that are new to the local database.
     */
    private int mFivePx;
    private Context mContext;
    /**
     * Separator between tags in the tags field, used both to split existing tags and to join newly
     * added ones.
     */
    private char mSeparator;
    private final Delicious mDelicious;
    
    public SuggestedTagsTask(FlowLayout suggested, LayoutInflater inflater, SharedPreferences preferences, String url, MultiAutoCompleteTextView tagsText, ProgressBar loading, TextView resultText, DatabaseSource database, int fivePx, Context context, char separator) {
        mSuggested = suggested;
        mInflater = inflater;
        mUrl = url;
        mTagsText = tagsText;
        mLoading = loading;
        mResultText = resultText;
        mDatabase = database;
        mFivePx = fivePx;
        mContext = context;
        mSeparator = separator;
        // Credentials are read from preferences when the task is created; empty strings are used
        // if none are stored.
        mDelicious = new Delicious(preferences.getString("delicious_username", ""), preferences.getString("delicious_password", ""), context);
    }
    
    @Override
    protected void onPreExecute() {
        mLoading.setVisibility(View.VISIBLE);
        // Clears chips left over from an earlier run before new suggestions arrive.
        mSuggested.removeAllViews();
        super.onPreExecute();
    }

    @Override
    protected List<String> doInBackground(Void... params) {
        // Stays null if the request throws; onPostExecute treats null as failure.
        List<String> suggestedTags = null;
        try {
            suggestedTags = mDelicious.getSuggestedTags(mUrl);
        } catch (Exception e) {
            Log.e("Droidicious", "", e);
        }
        return suggestedTags;
    }
    
    @Override
    protected void onPostExecute(List<String> tags) {
        if (tags != null) {
            mResultText.setVisibility(View.GONE);
            String existing = mTagsText.getText().toString();
            // The separator is turned into a split pattern; with ',' the text "java, android"
            // gives "java" and " android", which are trimmed before removal.
            String[] existingTags = existing.split("" + mSeparator);
            for (String tag : existingTags) {
                // Removes the first matching entry from the list of suggestions, so a tag already
                // in the field is not offered again.
                tags.remove(tag.trim());
            }
            
            // The check comes after filtering, so this message also appears when every suggestion
            // was already typed.
            if (tags.size() == 0) {
                mResultText.setVisibility(View.VISIBLE);
                mResultText.setText("No suggested tags");
            }
            
            for (String tag : tags) {
                final TextView suggestedTag = (TextView)mInflater.inflate(R.layout.single_tag_layout, mSuggested, false);
                // Only tags the local database does not know get the bubble background and
                // padding, marking them as new.
                if (!mDatabase.tagExists(tag)) {
                    suggestedTag.setBackgroundResource(R.drawable.bubble);
                    suggestedTag.setPadding(mFivePx, mFivePx, mFivePx, mFivePx);
                }
                suggestedTag.setText(tag);
                mSuggested.addView(suggestedTag);
                suggestedTag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSuggested.removeView(suggestedTag);
                        // Normalises the field before appending. With ',' the text "java" becomes
                        // "java, " and then "java, android, ". With ' ' the text "java" becomes
                        // "java " and then "java android ", because the separator itself already
                        // ends in a space.
                        mTagsText.setText(mTagsText.getText().toString().trim());
                        if (mTagsText.length() != 0 && !mTagsText.getText().toString().endsWith("" + mSeparator)) {
                            mTagsText.setText(mTagsText.getText().toString() + mSeparator);
                        }
                        if (mTagsText.length() != 0 && !mTagsText.getText().toString().endsWith(" ")) {
                            mTagsText.setText(mTagsText.getText().toString() + " ");
                        }
                        mTagsText.setText(mTagsText.getText().toString() + suggestedTag.getText().toString() + mSeparator);
                        if (mTagsText.length() != 0 && !mTagsText.getText().toString().endsWith(" ")) {
                            mTagsText.setText(mTagsText.getText().toString() + " ");
                        }
                        // Moves the cursor to the end so the user can keep typing after the
                        // inserted tag.
                        mTagsText.setSelection(mTagsText.getText().length());
                    }
                });
            }
            
            // apply the appropriate font if desired
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            // The font is applied unless the user turned the preference off; it defaults to on.
            if (prefs.getBoolean("roboto_font", true)) {
                FontUtils.setRobotoFont(mContext, mSuggested);
            }
        } else {
            mResultText.setVisibility(View.VISIBLE);
            mResultText.setText("Failed to load suggested tags");
        }
        
        // Hidden on both the success and failure paths.
        mLoading.setVisibility(View.GONE);
        super.onPostExecute(tags);
    }
    
}
