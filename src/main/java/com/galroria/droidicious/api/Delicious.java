package com.galroria.droidicious.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galroria.droidicious.exceptions.AuthenticationError;
import com.galroria.droidicious.exceptions.ConnectionThrottled;
import com.galroria.droidicious.exceptions.DeliciousParseException;
import com.galroria.droidicious.exceptions.NetworkErrorException;
import com.galroria.droidicious.model.Link;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.text.ParseException;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Delicious API. Allows executing api calls, parsing responses and
 * checking for errors. No caching is done in this class, all results come
 * from calling the api.
 */
public class Delicious {
	/**
	 * These are non-final so a subclass can point at another host from its constructor. Nothing in
	 * this constructor reads them.
	 */
	protected String API_HOST = "api.del.icio.us";
	protected String API_BASE = "https://api.del.icio.us/v1/";
	protected String API_NAME = "Droidicious/1.0 (Android)";

	private String mUsername;
	private String mPassword;
	private Context mContext;

	public Delicious(String username, String password, Context context) {
		mUsername = username;
		mPassword = password;
		mContext = context;
	}

	/**
	 * Fetch content from a url.
	 * 
	 * @param URL
	 * @return String with content from the url
	 * @throws NetworkErrorException
	 * @throws AuthenticationError
	 * @throws ConnectionThrottled
	 * @throws SocketTimeoutException
	 */
	private String getContent(String URL) throws NetworkErrorException,
			AuthenticationError, ConnectionThrottled, SocketTimeoutException {
		// The flag is cleared before each request and set again only on a 401, so it always
		// reflects the most recent call.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		editor.putBoolean("delicious_authentication_error", false);
		editor.commit();
		HttpParams httpParams = new BasicHttpParams();
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, API_NAME);
		// Read timeout is 10 s and connect timeout is 5 s.
		httpParams.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
		httpParams.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
		// A new client is built for every call; the finally block shuts its connection manager
		// down so no connection outlives the call.
		DefaultHttpClient baseClient = new DefaultHttpClient(httpParams);
		X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
		SchemeRegistry registry = new SchemeRegistry();
		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		socketFactory.setHostnameVerifier(hostnameVerifier);
		// Only https is registered, so a plain http URL cannot be executed by this client.
		registry.register(new Scheme("https", socketFactory, 443));
		SingleClientConnManager mgr = new SingleClientConnManager(
				baseClient.getParams(), registry);
		DefaultHttpClient client = new DefaultHttpClient(mgr,
				baseClient.getParams());
		// Set verifier
		HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
		HttpResponse response;
		try {
			// Credentials apply only to API_HOST on port 443. API_HOST must match the host in
			// API_BASE, or they are never sent.
			client.getCredentialsProvider().setCredentials(
					new AuthScope(API_HOST, 443),
					new UsernamePasswordCredentials(mUsername, mPassword));
			// A POST is sent, but all parameters travel in the query string, not the body.
			HttpPost httpPost = new HttpPost(URL);
			httpPost.addHeader("Content-Type",
					"application/x-www-form-urlencoded; charset=utf-8");
			response = client.execute(httpPost);
			// On 401 the flag is committed and a broadcast is sent before throwing, so listeners
			// learn of it even if the caller swallows the exception.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
				editor.putBoolean("delicious_authentication_error", true);
				editor.commit();
				mContext.sendBroadcast(new Intent("AUTHENTICATION_ERROR"));
				throw new AuthenticationError();
			}
			else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR
					|| response.getStatusLine().getStatusCode() == 999) {
				throw new ConnectionThrottled();
			}
			HttpEntity entity = response.getEntity();
			return EntityUtils.toString(entity);
		}
		catch (SocketTimeoutException e) {
			throw e;
		}
		catch (ClientProtocolException e) {
			Log.e("Droidicious", "ClientProtocolException", e);
			throw new NetworkErrorException(e);
		}
		catch (IOException e) {
			Log.e("Droidicious", "IOException", e);
			throw new NetworkErrorException(e);
		}
		finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Get links by hashes.
	 * 
	 * @param hash
	 * @return List<Link> of links with the given hashes
	 * @throws NetworkErrorException
	 * @throws DeliciousParseException
	 * @throws AuthenticationError
	 * @throws ConnectionThrottled
	 * @throws SocketTimeoutException
	 */
	public List<Link> getLinks(String hash) throws NetworkErrorException,
			DeliciousParseException, AuthenticationError,
			ConnectionThrottled, SocketTimeoutException {
		String content = getContent(API_BASE + "posts/get?meta=yes&hashes=" + hash);
		return XMLParser.parseLinks(content);
	}

	/**
	 * Get up to 1000 links starting at start.
	 * 
	 * @param start
	 * @return List<Link> with links starting at start
	 * @throws NetworkErrorException
	 * @throws DeliciousParseException
	 * @throws AuthenticationError
	 * @throws ConnectionThrottled
	 * @throws SocketTimeoutException
	 */
	public List<Link> getLinks(int start) throws NetworkErrorException,
			DeliciousParseException, AuthenticationError,
			ConnectionThrottled, SocketTimeoutException {
		// One page of at most 1000 links; the caller advances start, e.g. 0, 1000, 2000, until a
		// page comes back short.
		String content = getContent(API_BASE + "posts/all?tag_separator=comma&meta=yes&results=1000&start=" + start);
		return XMLParser.parseLinks(content);
	}

	/**
	 * Get metas from links in the form of posts.
	 * 
	 * @return List<Link> with the post metas.
	 * @throws NetworkErrorException
	 * @throws DeliciousParseException
	 * @throws AuthenticationError
	 * @throws ConnectionThrottled
	 * @throws SocketTimeoutException
	 */
	public List<Link> getMetas() throws NetworkErrorException,
			DeliciousParseException, AuthenticationError, ConnectionThrottled,
			SocketTimeoutException {
		String content = getContent(API_BASE + "posts/all?hashes");
		return XMLParser.parseMetas(content);
	}

	/**
	 * Get the last update timestamp.
	 * 
	 * @return the timestamp
	 * @throws NetworkErrorException
	 * @throws DeliciousParseException
	 * @throws AuthenticationError
	 * @throws ConnectionThrottled
	 * @throws ParseException
	 * @throws SocketTimeoutException
	 */
	public long getLastUpdate() throws NetworkErrorException,
			DeliciousParseException, AuthenticationError,
			ConnectionThrottled, ParseException, SocketTimeoutException {
		String content = getContent(API_BASE + "posts/update");
		return XMLParser.parseLastUpdate(content);
	}

	/**
	 * Upload a link.
	 * 
	 * @param link
	 * @return true on success
	 * @throws AuthenticationError
	 * @throws NetworkErrorException
	 * @throws DeliciousParseException
	 * @throws ConnectionThrottled
	 * @throws SocketTimeoutException
	 */
	public boolean uploadLink(Link link) throws AuthenticationError,
			NetworkErrorException, DeliciousParseException,
			ConnectionThrottled, SocketTimeoutException {
		String URL = API_BASE + "posts/add?";
		// Tags are always joined with a comma here, whatever separator the user chose for display.
		URL += "url=" + URLEncoder.encode(link.getHref());
		URL += "&description="
				+ URLEncoder.encode(fixTitle(link.getDescription(), link.getHref()));
		URL += "&extended=" + URLEncoder.encode(link.getExtended());
		URL += "&tags=" + URLEncoder.encode(link.getTagList(','));
		// Private links are sent as shared=no. replace=yes overwrites an existing entry for the
		// same URL.
		URL += "&shared=" + (link.isPrivate() ? "no" : "yes");
		URL += "&replace=yes";
		String content = getContent(URL);
		Log.d("Droidicious", "http://delicious.com response: " + content);
		// Only the result code "done" counts as success; any other code returns false rather than
		// throwing.
		if (!getResultCode(content).equals("done")) {
			Log.e("Droidicious", "Upload failed: " + getResultCode(content));
			return false;
		}
		return true;
	}

	/**
	 * Get result code from result tag.
	 * 
	 * @param content
	 * @return result code
	 * @throws DeliciousParseException
	 */
	private String getResultCode(String content) throws DeliciousParseException {
		return XMLParser.getAttribute(content, "result", "code");
	}

	/**
	 * Get info of a link.
	 * 
	 * @param url
	 * @return Link
	 * @throws DeliciousParseException
	 * @throws NetworkErrorException
	 * @throws AuthenticationError
	 * @throws ConnectionThrottled
	 * @throws SocketTimeoutException
	 */
	public Link getLinkInfo(String url) throws DeliciousParseException,
			NetworkErrorException, AuthenticationError,
			ConnectionThrottled, SocketTimeoutException {
		String content = getContent(API_BASE + "posts/get?tag_separator=comma&meta=yes&url=" + URLEncoder.encode(url));
		return XMLParser.parseLink(content);
	}

	/**
	 * Get suggested tags.
	 * 
	 * @param url
	 * @return List with suggested tags
	 * @throws NetworkErrorException
	 * @throws AuthenticationError
	 * @throws DeliciousParseException
	 * @throws ConnectionThrottled
	 * @throws SocketTimeoutException
	 */
	public List<String> getSuggestedTags(String url) throws NetworkErrorException, AuthenticationError, DeliciousParseException, ConnectionThrottled, SocketTimeoutException {
		String content = getContent(API_BASE + "posts/suggest?url=" + URLEncoder.encode(url));
		return XMLParser.parseSuggested(content);
	}

	/**
	 * Delete a tag.
	 * 
	 * @param tag
	 * @return true on success
	 * @throws NetworkErrorException
	 * @throws AuthenticationError
	 * @throws DeliciousParseException
	 * @throws ConnectionThrottled
	 * @throws SocketTimeoutException
	 */
	public boolean deleteTag(String tag) throws NetworkErrorException,
			AuthenticationError, DeliciousParseException,
			ConnectionThrottled, SocketTimeoutException {
		String URL = API_BASE + "tags/delete?";
		URL += "tag=" + URLEncoder.encode(tag);
		String content = getContent(URL);
		return getResultCode(content).equals("done");
	}

	/**
	 * Rename a tag.
	 * 
	 * @param original
	 * @param renamed
	 * @return true on success
	 * @throws NetworkErrorException
	 * @throws AuthenticationError
	 * @throws DeliciousParseException
	 * @throws ConnectionThrottled
	 * @throws SocketTimeoutException
	 */
	public boolean renameTag(String original, String renamed) throws NetworkErrorException, AuthenticationError, DeliciousParseException, ConnectionThrottled, SocketTimeoutException {
		String URL = API_BASE + "tags/rename?";
		URL += "old=" + URLEncoder.encode(original);
		URL += "&new=" + URLEncoder.encode(renamed);
		String content = getContent(URL);
		return getResultCode(content).equals("done");
	}

	/**
	 * Delete a link.
	 * 
	 * @param url
	 * @return true on success
	 * @throws NetworkErrorException
	 * @throws AuthenticationError
	 * @throws DeliciousParseException
	 * @throws ConnectionThrottled
	 * @throws SocketTimeoutException
	 */
	public boolean deleteLink(String url) throws NetworkErrorException, AuthenticationError, DeliciousParseException, ConnectionThrottled, SocketTimeoutException {
		String URL = API_BASE + "posts/delete?";
		URL += "url=" + URLEncoder.encode(url);
		String content = getContent(URL);
		return getResultCode(content).equals("done");
	}

	/**
	 * Fix title transliterating German umlauts and removing all non-ASCII
	 * characters.
	 * 
	 * @param title
	 * @return the fixed title, or url if nothing is left of the title
	 */
	public String fixTitle(String title, String url) {
		// Umlauts are spelled out before NFD, otherwise they would decompose and lose their marks.
		// NFD then splits accented letters so the non-ASCII filter keeps the base letter, e.g.
		// "Müller café" becomes "Mueller cafe".
		String fixedTitle = Normalizer.normalize(title.replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("Ä", "Ae").replace("Ö", "Oe").replace("Ü", "Ue").replace("ß", "ss"), Normalizer.Form.NFD).replaceAll("[^\\x00-\\x7F]", "");
		// A title that is empty after filtering, e.g. all CJK characters, is replaced by the URL
		// so the description is never blank.
		return fixedTitle.trim().equals("") ? url : fixedTitle;
	}
}
