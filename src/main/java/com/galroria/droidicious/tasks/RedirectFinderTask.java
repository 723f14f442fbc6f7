/*
 * Resolves the address typed into a URL field to the address it finally lands on after any
 * redirects. If the remove-UTM option is set, UTM parameters are stripped from the result, which
 * is then written back into the field. The write happens only if the user has not changed the
 * field since the task was created.
 */
package com.galroria.droidicious.tasks;

import android.os.AsyncTask;
import android.widget.EditText;

import com.galroria.droidicious.AddLinkActivity;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Follows a URL and finds any redirects
 * 
 */
public class RedirectFinderTask extends AsyncTask<String, Void, String> {
    
    private String mOriginalURL;
    private EditText mUrlText;
    private boolean mRemoveUTM;
    
    public RedirectFinderTask(EditText urlText, boolean removeUTM) {
        mOriginalURL = urlText.getText().toString();
        mUrlText = urlText;
        mRemoveUTM = removeUTM;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            URLConnection urlConnection = new URL(mOriginalURL).openConnection();
            // For HTTP connections, redirects are followed when the input stream is opened, so
            // getURL then reports the final address; the body is not read.
            urlConnection.getInputStream().close();
            return urlConnection.getURL().toString();
            
        } catch (MalformedURLException e) {
            // On any failure the original text comes back unchanged, so the field keeps what the
            // user typed.
            return mOriginalURL;
        } catch (IOException e) {
            return mOriginalURL;
        }
    }
    
    @Override
    protected void onPostExecute(String result) {
        if (mRemoveUTM) {
            // Applied to the fallback value too, so UTM stripping happens even when the address
            // could not be resolved.
            result = AddLinkActivity.removeUTM(result);
        }
        
        // possible the user has already updated the text, so check that its still
        // the same URL they entered, then replace it
        if (mUrlText.getText().toString().equals(mOriginalURL)) {
            mUrlText.setText(result);
        }
        super.onPostExecute(result);
    }
    
}
