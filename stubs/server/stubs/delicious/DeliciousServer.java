// Replacement for the Delicious v1 API server (and Pinboard's copy of it), which can't be had
// here. It speaks HTTPS on 127.0.0.1 (port 443 unless stubs.port says otherwise) with the
// certificate in the key store named by the stubs.keystore property, keeps the bookmarks of each
// account in memory and answers the calls the app makes in the XML the app reads. Accounts are
// kept per API host, so api.del.icio.us and api.pinboard.in hold different bookmarks.
package stubs.delicious;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DeliciousServer {
	public static final String DELICIOUS = "api.del.icio.us";
	public static final String PINBOARD = "api.pinboard.in";
	private static final String PASSWORD = "droidicious";
	private static DeliciousServer sInstance;

	private final Map<String, Account> mAccounts = new HashMap<String, Account>();

	/** Starts the server once per JVM and hands back the running one after that. */
	public static synchronized DeliciousServer start() throws Exception {
		if (sInstance == null) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			FileInputStream in = new FileInputStream(System.getProperty("stubs.keystore"));
			keys.load(in, PASSWORD.toCharArray());
			in.close();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, PASSWORD.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);

			int port = Integer.parseInt(System.getProperty("stubs.port", "443"));
			HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			sInstance = new DeliciousServer();
			server.createContext("/v1/", sInstance::handle);
			server.start();
		}
		return sInstance;
	}

	/** Creates, or empties, the account of user on api.del.icio.us. */
	public Account account(String user, String password) {
		return account(DELICIOUS, user, password);
	}

	public synchronized Account account(String host, String user, String password) {
		Account account = new Account(user, password);
		mAccounts.put(host + " " + user, account);
		return account;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceAll(":\\d+$", "");
		Account account = authenticate(host, exchange.getRequestHeaders().getFirst("Authorization"));
		if (account == null) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"del.icio.us API\"");
			reply(exchange, 401, "<result code=\"access denied\"/>");
			return;
		}
		URI uri = exchange.getRequestURI();
		String call = uri.getPath().substring("/v1/".length());
		Map<String, String> params = query(uri.getRawQuery());
		String body;
		synchronized (account) {
			if (account.mRequestLimit == 0) {
				reply(exchange, 999, "<result code=\"too many requests\"/>");
				return;
			}
			if (account.mRequestLimit > 0) {
				account.mRequestLimit--;
			}
			body = account.answer(call, params);
		}
		if (body == null) {
			reply(exchange, 404, "<result code=\"unknown call\"/>");
		} else {
			reply(exchange, 200, body);
		}
	}

	private synchronized Account authenticate(String host, String header) {
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		Account account = mAccounts.get(host + " " + pair[0]);
		return account != null && pair.length == 2 && account.mPassword.equals(pair[1]) ? account : null;
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> params = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return params;
	}

	static String time(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String attr(String value) {
		return "\"" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;") + "\"";
	}

	/** One account's bookmarks, keyed by URL. */
	public static class Account {
		private final String mUser, mPassword;
		private final Map<String, Post> mPosts = new LinkedHashMap<String, Post>();
		private long mUpdated = System.currentTimeMillis();
		private int mRequestLimit = -1;

		Account(String user, String password) {
			mUser = user;
			mPassword = password;
		}

		/** Stores a bookmark as posts/add would, with tags separated by commas. */
		public synchronized Post add(String url, String description, String extended, String tags, boolean shared, long time) {
			Post post = new Post(url, description, extended, tags, shared, time);
			mPosts.put(url, post);
			mUpdated = Math.max(mUpdated, System.currentTimeMillis());
			return post;
		}

		public synchronized Post get(String url) {
			return mPosts.get(url);
		}

		/** After this many more requests, every request of the account is answered 999. */
		public synchronized void limitRequests(int requests) {
			mRequestLimit = requests;
		}

		public synchronized long updated() {
			return mUpdated / 1000 * 1000;
		}

		String answer(String call, Map<String, String> params) {
			if (call.equals("posts/update")) {
				return "<update time=" + attr(time(mUpdated)) + " inboxnew=\"0\"/>";
			}
			// Only start and results are honoured here; the real v1 posts/all also filters by tag
			// and by fromdt and todt, which this stub ignores.
			if (call.equals("posts/all")) {
				List<Post> posts = newestFirst();
				int start = Math.min(posts.size(), Integer.parseInt(params.getOrDefault("start", "0")));
				int results = Integer.parseInt(params.getOrDefault("results", String.valueOf(posts.size())));
				return posts(posts.subList(start, Math.min(posts.size(), start + results)));
			}
			// Only the url parameter is read here, whereas the real posts/get also selects by tag,
			// dt and hashes.
			if (call.equals("posts/get")) {
				Post post = mPosts.get(params.getOrDefault("url", ""));
				return posts(post == null ? new ArrayList<Post>() : List.of(post));
			}
			if (call.equals("posts/add")) {
				String url = params.getOrDefault("url", "");
				if (url.equals("")) return result("missing url");
				if (mPosts.containsKey(url) && params.getOrDefault("replace", "no").equals("no")) {
					return result("item already exists");
				}
				add(url, params.getOrDefault("description", ""), params.getOrDefault("extended", ""),
						params.getOrDefault("tags", ""), !params.getOrDefault("shared", "yes").equals("no"), System.currentTimeMillis());
				changed();
				return result("done");
			}
			if (call.equals("posts/delete")) {
				if (mPosts.remove(params.getOrDefault("url", "")) == null) return result("item not found");
				changed();
				return result("done");
			}
			if (call.equals("posts/suggest")) {
				return suggest(params.getOrDefault("url", ""));
			}
			if (call.equals("tags/delete")) {
				return retag(params.getOrDefault("tag", ""), null);
			}
			if (call.equals("tags/rename")) {
				return retag(params.getOrDefault("old", ""), params.getOrDefault("new", ""));
			}
			return null;
		}

		private void changed() {
			mUpdated = Math.max(mUpdated + 1000, System.currentTimeMillis());
		}

		private List<Post> newestFirst() {
			List<Post> posts = new ArrayList<Post>(mPosts.values());
			posts.sort((a, b) -> Long.compare(b.mTime, a.mTime));
			return posts;
		}

		private String posts(List<Post> posts) {
			StringBuilder xml = new StringBuilder("<posts user=" + attr(mUser) + " tag=\"\">\n");
			for (Post post : posts) {
				xml.append(post.toXml()).append('\n');
			}
			return xml.append("</posts>").toString();
		}

		/** Suggests the tags of the stored posts on the same host, most used first. */
		private String suggest(String url) {
			String host = URI.create(url.replace(" ", "%20")).getHost();
			Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
			for (Post post : newestFirst()) {
				if (host != null && host.equals(URI.create(post.mUrl.replace(" ", "%20")).getHost())) {
					for (String tag : post.mTags) {
						counts.merge(tag, 1, Integer::sum);
					}
				}
			}
			List<String> tags = new ArrayList<String>(counts.keySet());
			tags.sort((a, b) -> counts.get(b) - counts.get(a));
			// Only recommended tags are returned, where the real posts/suggest also lists popular
			// and network tags.
			StringBuilder xml = new StringBuilder("<suggest>\n");
			for (String tag : tags) {
				xml.append("<recommended tag=").append(attr(tag)).append("/>\n");
			}
			return xml.append("</suggest>").toString();
		}

		/** Removes tag from every post, or renames it when renamed isn't null. */
		private String retag(String tag, String renamed) {
			boolean found = false;
			for (Post post : mPosts.values()) {
				if (post.mTags.remove(tag)) {
					found = true;
					if (renamed != null && !renamed.equals("")) post.mTags.add(renamed);
					post.touch();
				}
			}
			if (!found) return result("item not found");
			changed();
			return result("done");
		}

		private static String result(String code) {
			return "<result code=" + attr(code) + "/>";
		}
	}

	/** One bookmark; hash is the md5 of its URL, meta changes whenever the bookmark does. */
	public static class Post {
		final String mUrl, mDescription, mExtended;
		final Set<String> mTags = new LinkedHashSet<String>();
		final boolean mShared;
		final long mTime;
		private int mVersion;

		Post(String url, String description, String extended, String tags, boolean shared, long time) {
			mUrl = url;
			mDescription = description;
			mExtended = extended;
			for (String tag : tags.split(",")) {
				if (!tag.trim().equals("")) mTags.add(tag.trim());
			}
			mShared = shared;
			mTime = time;
		}

		void touch() {
			mVersion++;
		}

		public Set<String> tags() {
			return mTags;
		}

		String toXml() {
			String tags = String.join(",", mTags);
			// The meta attribute is always sent here, while the real API adds it only when the
			// request asks for meta=yes.
			String meta = md5(mDescription + "\n" + mExtended + "\n" + tags + "\n" + mShared + "\n" + mVersion + "\n" + mTime);
			return "<post href=" + attr(mUrl) + " hash=" + attr(md5(mUrl)) + " description=" + attr(mDescription)
					+ " extended=" + attr(mExtended) + " tag=" + attr(tags) + " time=" + attr(time(mTime))
					+ " shared=" + attr(mShared ? "yes" : "no") + " meta=" + attr(meta) + "/>";
		}
	}
}
