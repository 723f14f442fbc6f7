/*
 * Wraps the writable database from DatabaseHelper with typed reads and writes on tags, links,
 * their join rows and the pending-save queue. open must run before any other method, since every
 * query goes through the field it sets. Storing a link writes or updates its row and then rebuilds
 * its links_tags rows; tag counts and filtered link lists intersect the join table's hashes for
 * each selected tag. startTransaction and endTransaction bracket batches of writes, with rollback
 * ending a batch without committing it.
 */
package com.galroria.droidicious.database;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.galroria.droidicious.model.Link;
import com.galroria.droidicious.model.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * This class holds all database supported operations, from the lowest
 * level SQLite, the supported queries and etc.;
 * 
 */
public class DatabaseSource {
	
	/**
	 * Null until open runs; close releases it through the helper.
	 */
	private SQLiteDatabase database;
	private DatabaseHelper dbHelper;
	
	public DatabaseSource(Context context) {
		dbHelper = new DatabaseHelper(context);
	}
	
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}
	
	public void close() {
		dbHelper.close();
	}
	
	/**
	 * A name already present is skipped, so inserting the same tag twice leaves one row.
	 */
	public synchronized void insertTag(Tag tag) {
		if (existsTag(tag)) {
			return;
		}
		
		database.execSQL("INSERT INTO tags VALUES (?)", new String[] {tag.getName()});
	}
	
	private boolean existsTag(Tag tag) {
		Cursor cursor = database.query("tags", new String[] {"name"}, "name = ?", new String[] {tag.getName()}, null, null, null);
		boolean result = cursor.moveToFirst();
		cursor.close();
		return result;
	}
	
	private boolean existsLink(Link link) {
		Cursor cursor = database.query("links", new String[] {"hash"}, "hash = ?", new String[] {link.getHash()}, null, null, null);
		boolean result = cursor.moveToFirst();
		cursor.close();
		return result;
	}
	
	/**
	 * True when the stored meta equals the link's meta or when no row has that hash; false means
	 * the row is stale.
	 */
	private boolean verifyMeta(Link link) {
		Cursor cursor = database.query("links", new String[] {"meta"}, "hash = ?", new String[] {link.getHash()}, null, null, null);
		boolean result = true;
		if (cursor.moveToFirst()) {
			result = cursor.getString(0).equals(link.getMeta());
		}
		cursor.close();
		return result;
	}
	
	/**
	 * hash is the primary key, so a known hash goes to updateLink instead; force rewrites even
	 * unchanged rows. The insert values follow the column order from onCreate: hash, description,
	 * href, meta, tags, extended, timestamp, shared.
	 */
	public synchronized void insertLink(Link link, boolean force) {
		if (existsLink(link)) {
			updateLink(link, force);
			return;
		}
		
		database.execSQL("INSERT INTO links VALUES (?, ?, ?, ?, ?, ?, ?, ?)", 
				new String[] {link.getHash(), link.getDescription(), link.getHref(), link.getMeta(), link.getTagList(','), link.getExtended(), String.valueOf(link.getTimestamp()), link.getShared()});
		
		updateLinkTags(link);
	}
	
	/**
	 * Deleting first and then inserting one row per tag means a tag dropped from the link also
	 * leaves links_tags.
	 */
	private synchronized void updateLinkTags(Link link) {		
		database.execSQL("DELETE FROM links_tags WHERE hash = ?", new String[] {link.getHash()});
		for (String tag : link.getTags()) {
			database.execSQL("INSERT INTO links_tags VALUES (?, ?)", new String[] {link.getHash(), tag});
		}
	}
	
	private synchronized void updateLink(Link link, boolean force) {
		// With matching meta and force false nothing is written, so an unchanged link costs only
		// the lookup query.
		if (!verifyMeta(link) || force) {
			ContentValues cv = new ContentValues();
			cv.put("description", link.getDescription());
			cv.put("meta", link.getMeta());
			cv.put("href", link.getHref());
			cv.put("tags", link.getTagList(','));
			cv.put("extended", link.getExtended());
			cv.put("timestamp", link.getTimestamp());
			cv.put("shared", link.getShared());
			
			database.update("links", cv, "hash = ?", new String[] {link.getHash()});
			
			updateLinkTags(link);
		}
	}
	
	/**
	 * Counts tags among the links carrying every selected tag, with selected tags listed first.
	 * For selected {"a","b"} the inner SQL is two "SELECT hash ... WHERE name = ?" joined by
	 * INTERSECT with params [a, b]. order is pasted into the SQL, so it must be a valid ORDER BY
	 * expression.
	 */
	public List<Tag> getAllTags(String search, String[] selected, String order) {
		List<Tag> tags = new ArrayList<Tag>();
		List<String> selectedNames = new ArrayList<String>();
		for (String tag : selected)
			selectedNames.add(tag);
		
		Cursor cursor;
		if (selected.length > 0) {
			String SQL = "";
			List<String> params = new ArrayList<String>();
			for (String name : selected) {
				if (!SQL.equals("")) {
					SQL += " INTERSECT ";
				}
				SQL += "SELECT hash FROM links_tags WHERE name = ?";
				params.add(name);
			}
			
			SQL = "SELECT name, COUNT(*) FROM links_tags WHERE hash IN (" + SQL + ") GROUP BY name " +
				"ORDER BY " + order;
			
			cursor = database.rawQuery(SQL, params.toArray(new String[]{}));
		} else {
			// With no selection every tag is counted over all join rows; the inner join drops tags
			// that have no links.
			cursor = database.rawQuery("SELECT name, COUNT(*) FROM tags JOIN links_tags USING(name) " +
					"GROUP BY name ORDER BY " + order, new String[] {});
		}
		
		List<Tag> selectedTags = new ArrayList<Tag>();
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Tag tag = new Tag(cursor.getString(0), cursor.getInt(1));
			// Selected tags bypass the search filter so they stay visible while filtering.
			if (selectedNames.contains(tag.getName())) {
				selectedTags.add(tag);
			} else {
				// A null search keeps every tag; otherwise a case-insensitive prefix match, e.g.
				// "Ja" keeps "java".
				if (search == null || tag.getName().toLowerCase().startsWith(search.toLowerCase()))
					tags.add(tag);
			}
			cursor.moveToNext();
		}
		cursor.close();
		// Inserting at index 0 puts the selected tags ahead of the rest, each group keeping the
		// query's order.
		tags.addAll(0, selectedTags);
		
		return tags;
	}
	
	public boolean tagExists(String tag) {
		Cursor cursor = database.query("tags", new String[] {"name"}, "name = ?", new String[] {tag}, null, null, null);
		boolean exists = cursor.moveToFirst();
		cursor.close();
		
		return exists;
	}
	
	public List<Link> getLinksWithTag(String tag) {
		List<Link> links = new ArrayList<Link>();
		Cursor cursor = database.rawQuery("SELECT hash, description, href, meta, tags, extended, timestamp, shared " +
				"FROM links JOIN links_tags USING(hash) " +
				"WHERE name = ?", new String[] {tag});
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			links.add(new Link(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getLong(6), cursor.getString(7), ""));
			cursor.moveToNext();
		}
		cursor.close();
		return links;
	}
	
	/**
	 * search must be non-null; "" disables text matching. Tag names are added to params before the
	 * three LIKE patterns because their placeholders come first in the final SQL; count becomes
	 * the LIMIT.
	 */
	public List<Link> getAllLinks(String[] selected, String order, String search, int count) {
		List<Link> links = new ArrayList<Link>();
		
		List<String> params = new ArrayList<String>();
		
		String searchSQL = "";
		if (!search.equals("")) {
			searchSQL = " WHERE description LIKE ? OR extended LIKE ? OR href LIKE ? ";
		}
		
		String tagsSQL = "";
		for (String name : selected) {
			if (!tagsSQL.equals("")) {
				tagsSQL += " INTERSECT ";
			}
			tagsSQL += "SELECT hash, description, href, meta, tags, extended, timestamp, shared FROM links JOIN links_tags USING (hash) WHERE name = ?";
			params.add(name.trim());
		}
		
		if (!search.equals("")) {
			params.add("%" + search + "%");
			params.add("%" + search + "%");
			params.add("%" + search + "%");
		}
		
		Cursor cursor;
		if (tagsSQL.equals("")) {
			cursor = database.rawQuery("SELECT hash, description, href, meta, tags, extended, timestamp, shared FROM links " + searchSQL + "ORDER BY " + order + " LIMIT " + count, params.toArray(new String[] {}));
		} else {
			// The subquery lets the search WHERE, ORDER BY and LIMIT apply to the whole
			// intersection instead of its last part.
			tagsSQL = "SELECT * FROM (" + tagsSQL + ") " + searchSQL + "ORDER BY " + order + " LIMIT " + count; 
			cursor = database.rawQuery(tagsSQL, params.toArray(new String[] {}));
		}
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			links.add(new Link(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getLong(6), cursor.getString(7), ""));
			cursor.moveToNext();
		}
		cursor.close();
		
		return links;
	}
	
	/**
	 * Uses a non-exclusive transaction from API 11 on, otherwise a plain one.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public synchronized void startTransaction() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			database.beginTransactionNonExclusive();
		} else {
			database.beginTransaction();
		}
	}
	
	/**
	 * Marks success before ending, so the batch commits; must follow startTransaction.
	 */
	public synchronized void endTransaction() {
		database.setTransactionSuccessful();
		database.endTransaction();
	}
	
	/**
	 * Ends without setTransactionSuccessful, so Android rolls the batch back.
	 */
	public void rollback() {
		database.endTransaction();
	}

	public void removeTags(List<Tag> toDeleteTags) {
		for (Tag tag : toDeleteTags) {
			database.delete("tags", "name = ?", new String[] {tag.getName()});
		}
	}
	
	public void removeLinks(List<Link> toDeleteLinks) {
		for (Link link : toDeleteLinks) {
			database.delete("links", "hash = ?", new String[] {link.getHash()});
		}
	}
	
	public String[] getAllTagNames() {
		List<String> tags = new ArrayList<String>();

		Cursor cursor = database.query("tags", new String[] {"name"}, null, null, null, null, "name");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			tags.add(cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();
		
		return tags.toArray(new String[]{});
	}
	
	public String[] getAllTagNamesSorted() {
		List<String> tags = new ArrayList<String>();

		Cursor cursor = database.rawQuery("SELECT name " +
				"FROM tags LEFT JOIN links_tags USING(name) " +
				"GROUP BY name " +
				"ORDER BY COUNT(hash) DESC", new String[] {});
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			tags.add(cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();
		
		return tags.toArray(new String[] {});
	}
	
	/**
	 * replace keys on url, so queuing the same url again overwrites the earlier entry.
	 */
	public void addToSaveLink(String url, String description, String extended, String tags, String shared, String automatic) {
		ContentValues cv = new ContentValues();
		cv.put("url", url);
		cv.put("description", description);
		cv.put("extended", extended);
		cv.put("tags", tags);
		cv.put("shared", shared);
		cv.put("automatic", automatic);

		database.replace("tosave", null, cv);
	}
	
	public List<Link> getToSaveLinks() {
		List<Link> links = new ArrayList<Link>();
		// Cursor columns map to Link as: url into the href slot, hash and meta null, timestamp 0.
		Cursor cursor = database.query("tosave", new String[] {"url, description, extended, tags, shared, automatic"}, null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			links.add(new Link(null, cursor.getString(1), cursor.getString(0), null, cursor.getString(3), cursor.getString(2), 0, cursor.getString(4), cursor.getString(5)));
			cursor.moveToNext();
		}
		cursor.close();
		
		return links;
	}
	
	public void removeToSaveLink(Link link) {
		database.delete("tosave", "url = ?", new String[] {link.getHref()});
	}
	
	/**
	 * Matches on href and returns the first row, or null when none exists.
	 */
	public Link getLink(String url) {
		if (url == null) return null;
		
		Link link = null;
		Cursor cursor = database.query("links", new String[] {"hash", "description", "href", "meta", "tags", "extended", "timestamp", "shared"}, "href = ?", new String[] {url}, null, null, null);
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			link = new Link(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getLong(6), cursor.getString(7), "");
			cursor.close();
		} else {
			cursor.close();
		}
		
		return link;
	}
	
	/**
	 * Join rows are removed explicitly first, not left to the schema's cascade.
	 */
	public void deleteLink(String hash) {
		database.delete("links_tags", "hash = ?", new String[] {hash});
		database.delete("links", "hash = ?", new String[] {hash});
	}
	
	/**
	 * Clears links, join rows and tags but leaves the tosave queue.
	 */
	public void cleanAll() {
		database.delete("links_tags", null, null);
		database.delete("links", null, null);
		database.delete("tags", null, null);
	}
	
	/**
	 * Same column-to-Link mapping as getToSaveLinks, for one url.
	 */
	public Link getToSaveLink(String url) {
		if (url == null) return null;
		
		Link link = null;
		Cursor cursor = database.query("tosave", new String[] {"url", "description", "extended", "tags", "shared", "automatic"}, "url = ?", new String[] {url}, null, null, null);
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			link = new Link(null, cursor.getString(1), cursor.getString(0), null, cursor.getString(3), cursor.getString(2), 0, cursor.getString(4), cursor.getString(5));
			cursor.close();
		} else {
			cursor.close();
		}
		
		return link;
	}
}
