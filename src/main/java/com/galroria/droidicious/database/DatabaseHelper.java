/*
 * Defines the SQLite schema for a local store of tags, links, a link-to-tag join table and a queue
 * of links waiting to be saved, and migrates older databases to it. SQLiteOpenHelper calls
 * onCreate on a new database and onUpgrade when the stored version is below DATABASE_VERSION. Each
 * migration block tests oldVersion on its own, so a database several versions behind runs every
 * later step in order.
 */
package com.galroria.droidicious.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * This is an helper class for the DatabaseSource, which handles the creating of
 * database if not exists and it is upgradeable;
 * 
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "droidicious.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so a matching
	 * block must be added there.
	 */
	private static final int DATABASE_VERSION = 29;
	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE tags (name varchar PRIMARY KEY)");
		
		database.execSQL("CREATE TABLE links (" +
				"hash varchar PRIMARY KEY," +
				"description varchar," +
				"href varchar," +
				"meta varchar," +
				"tags varchar," +
				"extended varchar," +
				"timestamp integer," +
				"shared varchar" +
				")");
		
		// One row per link–tag pair; DatabaseSource answers tag filters and counts from this table
		// rather than from the comma-joined tags column.
		database.execSQL("CREATE TABLE links_tags (" +
				"hash varchar REFERENCES links ON DELETE CASCADE," +
				"name varchar REFERENCES tags ON DELETE CASCADE" +
				")");
		
		database.execSQL("CREATE TABLE tosave (" +
				"url varchar PRIMARY KEY," +
				"description varchar," +
				"extended varchar," +
				"tags varchar," +
				"shared varchar," +
				"automatic varchar" +
				")");

		database.execSQL("CREATE INDEX links_tags_idx1 ON links_tags(name)");
		database.execSQL("CREATE INDEX links_tags_idx2 ON links_tags(hash)");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Blocks are cumulative: a version-24 database runs all four, a version-27 one only the
		// last two.
		if (oldVersion < 25) {
			db.execSQL("ALTER TABLE links ADD COLUMN shared varchar DEFAULT 'yes'");
			db.execSQL("ALTER TABLE tosave ADD COLUMN shared varchar DEFAULT 'yes'");
			// Blanked meta no longer equals a non-empty server meta, so verifyMeta in
			// DatabaseSource reports a change and insertLink rewrites each link.
			db.execSQL("UPDATE links SET meta = ''");
		}
		if (oldVersion < 27) {
			db.execSQL("ALTER TABLE tosave ADD COLUMN automatic varchar DEFAULT 'no'");
		}
		if (oldVersion < 28) {
			db.execSQL("CREATE INDEX links_description on links (description collate nocase)");
			db.execSQL("CREATE INDEX links_href on links (href collate nocase)");
			db.execSQL("CREATE INDEX links_extended on links (extended collate nocase)");
		}
		if(oldVersion < 29){
			// Turns space separators into commas, e.g. "java sql" becomes "java,sql", matching
			// getTagList(',') that DatabaseSource writes.
			db.execSQL("UPDATE links SET tags = replace(tags, ' ', ',')");
		}
	}
}
