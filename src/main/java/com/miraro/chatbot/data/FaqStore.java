/*
 * Maps a JSON FAQ tree onto two SQLite tables per store and reads it back as Section and Faq
 * objects. saveAllData flattens the tree through saveSection, linking each section to its parent
 * by parent_id and each FAQ to its section by section_id; the readers query by those links in
 * insertion order. Every method goes through db(), which needs ChatServiceActivity.getActivity()
 * to return an activity, and all three subclasses share one helper and one file.
 */
package com.miraro.chatbot.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.db.model.Section;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One FAQ store in the SDK's SQLite database: a section table and a FAQ table under the store's
 * prefix. A faqlist item is a section {sectionId, title, faqs:[…], children:[…]}, a FAQ is
 * {faqId, publishId, title, body, imgUrl, lastUpdateTime}; children are sub-sections of the same
 * shape. All stores share one helper, opened through the host activity.
 */
abstract class FaqStore {
	private static final String DB_NAME = "elva_faq.db";
	/**
	 * Every store's tables are created together in onCreate, so a subclass prefix has tables only
	 * if it is listed here.
	 */
	private static final String[] PREFIXES = {"faq_", "op_", "form_"};
	/**
	 * The column order matches the Faq constructor's arguments in queryFaqs, so the two change
	 * together.
	 */
	private static final String FAQ_COLUMNS = "id, faq_id, section_id, title, body, img_url, last_update_time, is_help_full";
	private static DbHelper helper;
	/**
	 * The context the helper was built for, compared by identity in db().
	 */
	private static Context helperContext;

	private final String sectionTable;
	private final String faqTable;

	FaqStore(String prefix) {
		sectionTable = prefix + "section";
		faqTable = prefix + "faq";
	}

	private static class DbHelper extends SQLiteOpenHelper {
		DbHelper(Context context) {
			super(context, DB_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (String p : PREFIXES) {
				// The autoincrement id keeps insertion order, which every reader sorts by;
				// is_valid defaults to 1 and is_help_full to 0, meaning unrated.
				db.execSQL("CREATE TABLE " + p + "section (id INTEGER PRIMARY KEY AUTOINCREMENT, section_id TEXT NOT NULL,"
						+ " parent_id TEXT, title TEXT, is_valid INTEGER DEFAULT 1)");
				db.execSQL("CREATE TABLE " + p + "faq (id INTEGER PRIMARY KEY AUTOINCREMENT, faq_id TEXT NOT NULL,"
						+ " publish_id TEXT, section_id TEXT, title TEXT, body TEXT, img_url TEXT, last_update_time TEXT,"
						+ " is_help_full INTEGER DEFAULT 0)");
				db.execSQL("CREATE INDEX " + p + "faq_section ON " + p + "faq(section_id)");
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * The database of the host's application; a new host application gets its own.
	 */
	protected static synchronized SQLiteDatabase db() {
		// A different application context gets a new helper, while the same context reuses the
		// open one.
		Context context = ChatServiceActivity.getActivity().getApplicationContext();
		if (helper == null || helperContext != context) {
			helper = new DbHelper(context);
			helperContext = context;
		}
		return helper.getWritableDatabase();
	}

	/**
	 * Replaces the whole store with the list, in one transaction, keeping the user's ratings of
	 * FAQs that are still there. Returns true when at least one section or FAQ was stored.
	 */
	public boolean saveAllData(JSONArray faqlist) {
		SQLiteDatabase db = db();
		int count = 0;
		db.beginTransaction();
		try {
			ContentValues ratings = new ContentValues();
			// Ratings are read inside the transaction before the delete, keyed by faq_id: a stored
			// f1 rated -1 is set back to -1 once f1 is inserted again, and a rating for an FAQ no
			// longer listed updates no row and is lost.
			Cursor rated = db.rawQuery("SELECT faq_id, is_help_full FROM " + faqTable + " WHERE is_help_full != 0", null);
			while (rated.moveToNext()) {
				ratings.put(rated.getString(0), rated.getInt(1));
			}
			rated.close();
			// Everything is deleted first, so an FAQ absent from the new list is gone after a
			// successful save.
			db.delete(sectionTable, null, null);
			db.delete(faqTable, null, null);
			for (int i = 0; i < faqlist.length(); i++) {
				count += saveSection(db, faqlist.getJSONObject(i), "");
			}
			for (String faqId : ratings.keySet()) {
				ContentValues values = new ContentValues();
				values.put("is_help_full", ratings.getAsInteger(faqId));
				db.update(faqTable, values, "faq_id = ?", new String[]{faqId});
			}
			// Reached only if every section and FAQ parsed; a missing sectionId or faqId throws,
			// count becomes 0, and endTransaction rolls all of it back, leaving the old data.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			count = 0;
		} finally {
			db.endTransaction();
		}
		// An empty list commits an empty store and returns false.
		return count > 0;
	}

	/**
	 * Inserts the section, its FAQs and, recursively, its children, returning how many rows it
	 * wrote: a section with two FAQs and one child holding one FAQ gives 1 + 2 + (1 + 1) = 5.
	 */
	private int saveSection(SQLiteDatabase db, JSONObject section, String parentId) throws Exception {
		String sectionId = section.getString("sectionId");
		ContentValues values = new ContentValues();
		values.put("section_id", sectionId);
		// Top-level sections get an empty parent_id, which getAllSection selects along with NULL.
		values.put("parent_id", parentId);
		values.put("title", section.optString("title"));
		// A missing isValid stores 1.
		values.put("is_valid", section.optInt("isValid", 1));
		db.insert(sectionTable, null, values);
		int count = 1;
		JSONArray faqs = section.optJSONArray("faqs");
		for (int i = 0; faqs != null && i < faqs.length(); i++) {
			JSONObject faq = faqs.getJSONObject(i);
			ContentValues fv = new ContentValues();
			fv.put("faq_id", faq.getString("faqId"));
			// Without a publishId the faqId is stored in its place, so getFaqByPublishId also
			// finds such an FAQ by its own id.
			fv.put("publish_id", faq.optString("publishId", faq.getString("faqId")));
			fv.put("section_id", sectionId);
			fv.put("title", faq.optString("title"));
			fv.put("body", faq.optString("body"));
			fv.put("img_url", faq.optString("imgUrl"));
			fv.put("last_update_time", faq.optString("lastUpdateTime"));
			db.insert(faqTable, null, fv);
			count++;
		}
		JSONArray children = section.optJSONArray("children");
		for (int i = 0; children != null && i < children.length(); i++) {
			// Children name this section as their parent, so trees of any depth nest through
			// parent_id alone.
			count += saveSection(db, children.getJSONObject(i), sectionId);
		}
		return count;
	}

	/**
	 * Empties both tables outside any transaction and keeps no ratings.
	 */
	public void clearData() {
		SQLiteDatabase db = db();
		db.delete(sectionTable, null, null);
		db.delete(faqTable, null, null);
	}

	/**
	 * The top-level sections in stored order; one with sub-sections is marked as a parent.
	 */
	public List<Section> getAllSection() {
		List<Section> list = new ArrayList<Section>();
		// The EXISTS column marks a section that some other section names as its parent; the
		// Section objects here are built without a row id.
		Cursor c = db().rawQuery("SELECT s.section_id, s.title, s.is_valid, EXISTS(SELECT 1 FROM " + sectionTable
				+ " c WHERE c.parent_id = s.section_id) FROM " + sectionTable
				+ " s WHERE s.parent_id IS NULL OR s.parent_id = '' ORDER BY s.id", null);
		while (c.moveToNext()) {
			Section section = new Section(c.getString(0), c.getString(1), c.getInt(2));
			section.setIsParentSection(c.getInt(3) == 1);
			list.add(section);
		}
		c.close();
		return list;
	}

	public List<Section> getAllSubSections(String parentSectionId) {
		List<Section> list = new ArrayList<Section>();
		Cursor c = db().rawQuery("SELECT id, section_id, title, is_valid FROM " + sectionTable
				+ " WHERE parent_id = ? ORDER BY id", new String[]{parentSectionId});
		while (c.moveToNext()) {
			list.add(new Section(c.getLong(0), c.getString(1), c.getString(2), c.getInt(3)));
		}
		c.close();
		return list;
	}

	public Section getSection(String sectionId) {
		Section section = null;
		Cursor c = db().rawQuery("SELECT id, section_id, title, is_valid, EXISTS(SELECT 1 FROM " + sectionTable
				+ " c WHERE c.parent_id = s.section_id) FROM " + sectionTable + " s WHERE section_id = ?",
				new String[]{String.valueOf(sectionId)});
		// If a section id appears twice only the first row is used; an unknown id gives null.
		if (c.moveToFirst()) {
			section = new Section(c.getLong(0), c.getString(1), c.getString(2), c.getInt(3));
			section.setIsParentSection(c.getInt(4) == 1);
		}
		c.close();
		return section;
	}

	public List<Faq> getFaqListBySectionId(String sectionId) {
		return queryFaqs("section_id = ?", String.valueOf(sectionId));
	}

	public Faq getFaq(String faqId) {
		List<Faq> list = queryFaqs("faq_id = ?", String.valueOf(faqId));
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Stores the rating: 1 helpful, -1 not.
	 */
	public void setIsHelpFull(String faqId, boolean helpFull) {
		ContentValues values = new ContentValues();
		// Overwrites any earlier rating; an unknown faqId updates no row.
		values.put("is_help_full", helpFull ? 1 : -1);
		db().update(faqTable, values, "faq_id = ?", new String[]{faqId});
	}

	/**
	 * where is spliced into the SQL and must hold exactly one ?, which arg fills; results follow
	 * insertion order.
	 */
	protected List<Faq> queryFaqs(String where, String arg) {
		List<Faq> list = new ArrayList<Faq>();
		Cursor c = db().rawQuery("SELECT " + FAQ_COLUMNS + " FROM " + faqTable + " WHERE " + where + " ORDER BY id",
				new String[]{arg});
		while (c.moveToNext()) {
			list.add(new Faq(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
					c.getString(5), c.getString(6), c.getInt(7)));
		}
		c.close();
		return list;
	}
}
