/*
 * Fetches the web page at the address typed into a URL field and writes its trimmed title text
 * into a description field, swapping a reload icon for a progress bar while it works. The page is
 * parsed with a lenient HTML parser whose callbacks move through a small state machine to collect
 * the text of the first title element and record any character set declared in meta tags. The
 * charset and title fields are shared between those callbacks and doInBackground. If a charset was
 * found, the page is fetched and parsed a second time, decoded with that charset, so the title's
 * characters come out right.
 */
package com.galroria.droidicious.tasks;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Retrieves the title tag of some HTML page
 * 
 */
public class GetTitleTask extends AsyncTask<Void, Void, String> {
    
    /**
     * Captured from the URL field when the task is built, so later edits to the field do not
     * change which page is fetched.
     */
    private String mOriginalURL;
    private EditText mDescriptionText;
    
    /**
     * Written by the parser's meta-tag handling during the first pass and read afterwards to
     * decide whether a second pass is needed; stays null if the page declares no charset.
     */
    private String charset = null;
    /**
     * Filled by the parser's characters callback while it is inside the title element; one
     * callback may deliver only part of the title, so pieces are appended.
     */
    private StringBuffer title = new StringBuffer();
    
    /**
     * Parser progress through the document: only text seen in INSIDE_TITLE is kept, and once
     * AFTER_TITLE is reached, any later title elements are ignored.
     */
    enum STATE { BEFORE_TITLE, INSIDE_TITLE, AFTER_TITLE };
    private ImageView mReloadImage;
    private ProgressBar mReloadProgress;
    
    public GetTitleTask(EditText url, EditText descriptionText, ImageView reloadImage, ProgressBar reloadProgress) {
        this.mReloadImage = reloadImage;
        this.mReloadProgress = reloadProgress;
        this.mOriginalURL = url.getText().toString();
        this.mDescriptionText = descriptionText;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before the background work starts.
        mReloadImage.setVisibility(View.GONE);
        mReloadProgress.setVisibility(View.VISIBLE);
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            // The first pass lets the parser work out the encoding itself, since the declared
            // charset is not known until the page has been read.
            URLConnection urlConnection = new URL(mOriginalURL).openConnection();
            InputStream is = urlConnection.getInputStream();
              
            // parse the page, collecting the title and any declared character set
            Parser parser = createParser();
            InputSource source = new InputSource(is);
            parser.parse(source);
            is.close();
            
            try {
                // re-parse with the correct character set
                Log.d("Droidicious", "CHARSET: " + charset);
                // A failure while opening the stream or building the reader leaves the first
                // pass's title in place; a failure after the title is reset returns only what the
                // second pass collected.
                if (charset != null) {
                    is = new URL(mOriginalURL).openConnection().getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset));
                      
                    parser = createParser();
                    // Cleared so the second pass does not append its title to the one collected in
                    // the first pass.
                    title = new StringBuffer();
                    
                    // parse the page again, collecting the title
                    source = new InputSource(reader);
                    parser.parse(source);
                    reader.close();
                }
            } catch (Exception e) {
                Log.e("Droidicious", "", e);
            }
        } catch (MalformedURLException e) {
            Log.e("Droidicious", "", e);
            // Any failure in the first pass yields an empty string, which onPostExecute then
            // writes into the description field.
            return "";
        } catch (IOException e) {
            Log.e("Droidicious", "", e);
            return "";
        } catch (SAXException e) {
            Log.e("Droidicious", "", e);
            return "";
        }
        // Trimmed because title text often carries surrounding whitespace and line breaks from the
        // page source.
        return title.toString().trim();
    }
    
    /**
     * Create a HTML parser for reading a page's title
     * 
     * @return the HTML parser
     */
    private Parser createParser() {
        // Each call returns a new parser with its own state starting at BEFORE_TITLE, so the
        // second pass starts fresh, while charset and title are still shared with the task.
        return new Parser() {
            
            private STATE mState = STATE.BEFORE_TITLE;

            @Override
            public void startElement(String uri, String localName, String qName,
                    Attributes attributes) throws SAXException {
                if (mState == STATE.BEFORE_TITLE && localName.equals("title")) mState = STATE.INSIDE_TITLE;
                // A later meta tag overwrites a charset found earlier. Any exception raised while
                // reading the attributes, such as from a missing content attribute, is logged, and
                // parsing continues.
                if (localName.equals("meta")) {
                    try {
                        if (attributes.getValue("charset") != null) {
                            charset = attributes.getValue("charset");
                        }
                        
                        if (attributes.getValue("http-equiv") != null && attributes.getValue("http-equiv").toLowerCase().equals("content-type")) {
                            String content = attributes.getValue("content");
                            // Takes everything after the last '='. For example, content
                            // "text/html; charset=UTF-8" gives "UTF-8".
                            if (content.lastIndexOf('=') != -1 && content.substring(content.lastIndexOf('=') + 1) != null) {
                                charset = content.substring(content.lastIndexOf('=') + 1);
                            }
                        }                     
                    } catch (Exception e) {
                        Log.e("Droidicious", "", e);
                    }
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName)
                    throws SAXException {
                if (mState == STATE.INSIDE_TITLE && localName.equals("title")) mState = STATE.AFTER_TITLE;
            }

            @Override
            public void characters(char[] ch, int start, int length)
                    throws SAXException {
                if (mState == STATE.INSIDE_TITLE) {
                    title.append(new String(ch, start, length));
                }
            }
          
        };
    }
    
    @Override
    protected void onPostExecute(String result) {
        // Runs on the UI thread after doInBackground and restores the reload icon whether or not a
        // title was found.
        mReloadImage.setVisibility(View.VISIBLE);
        mReloadProgress.setVisibility(View.GONE);
        mDescriptionText.setText(result);
        super.onPostExecute(result);
    }
    
}
