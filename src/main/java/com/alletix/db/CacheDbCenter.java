/*
 * Keeps the lesson-download records in one SQLite table and shares a single instance across the
 * process. Writers and the private query are all synchronized on that instance, so a caller that
 * holds the same lock sees one consistent state across several reads. Every per-user filter reads
 * IcString.userId at call time, so changing that field switches which rows later calls see and
 * change. Queries that find nothing return null instead of an empty list.
 */
package com.alletix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.alletix.download.bean.CacheDbBean;
import com.alletix.icouse.IcString;

import java.util.ArrayList;
import java.util.List;

/**
 * 缓存课时数据库：每个用户的每个课时一行
 */
public class CacheDbCenter extends SQLiteOpenHelper {
	private static final String TABLE = "cache";
	/**
	 * The single helper, created lazily by getInstance under the class lock.
	 */
	private static CacheDbCenter instance;

	private CacheDbCenter(Context context) {
		// Only the application context is kept, so the helper never holds on to an activity. The
		// schema version is 1 and onUpgrade is empty, so raising the version leaves an existing
		// table as it is.
		super(context.getApplicationContext(), "cache.db", null, 1);
	}

	public static synchronized CacheDbCenter getInstance(Context context) {
		if (instance == null) {
			instance = new CacheDbCenter(context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// userId, courseId and lessonId have no unique constraint, so keeping one row per lesson
		// depends on callers not inserting twice. _id provides the insertion order that query
		// sorts by.
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT, courseId TEXT, lessonId TEXT,"
				+ " basePath TEXT, vid TEXT, m3u8Path TEXT, lastTsName TEXT, posterUrl TEXT, title TEXT,"
				+ " definition INTEGER, memory TEXT, state INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public synchronized void insert(CacheDbBean bean) {
		ContentValues values = new ContentValues();
		// A null or empty user id on the bean falls back to the current user, so the row is filed
		// under that user.
		values.put("userId", TextUtils.isEmpty(bean.getUserId()) ? IcString.userId : bean.getUserId());
		values.put("courseId", bean.getCourseId());
		values.put("lessonId", bean.getLessonId());
		values.put("basePath", bean.getBasePath());
		values.put("vid", bean.getVid());
		values.put("m3u8Path", bean.getM3u8Path());
		values.put("lastTsName", bean.getLastTsName());
		values.put("posterUrl", bean.getPosterUrl());
		values.put("title", bean.getTitle());
		values.put("definition", bean.getDefinition());
		values.put("memory", bean.getMemory());
		values.put("state", bean.getState());
		getWritableDatabase().insert(TABLE, null, values);
	}

	/** 更新当前用户某课时的信息，null 或 DbString.CACHE_NULL 的参数不修改该列 */
	public synchronized void update(String courseId, String lessonId, String m3u8Path, String lastTsName,
			int definition, String memory, int state) {
		ContentValues values = new ContentValues();
		if (m3u8Path != null) values.put("m3u8Path", m3u8Path);
		if (lastTsName != null) values.put("lastTsName", lastTsName);
		if (definition != DbString.CACHE_NULL) values.put("definition", definition);
		if (memory != null) values.put("memory", memory);
		if (state != DbString.CACHE_NULL) values.put("state", state);
		// SQLiteDatabase.update throws IllegalArgumentException on empty ContentValues, so no
		// statement runs when every argument means leave unchanged.
		if (values.size() > 0) {
			getWritableDatabase().update(TABLE, values, "userId=? AND courseId=? AND lessonId=?",
					new String[]{IcString.userId, courseId, lessonId});
		}
	}

	/** 将所有处于 oldState 的课时改为 newState */
	public synchronized void update(int oldState, int newState) {
		ContentValues values = new ContentValues();
		values.put("state", newState);
		// This is not limited to the current user: matching rows of every user id change.
		getWritableDatabase().update(TABLE, values, "state=?", new String[]{"" + oldState});
	}

	/** 将所有处于 state 的课时改为暂停 */
	public void update(int state) {
		// Example: update(DbString.CACHE_DOWNLOADING) turns every row in state 1 into state 2
		// (paused).
		update(state, DbString.CACHE_PAUSE);
	}

	public List<CacheDbBean> getCacheList(String courseId, String lessonId) {
		return query("userId=? AND courseId=? AND lessonId=?", IcString.userId, courseId, lessonId);
	}

	public List<CacheDbBean> getCacheList(String courseId) {
		return query("userId=? AND courseId=?", IcString.userId, courseId);
	}

	public List<CacheDbBean> getCacheList(int state) {
		// The state is bound as text, but SQLite applies the column's INTEGER affinity before
		// comparing, so "4" matches a stored 4.
		return query("userId=? AND state=?", IcString.userId, "" + state);
	}

	public List<CacheDbBean> getCourseCacheListForComplete(String courseId, int state) {
		// Same rows as getCacheList(courseId), narrowed to one state, such as DbString.CACHE_END
		// for finished lessons.
		return query("userId=? AND courseId=? AND state=?", IcString.userId, courseId, "" + state);
	}

	public synchronized void delete(String courseId, String lessonId, String vid) {
		getWritableDatabase().delete(TABLE, "userId=? AND courseId=? AND lessonId=? AND vid=?",
				new String[]{IcString.userId, courseId, lessonId, vid});
	}

	public synchronized void delete(String courseId, String lessonId) {
		getWritableDatabase().delete(TABLE, "userId=? AND courseId=? AND lessonId=?",
				new String[]{IcString.userId, courseId, lessonId});
	}

	public synchronized void deleteByM3U8Path(String m3u8Path) {
		// Matches on the playlist path alone, so rows of any user that point at it are removed.
		getWritableDatabase().delete(TABLE, "m3u8Path=?", new String[]{m3u8Path});
	}

	/** 查询，没有结果时返回null */
	private synchronized List<CacheDbBean> query(String selection, String... args) {
		// Rows are sorted by _id, so they come back in insertion order; nextLesson relies on this
		// when it takes the first paused row.
		Cursor cursor = getReadableDatabase().query(TABLE, null, selection, args, null, null, "_id");
		List<CacheDbBean> list = new ArrayList<CacheDbBean>();
		try {
			while (cursor.moveToNext()) {
				CacheDbBean bean = new CacheDbBean(cursor.getString(cursor.getColumnIndex("courseId")),
						cursor.getString(cursor.getColumnIndex("lessonId")),
						cursor.getString(cursor.getColumnIndex("basePath")),
						cursor.getString(cursor.getColumnIndex("vid")),
						cursor.getString(cursor.getColumnIndex("m3u8Path")),
						cursor.getString(cursor.getColumnIndex("posterUrl")),
						cursor.getString(cursor.getColumnIndex("title")),
						cursor.getInt(cursor.getColumnIndex("definition")),
						cursor.getString(cursor.getColumnIndex("memory")),
						cursor.getInt(cursor.getColumnIndex("state")),
						cursor.getString(cursor.getColumnIndex("userId")));
				// lastTsName is not a constructor argument, so it is copied in through the setter.
				bean.setLastTsName(cursor.getString(cursor.getColumnIndex("lastTsName")));
				list.add(bean);
			}
		} finally {
			// Closing in finally releases the cursor even if reading a column throws.
			cursor.close();
		}
		return list.size() > 0 ? list : null;
	}
}
