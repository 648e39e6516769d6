/*
 * Stores skin images and their details in an on-device SQLite database with three tables: a
 * wardrobe keyed by title, templates keyed by type, and a trash table with the wardrobe's columns.
 * One shared instance is made by Init with a context and reached through instance(), which reopens
 * the handle after Close. The constructor passes the static context to the helper, so Init should
 * run before the first instance() call. Rows move in and out as maps keyed TITLE, SKIN, TYPE, SEQ,
 * TIME, DESC and PATH: writers take a Bitmap, raw bytes or a file path and store image bytes with
 * a dateFormat timestamp, while readers hand back the stored bytes and timestamp string. Trashing
 * and restoring copy a row into the other table through InsertOrRestoreSkinTrash, first renaming
 * it with the matching title-with-prefix method if the title is taken there, and then delete the
 * source row.
 */
package com.dalsabex.pelnedex.database;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.utils.BitmapUtils;
import com.dalsabex.pelnedex.utils.CommUtils;
import com.dalsabex.pelnedex.utils.Logger;
import app.util.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DatabaseManager {
	/**
	 * Helper that owns the database file; kept so instance() can open a new handle after the
	 * current one has been closed.
	 */
	private DbHelper dbHelper;
	/**
	 * Handle used by every query; it stays null if the constructor caught a NullPointerException
	 * before opening it.
	 */
	private SQLiteDatabase database;
	/**
	 * Set by Init only while no instance exists, and read by the constructor when it builds the
	 * helper.
	 */
	private static Context mContext;
	/**
	 * Pattern for every 'modified' value written here. Its fixed-width fields run from year down
	 * to second, so these strings sort in time order as plain text, which the ORDER BY modified
	 * DESC queries depend on. The insert methods tell such strings apart from epoch-millisecond
	 * numbers by the '-' they contain.
	 */
	private static String dateFormat = "yyyy-MM-dd HH:mm:ss";
	private static final String DB_NAME = "PELNEDEX";
	private static final String TABLE_NAME = "WARDROBE";
	private static final String TEMPLATE_TABLE_NAME = "TEMPLATE_WARDROBE";
	private static final String TABLE_NAME_TRASH = "TRASH";
    private static DatabaseManager fSingleton = null;
    
    /**
     * Only the first call, made while no instance exists, stores the context and builds the
     * instance; later calls change nothing, even when they pass another context.
     */
    public static void Init(Context context) {
		if (null == fSingleton) {
			mContext = context;
			fSingleton =  new DatabaseManager();
		}
	}
    /**
     * Synchronized lazy access. If Init was never called, the instance is built with whatever
     * mContext holds. A handle closed by Close is replaced with a new writable one from the
     * helper.
     */
    public static synchronized DatabaseManager instance() {
        if (null == fSingleton) {
            fSingleton = new DatabaseManager();
        }
        try{
	        if(!fSingleton.database.isOpen()){
	        	fSingleton.database = fSingleton.dbHelper.getWritableDatabase();
	        }
        }catch(NullPointerException e){
        	e.printStackTrace();
        	System.exit(0);
        }
        return fSingleton;
    }
	/**
	 * Opens the writable database and creates the schema when the file check fails or the wardrobe
	 * table is absent. Every CREATE statement uses IF NOT EXISTS, so running it again leaves
	 * existing tables and rows alone.
	 */
	public DatabaseManager() {
		try{
			dbHelper 	= new DbHelper(mContext);
			database 	= dbHelper.getWritableDatabase();
			// With reOpen false, CheckTable queries this writable handle as given, so the handle
			// stays open for later use.
			if(!dbHelper.CheckDatabase(mContext) || !dbHelper.CheckTable(TABLE_NAME, false, database)){
				dbHelper.onCreate(database);
			}
		}catch(NullPointerException e){
			e.printStackTrace();
			Intent i = Application
					.getAppContext()
					.getPackageManager()
					.getLaunchIntentForPackage(
							Application.getAppContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Application.getAppContext().startActivity(i);
		}
		Logger.W(Logger.getTag(), "Database init..");
	}
	/**
	 * Inner helper bound to DB_NAME.db at version 1. Android calls onUpgrade or onDowngrade only
	 * when the stored version differs from DATABASE_VERSION.
	 */
	public class DbHelper extends SQLiteOpenHelper  {
		public static final int DATABASE_VERSION = 1;
	    public static final String DATABASE_NAME = DB_NAME + ".db";
		public DbHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		/**
		 * Tries to open the database file read-only and closes it at once. Returns true only when
		 * that open succeeded; an SQLiteException, for example for a missing file, leaves checkDb
		 * null and yields false.
		 */
		public boolean CheckDatabase(final Context context) {
			SQLiteDatabase checkDb = null;

			try {
				String myPath = context.getDatabasePath(DATABASE_NAME).getPath();
				checkDb = SQLiteDatabase.openDatabase(myPath, null,
						SQLiteDatabase.OPEN_READONLY);
				checkDb.close();
			} catch (final SQLiteException e) {
				e.printStackTrace();
			}
			if (checkDb == null) {
				return false;
			}
			return true;
		}
		/**
		 * tableName is the table name looked up in sqlite_master. With reOpen true, a writable handle
		 * is closed and replaced by a read-only one, which also closes the handle passed in. With
		 * reOpen false, udb is used as given and must be open.
		 */
		public boolean CheckTable(final String tableName, boolean reOpen, SQLiteDatabase udb) {
			Cursor cursor = null;
			SQLiteDatabase db = udb;
			if(reOpen){
				if (db == null || !db.isOpen()){
					db = getReadableDatabase(); 
				}
				if (!db.isReadOnly()) { 
					db.close(); 
					db = getReadableDatabase(); 
				}
			}
			// Any row in sqlite_master with this tbl_name means the table exists. The cursor is
			// closed on both the found and the not-found paths.
			cursor = db.rawQuery(
					"select DISTINCT tbl_name from sqlite_master where tbl_name = ?",
					new String[] { String.valueOf(tableName) });
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.close();
					return true;
				}
				cursor.close();
			}
			return false;
		}
		@Override
		public void onCreate(SQLiteDatabase sqLiteDatabase) {
			sqLiteDatabase.execSQL(SQL_CREATE_TABLE);
			for(String idx : SQL_CREATE_IDX){
				sqLiteDatabase.execSQL(idx);
			}
			sqLiteDatabase.execSQL(SQL_CREATE_TEMPLATE_TABLE);
			sqLiteDatabase.execSQL(SQL_CREATE_TRASH_TABLE);
		}
		@Override
		public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
			sqLiteDatabase.execSQL(SQL_DELETE_TABLE);
			for(String idx : SQL_DELETE_IDX){
				sqLiteDatabase.execSQL(idx);
			}
			onCreate(sqLiteDatabase);
		}
		@Override
		public void onDowngrade (SQLiteDatabase db, int oldVersion, int newVersion){
			onUpgrade(db, oldVersion, newVersion);
		}
	}
	private void ExecSQL(String query) {
		database.execSQL(query);
	}
	private void BeginTransaction(){
	}
	private void EndTransaction(){
	}
	/**
	 * After this, instance() sees the closed handle and opens a new writable one.
	 */
	public void Close() {
		if (database != null && database.isOpen()) {
			database.close(); // db 닫아줌
			Logger.W(Logger.getTag(), "Close database");
		}
	}
	/**
	 * title is the primary key, so INSERT OR IGNORE keeps an existing row with the same title and
	 * INSERT OR REPLACE overwrites it. Every insert here binds modified explicitly, so the column
	 * default is not used.
	 */
	private static final String SQL_CREATE_TABLE =
		    "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
		    	"title TEXT PRIMARY KEY," +
		    	"skin BLOB," +
		    	"type TEXT," +
		    	"seq int," +
		    	"description TEXT," +
		    	"modified datetime DEFAULT CURRENT_TIMESTAMP" +
		    ")";
	
	private static final String SQL_DELETE_TABLE =
	    "DROP TABLE IF EXISTS " + TABLE_NAME;
	/**
	 * Indexes on the columns that the wardrobe reads look up and sort by.
	 */
	private static final String[] SQL_CREATE_IDX = {
		"CREATE INDEX IF NOT EXISTS " + TABLE_NAME + "_IDX_1 ON " + TABLE_NAME + " (title)",
		"CREATE INDEX IF NOT EXISTS " + TABLE_NAME + "_IDX_2 ON " + TABLE_NAME + " (seq)",
		"CREATE INDEX IF NOT EXISTS " + TABLE_NAME + "_IDX_3 ON " + TABLE_NAME + " (modified)"
	};
	private static final String[] SQL_DELETE_IDX = {
		"DROP INDEX IF EXISTS " + TABLE_NAME + "_IDX_1",
		"DROP INDEX IF EXISTS " + TABLE_NAME + "_IDX_2",
		"DROP INDEX IF EXISTS " + TABLE_NAME + "_IDX_3"
	};
	/**
	 * Keyed by type, so there is one row per type string; SetTemplateSkin gives 128x128 images
	 * their own key by appending "_128".
	 */
	private static final String SQL_CREATE_TEMPLATE_TABLE =
		    "CREATE TABLE IF NOT EXISTS " + TEMPLATE_TABLE_NAME + " (" +
		    	"type TEXT PRIMARY KEY," +
		    	"skin BLOB," +
		    	"description TEXT," +
		    	"modified datetime DEFAULT CURRENT_TIMESTAMP" +
		    ")";
	
	private static final String SQL_DELETE_TEMPLATE_TABLE =
	    "DROP TABLE IF EXISTS " + TEMPLATE_TABLE_NAME;
	/**
	 * Same columns and key as the wardrobe table, so a row can be copied between the two without
	 * conversion.
	 */
	private static final String SQL_CREATE_TRASH_TABLE =
		    "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_TRASH + " (" +
		    	"title TEXT PRIMARY KEY," +
		    	"skin BLOB," +
		    	"type TEXT," +
		    	"seq int," +
		    	"description TEXT," +
		    	"modified datetime DEFAULT CURRENT_TIMESTAMP" +
		    ")";
	
	private static final String SQL_DELETE_TRASH_TABLE =
	    "DROP TABLE IF EXISTS " + TABLE_NAME_TRASH;
	/**
	 * Bulk import of HashMap items; any other entries are skipped. SEQ may be a String or an
	 * Integer. TIME may be a String, Integer or Long holding epoch milliseconds, or a dateFormat
	 * string as GetWardrobeSkins gives it, which is stored as is; a missing or empty TIME means
	 * now. Items whose image cannot be decoded are skipped, and titles already present are left
	 * as they are.
	 */
	@SuppressWarnings("rawtypes")
	public boolean InsertAllWardrobe( List fNodes)
	{
		try{
			BeginTransaction();
	        String sql = "INSERT OR IGNORE INTO " + TABLE_NAME + " ( title, skin, type, seq, modified, description) " + " VALUES " + " ( ?, ?, ?, ?, ?, ?)";
			// Compiled once and reused for every item. clearBindings after each execute keeps one
			// item's values from carrying into the next.
			SQLiteStatement statement = database.compileStatement(sql);
			for (Object val : fNodes) {
				if(val instanceof HashMap){
					HashMap item = (HashMap) val;
					String title 		= (String)item.get("TITLE");
					String path 		= (String)item.get("PATH");
					String type 		= (String)item.get("TYPE");
					String seq 		 	= "";
					// A SEQ held as an Integer makes the String cast throw ClassCastException, and
					// the handler turns it into its decimal text. SEQ has to end up numeric text
					// for Integer.parseInt below.
					try{
						seq  			= (String)item.get("SEQ");
					}catch(ClassCastException e){
						seq 			= String.valueOf((Integer)item.get("SEQ"));
					}
					String time 		= "";
					try{
						time 			= (String) item.get("TIME");
					}catch(ClassCastException e){
						if(item.get("TIME") instanceof Integer){
							time = String.valueOf((Integer)item.get("TIME"));
						}else if(item.get("TIME") instanceof Long){
							time = String.valueOf((Long)item.get("TIME"));
						}
					}
					Bitmap skinImage  	= null;
			        // A non-empty PATH takes priority over SKIN. SKIN is read as a byte array,
			        // which is the form GetWardrobeSkins returns, together with PATH set to "".
			        if(null != path && path.length()>0){
			        	skinImage = BitmapFactory.decodeFile(path);
			        }else if(item.containsKey("SKIN")){
			        	skinImage = BitmapUtils.getImageFromByteArray((byte[])item.get("SKIN"));
			        }
			        if(skinImage == null){
			        	continue;
			        }
			        
			        // A supplied DESC is stored as is. Otherwise image metadata read from the file
			        // at PATH is stored with its "arm3px" key renamed to "model", or "" when there
			        // is no file or no metadata.
			        if(item.containsKey("DESC")){
			        	statement.bindString(6, (String) item.get("DESC"));
			        }else{
				        if(null!=path && path.length()>0 && BitmapUtils.existMetadata(path)){
									HashMap metadata = BitmapUtils.readImageMetadata(path);
									if(metadata!=null && metadata.containsKey("arm3px")){
										metadata.put("model", metadata.get("arm3px"));
										metadata.remove("arm3px");
							    	}
									Logger.W(Logger.getTag(), "Save wardrobe metadata : " + metadata);
						        	statement.bindString(6, BitmapUtils.getMetaString(metadata));
				        }else{
				        	statement.bindString(6, "");
				        }
			        }
		        	// The decoded bitmap is encoded again, so the stored bytes come from this
		        	// encoder even when SKIN bytes were given.
		        	byte[] skinByte = BitmapUtils.convertBitmapToBytesLoseless(skinImage);
		        	String nowString 	= "";
			        // A string containing '-' is taken as already in dateFormat and stored
			        // unchanged. Any other non-empty string is parsed as epoch milliseconds and
			        // then formatted. Null or "" means now.
			        if(time != null && time.contains("-")){
			        	nowString 			= time;
			        }else if(time != null && !time.contentEquals("")){
			        	Date now 			= DateUtils.toDate(Long.parseLong(time));
					    SimpleDateFormat sdfNow = new SimpleDateFormat(dateFormat);
						nowString 			= sdfNow.format(now);
			        }else{
			        	SimpleDateFormat sdfNow = new SimpleDateFormat(dateFormat);
						nowString 			= sdfNow.format( Long.valueOf(System.currentTimeMillis()));
			        }
			        Logger.W(Logger.getTag(), "Insert skin : " + title + ", " + path + ", " + type + ", " + seq + ", " + nowString);
			        // Negative sequence numbers are clamped, so a SEQ of "-3" is stored as 0.
			        int sequence = Integer.parseInt(seq);
			        if(sequence < 0) sequence = 0;
					statement.bindString(1, title);
					statement.bindBlob(2, skinByte);
					statement.bindString(3, type);
					statement.bindLong(4, sequence);
					statement.bindString(5, nowString);
					// With INSERT OR IGNORE, an item whose title already exists changes nothing
					// and raises no error.
					statement.execute();
					statement.clearBindings();
				}
			}
			statement.close();
			EndTransaction();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	/**
	 * True when a wardrobe row has exactly this title; false for a null database or a null title.
	 * title is the primary key, so at most one row can match.
	 */
	public boolean IsExistTitle(String title){
		boolean result 	 	= false;
		if(database==null) 	return false;
		if(title == null) 	return false;
	    String squery   = "title=?";
	    String[] param  = new String[] { title };
	    String[] column = new String[] { "title"};
	    Cursor mCursor  = database.query(TABLE_NAME, column, squery, param, null, null, null);
        if (mCursor.moveToFirst()){
			while (!mCursor.isAfterLast()){
				result 	= true;
				mCursor.moveToNext();
			}
		}
        mCursor.close();
        Logger.W(Logger.getTag(), "Exist Title :: " + result + " :: " + title);
        return result;
	}
	/**
	 * Decodes the stored bytes for this title and compares them with Bitmap.sameAs, which requires
	 * equal size, configuration and pixels. Returns false when compareImage is null or no row has
	 * the title.
	 */
	public boolean IsSameSkin(String title, Bitmap compareImage){
		boolean result 	 	= false;
		if(compareImage == null) return false;
	    String squery   = "title=?";
	    String[] param  = new String[] { title };
	    String[] column = new String[] { "skin"};
	    Cursor mCursor  = database.query(TABLE_NAME, column, squery, param, null, null, null);
        if (mCursor.moveToFirst()){
			while (!mCursor.isAfterLast()){
				if(compareImage.sameAs(BitmapUtils.getImageFromByteArray(mCursor.getBlob(0)))){
					result = true;
				}
				Logger.W(Logger.getTag(), "Same Skin check " + result);
				mCursor.moveToNext();
			}
		}
        mCursor.close();
        return result;
	}
	/**
	 * Each template row becomes a map with TYPE, SKIN as raw bytes, TIME as the stored string and
	 * DESC, with no TITLE or PATH. Returns null, not an empty list, when the table has no rows.
	 */
	public List GetTemplateSkins(){
		Map item 			= null;
		List result 		= null;
		Cursor mCursor 		= database.rawQuery("SELECT type, skin, modified, description FROM "+ TEMPLATE_TABLE_NAME, null);
		if (mCursor.moveToFirst()){
			while (!mCursor.isAfterLast()){
				if(result==null)result = new ArrayList();
				item = new HashMap();
				item.put("TYPE", mCursor.getString(0)); 
				item.put("SKIN", mCursor.getBlob(1));
				item.put("TIME", mCursor.getString(2)); 
				item.put("DESC", mCursor.getString(3));
				Logger.W(Logger.getTag(), "TEMPLATE SKIN : " + mCursor.getString(0)+ ", " + mCursor.getBlob(1).length + ", "+  mCursor.getString(2) + ", " );
				result.add(item);
				mCursor.moveToNext();
			}
		}
		mCursor.close();
		return result;
	}
	/**
	 * Uses the same map layout as GetTemplateSkins for rows whose type equals the argument
	 * exactly, so "x" and "x_128" are separate rows. String.valueOf turns a null type into the
	 * text "null". Returns null when nothing matches.
	 */
	public List GetTemplateSkinWithType(String type){
		Map item 			= null;
		List result 		= null;
		Cursor mCursor 		= database.rawQuery("SELECT type, skin, modified, description FROM "+ TEMPLATE_TABLE_NAME + " WHERE type = ?", new String[] { String.valueOf(type) });
		if (mCursor.moveToFirst()){
			while (!mCursor.isAfterLast()){
				if(result==null)result = new ArrayList();
				item = new HashMap();
				item.put("TYPE", mCursor.getString(0)); 
				item.put("SKIN", mCursor.getBlob(1));
				item.put("TIME", mCursor.getString(2)); 
				item.put("DESC", mCursor.getString(3));
				Logger.W(Logger.getTag(), "TEMPLATE SKIN : " + mCursor.getString(0)+ ", " + mCursor.getBlob(1).length + ", "+  mCursor.getString(2) + ", " );
				result.add(item);
				mCursor.moveToNext();
			}
		}
		mCursor.close();
		return result;
	}
	/**
	 * Writes one template row. When present, SKIN must be a Bitmap and TIME a Long of epoch
	 * milliseconds; 0 or an absent TIME means now. INSERT OR REPLACE overwrites any row with the
	 * same final type.
	 */
	public void SetTemplateSkin(HashMap item){
		try{
			BeginTransaction();
			String sql = "INSERT OR REPLACE INTO " + TEMPLATE_TABLE_NAME + " ( type, skin, modified, description) " + " VALUES " + " ( ?, ?, ?, ?)";
			SQLiteStatement statement = database.compileStatement(sql);
			String desc 		= "";
			if(item.containsKey("DESC")){
				desc = (String) item.get("DESC");
			}
			String path 		= (String)item.get("PATH");
			String type 		= (String)item.get("TYPE");
			long    time 		= 0;
			if(item.containsKey("TIME")){
				time = (Long)item.get("TIME");
			}

			Bitmap skinImage  	= null;
			if(item.containsKey("SKIN")){
				skinImage = (Bitmap)item.get("SKIN");
			}else if(null != path && path.length()>0){
	        	skinImage = BitmapFactory.decodeFile(path);
	        }
	        // Without an image the method returns quietly with nothing stored, and callers get no
	        // result to check.
	        if(skinImage == null){
	        	statement.close();
	        	return;
	        }
	        // Images 32 pixels high are converted by transformTo64Image before the size check
	        // below.
	        if(skinImage.getHeight() == 32){
	        	skinImage = BitmapUtils.transformTo64Image(skinImage, type);
	        	Logger.W(Logger.getTag(), "Transformed to 64 : " + skinImage.getHeight());
	        }
	        // Only a 128x128 image gets the suffix, so type "x" becomes the key "x_128".
	        if(skinImage.getWidth() == 128 && skinImage.getHeight() == 128){
	        	type+="_128";
	        }
        	byte[] skinByte = BitmapUtils.convertBitmapToBytesLoseless(skinImage);
        	if(skinByte == null || skinByte.length == 0){ statement.close(); return; }
			statement.bindString(1, type);
			statement.bindBlob(2, skinByte);
			Logger.W(Logger.getTag(), " Time : " + time);

        	Date nowDate 			= DateUtils.toDate((time==0)?Calendar.getInstance().getTimeInMillis():time);
		    SimpleDateFormat sdfNow = new SimpleDateFormat(dateFormat, Locale.getDefault());
			String nowString 		= sdfNow.format(nowDate);
			statement.bindString(3, nowString);
			statement.bindString(4, desc);
			Logger.W(Logger.getTag(), "Insert Template item info : " + path + ", " + type + ", " + skinByte.length + ", " + nowString+ ", " + desc);
			statement.execute();
			statement.clearBindings();
			statement.close();
			EndTransaction();
		} catch (SQLiteException e) {
			e.printStackTrace();
            return;
		}
		
	}
	/**
	 * Deletes every template row; returns false only when the delete throws SQLiteException.
	 */
	public boolean ResetTemplateSkins(){
		BeginTransaction();
		try{
	        String sql = "DELETE FROM " + TEMPLATE_TABLE_NAME;
			SQLiteStatement statement = database.compileStatement(sql);
			statement.execute();
			statement.clearBindings();
			statement.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
			EndTransaction();
            return false;
		}
		EndTransaction();
		return true;
	}
	/**
	 * Lists wardrobe rows by seq ascending, with the newest first within one seq. SEQ is an
	 * Integer, TIME is the stored dateFormat string and PATH is "", a layout InsertAllWardrobe
	 * accepts back unchanged. Returns null when the table is empty or when a NullPointerException
	 * or IllegalStateException occurs, for example on a closed database.
	 */
	public List GetWardrobeSkins()	{
		Map fNode 			= null;
		List fNodes 		= null;
		try{
			Cursor mCursor 		= database.rawQuery(	"SELECT title, skin, type, seq, modified, description FROM "+ TABLE_NAME + " ORDER BY seq ASC, modified DESC", null);
			if (mCursor.moveToFirst()){
				while (!mCursor.isAfterLast()){
					if(fNodes==null)fNodes = new ArrayList();
					try{
						fNode = new HashMap();
						fNode.put("TITLE", mCursor.getString(0)); 
						fNode.put("SKIN", mCursor.getBlob(1));
						fNode.put("TYPE", mCursor.getString(2)); 
						fNode.put("SEQ", mCursor.getInt(3));
						fNode.put("TIME", mCursor.getString(4)); 
						fNode.put("DESC", mCursor.getString(5)); 
						fNode.put("PATH", ""); 
						Logger.W(Logger.getTag(), "SKIN : " + mCursor.getString(0)+ ", " + mCursor.getInt(3)+ ", "+  mCursor.getString(4) + ", " + mCursor.getBlob(1).length);
						fNodes.add(fNode);
					} catch (SQLiteException e) {
						e.printStackTrace();
					}
					mCursor.moveToNext();
				}
			}
			mCursor.close();
		}catch(NullPointerException e){
			e.printStackTrace();
			return null;
		}catch(IllegalStateException e2){
			e2.printStackTrace();
			return null;
		}
		return fNodes;
	}
	/**
	 * Decodes each stored image in the same order and passes it through MakeAvatarImage. Rows that
	 * neither decoder can read are skipped. If rows exist but every one fails, the result is an
	 * empty list; an empty table gives null.
	 */
	public List GetWardrobeAvatars()	{
		List fNodes 		= null;
		try{
			Cursor mCursor 		= database.rawQuery(	"SELECT skin FROM "+ TABLE_NAME + " ORDER BY seq ASC, modified DESC", null);
			if (mCursor.moveToFirst()){
				while (!mCursor.isAfterLast()){
					if(fNodes==null)fNodes = new ArrayList();
					// BitmapFactory is tried first, and BitmapUtils.getImageFromByteArray only
					// when it returns null.
					Bitmap skin = BitmapFactory.decodeByteArray(mCursor.getBlob(0), 0, mCursor.getBlob(0).length);
					if(skin == null){
						skin = BitmapUtils.getImageFromByteArray(mCursor.getBlob(0));
					}
					if(skin == null){
						mCursor.moveToNext();
						continue;
					}
					skin = BitmapUtils.MakeAvatarImage(skin);
					fNodes.add(skin);
					mCursor.moveToNext();
				}
			}
			mCursor.close();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
		return fNodes;
	}
	/**
	 * Returns a wardrobe title built from prefix that no row uses, filling the lowest gap in the
	 * numeric suffixes. Each title matching prefix% has prefix removed and is trimmed; an empty
	 * remainder counts as 0 and a non-numeric one is skipped. Example: with "Skin", "Skin 1" and
	 * "Skin 3", the suffixes are 0, 1 and 3, and the result is "Skin 2". With no matching titles,
	 * the result is prefix itself.
	 */
	public String GetTitleSaveWithPrefix(String prefix){
		int 	seq 		= 0;
		List 	fNodes 		= null;
		Cursor 	mCursor 	= null;
		String 	result 		= prefix;
		try {
			String[] columns = new String[] { "title" };
			String whereString = "title like ?";
			String[] param = new String[] { prefix + "%" };
			boolean distinct= true;

			// LIKE ignores ASCII case but the replace below does not. So "SKIN 1", found for the
			// prefix "Skin", keeps its letters after the replace, fails to parse and is skipped.
			mCursor = database.query(distinct, TABLE_NAME, columns, whereString, param, null, null, "length(title) ASC, title ASC", null);
			boolean replaced = false;
			if (mCursor.moveToFirst()) {
				while (!mCursor.isAfterLast()) {
					if (fNodes == null)
						fNodes = new ArrayList();
					String name = mCursor.getString(0).replace(prefix, "").trim();
					try {
						seq = (name.length() > 0) ? Integer.parseInt(name) : 0;
					} catch (NumberFormatException e) {
						e.printStackTrace();
						mCursor.moveToNext();
						continue;
					}
					Logger.W(Logger.getTag(), "Title Name [" + name + "] [" + mCursor.getString(0) + "]" + prefix + " Added " + seq);
					fNodes.add(seq);
					mCursor.moveToNext();
				}
				if (fNodes != null && fNodes.size() > 0) {
					Collections.sort(fNodes, new Comparator() {
						@Override
						public int compare(Object lhs, Object rhs) {
							return ((Integer)lhs - (Integer)rhs);
						}
					});
					// first gap in the sorted suffix numbers
					int ii = 0;
					for (Object n : fNodes) {
						// Example: a single suffix 2 gives ii 0 < 2 at once, and ii 0 adds no
						// number, so the result is the bare prefix.
						if (ii < (Integer) n) {
							result = prefix + ((ii > 0) ? " " + ii : "");
							replaced = true;
							break;
						}
						ii++;
					}
					// When there is no gap, the result is one above the largest suffix, so 0, 1
					// and 2 give prefix + " 3".
					if(!replaced) result += " " + ((Integer) fNodes.get(fNodes.size()-1) + 1);
				}
			}
			mCursor.close();
		} catch (NullPointerException e) {
			e.printStackTrace();
			if(mCursor!=null && !mCursor.isClosed()) {
				mCursor.close();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
			if(mCursor!=null && !mCursor.isClosed()) {
				mCursor.close();
			}
		}

		Logger.W(Logger.getTag(), "Title Name Replaced ["+result+"] "+prefix);
		return result;
	}
	/**
	 * Finds the first wardrobe row, in seq and modified order, whose image bytes hash to gothash
	 * under CommUtils.md5; the comparison is exact text. Returns null for a null or empty hash or
	 * on NullPointerException, and an empty map when no row matches.
	 */
	public Map GetSkinInfoWithHash(String gothash){
		if(null == gothash || gothash.length() == 0) return null;
		Map fNode 			= new HashMap();
		try{
		Cursor mCursor 		= database.rawQuery(	"SELECT title, skin, type, seq, modified, description FROM "+ TABLE_NAME + " ORDER BY seq ASC, modified DESC", null);
		if (mCursor.moveToFirst()){
			while (!mCursor.isAfterLast()){
				byte[] skinByte = mCursor.getBlob(1);
				// Rows without image bytes are skipped before hashing.
				if(skinByte == null || skinByte.length <= 0){
					mCursor.moveToNext();
					continue;
				}
		        String tmpHash 		= CommUtils.md5(skinByte);
				if(gothash.contentEquals(tmpHash)){
					fNode.put("TITLE", mCursor.getString(0)); 
					fNode.put("SKIN", mCursor.getBlob(1));
					fNode.put("TYPE", mCursor.getString(2)); 
					fNode.put("SEQ", mCursor.getInt(3));
					fNode.put("TIME", mCursor.getString(4)); 
					fNode.put("DESC", mCursor.getString(5)); 
					fNode.put("PATH", "");
					break;
				}else{
					Logger.W(Logger.getTag(), "SKIN : " + mCursor.getString(0)+ ", " + mCursor.getInt(3)+ ", "+  mCursor.getString(4) + ", " + mCursor.getBlob(1).length + " :: " + gothash+ " :: "+ tmpHash);
				}
				mCursor.moveToNext();
			}
		}
		mCursor.close();
		}catch(NullPointerException e){
			e.printStackTrace();
			return null;
		}
		return fNode;
	}
	/**
	 * Reads the row with this title. Besides the stored fields, the decoded image is written out
	 * with BitmapUtils.StoreBitmapTemp under the name "tmp", and the returned path is put in PATH.
	 * Returns null for a null title, when no row matches, or on NullPointerException or
	 * OutOfMemoryError.
	 */
	public Map GetSkinInfo(String title) {
		if(title == null) return null;
		Map fNode 			= null;
		try{
		    String squery   = "title=?";
		    String[] param  = new String[] { title };
		    String[] column = new String[] { "title", "skin", "type", "seq", "modified", "description" };
		    Cursor mCursor  = database.query(TABLE_NAME, column, squery, param, null, null, null);
	        if (mCursor.moveToFirst()){
				while (!mCursor.isAfterLast()){
					if(fNode == null){
						fNode = new HashMap();
					}
					fNode.put("TITLE", mCursor.getString(0)); 
					fNode.put("SKIN", mCursor.getBlob(1));
					fNode.put("TYPE", mCursor.getString(2)); 
					fNode.put("SEQ", mCursor.getInt(3));
					fNode.put("TIME", mCursor.getString(4)); 
					fNode.put("DESC", mCursor.getString(5)); 
					// BitmapFactory is tried first, with BitmapUtils as the fallback, as in
					// GetWardrobeAvatars.
					Bitmap skinImage = BitmapFactory.decodeByteArray(mCursor.getBlob(1), 0, mCursor.getBlob(1).length);
					if (skinImage == null) {
						skinImage = BitmapUtils.getImageFromByteArray(mCursor.getBlob(1));
					}
					String path = BitmapUtils.StoreBitmapTemp(skinImage, "tmp",	BitmapUtils.StoreType.Temp);
					fNode.put("PATH", path); 
					mCursor.moveToNext();
				}
			}
	        mCursor.close();
		}catch(NullPointerException e){
			e.printStackTrace();
			return null;
		}catch(OutOfMemoryError e){
			e.printStackTrace();
			return null;
		}
		return fNode;
	}
	/**
	 * Adds one wardrobe row. SEQ must be an Integer; a missing SEQ fails unboxing, and the
	 * NullPointerException handler returns false. SKIN, if present, must be a Bitmap; otherwise
	 * the image is decoded from PATH. Returns true even when the title already exists and INSERT
	 * OR IGNORE skips the row.
	 */
	@SuppressWarnings("rawtypes")
	public boolean InsertSkin(Map item)
	{
		SQLiteStatement statement = null;
		try{
			BeginTransaction();
	        String sql = "INSERT OR IGNORE INTO " + TABLE_NAME + " ( title, skin, type, seq, modified, description) " + " VALUES " + " ( ?, ?, ?, ?, ?, ?)";
			statement = database.compileStatement(sql);
			String title 		= (String) item.get("TITLE");
			String path 		= (String) item.get("PATH");
			String type 		= (String) item.get("TYPE");
			int seq  			= (Integer) item.get("SEQ");
			long    time 		= 0;
			if(item.containsKey("TIME")){
				// TIME may be epoch milliseconds in any type whose text is a number, or a
				// dateFormat string, which is parsed back to milliseconds. A parse failure leaves
				// 0, which means now.
				String timeString = String.valueOf(item.get("TIME"));
				if(!timeString.contains("-")){
					time = Long.valueOf(String.valueOf(item.get("TIME")));
				}else{
					SimpleDateFormat sdfNow = new SimpleDateFormat(dateFormat);
					try {
						Date nowDate 			= sdfNow.parse(timeString);
						time = nowDate.getTime();
					} catch (ParseException e1) {
						e1.printStackTrace();
					}
				}
			}

			Bitmap skinImage  	= null;
			if(item.containsKey("SKIN")){
				skinImage = (Bitmap)item.get("SKIN");
			}else if(null != path && path.length()>0){
	        	skinImage = BitmapFactory.decodeFile(path);
	        }
	        if(skinImage == null){
				Logger.W(Logger.getTag(), "Skin is null " + path);
	        	statement.close();
	        	return false;
	        }
	        // Images 32 pixels high are converted by transformTo64Image before encoding.
	        if(skinImage.getHeight() == 32){
	        	skinImage = BitmapUtils.transformTo64Image(skinImage, type);
	        	Logger.W(Logger.getTag(), "Transformed to 64 : " + skinImage.getHeight());
	        }
        	byte[] skinByte = BitmapUtils.convertBitmapToBytesLoseless(skinImage);
        	if(skinByte == null || skinByte.length == 0){
				Logger.W(Logger.getTag(), "Skin cannot convert byte array");
            	statement.close();
            	return false;
        	}
	        if(seq < 0) seq = 0;
			statement.bindString(1, title);
			statement.bindBlob(2, skinByte);
			statement.bindString(3, type);
			statement.bindLong(4, seq);
			Logger.W(Logger.getTag(), " Time : " + time);

        	Date nowDate 			= DateUtils.toDate((time==0)?Calendar.getInstance().getTimeInMillis():time);
		    SimpleDateFormat sdfNow = new SimpleDateFormat(dateFormat, Locale.getDefault());
			String nowString 		= sdfNow.format(nowDate);
			statement.bindString(5, nowString);
			// A DESC entry wins. Otherwise metadata from the file at PATH is stored with "arm3px"
			// renamed to "model", or "" when there is none.
			if(item.containsKey("DESC")){
				statement.bindString(6, (String) item.get("DESC"));
			}else{
				if(BitmapUtils.existMetadata(path)){
					HashMap metadata = BitmapUtils.readImageMetadata(path);
					if(metadata!=null && metadata.containsKey("arm3px")){
						metadata.put("model", metadata.get("arm3px"));
						metadata.remove("arm3px");
			    	}
					Logger.W(Logger.getTag(), "Save wardrobe metadata : " + metadata);
				   	statement.bindString(6, BitmapUtils.getMetaString(metadata));
				}else{
					statement.bindString(6, "");
				}
			}
			Logger.W(Logger.getTag(), "Insert item info : " + title + ", " + path + ", " + type + ", " + seq + ", " + skinByte.length + ", " + nowString);
			statement.execute();
			statement.clearBindings();
			statement.close();
			EndTransaction();
		} catch (SQLiteException e) {
			// Both handlers close the statement if it was compiled and return false.
			e.printStackTrace();
			if(statement != null) statement.close();
            EndTransaction();
            return false;
		} catch (NullPointerException e) {
			e.printStackTrace();
			e.printStackTrace();
			if(statement != null) statement.close();
			EndTransaction();
            return false;
		}
		return true;
	}
	/**
	 * For the row with this title, sets the description, resets seq to 0 and stamps modified with
	 * now. When no row matches, nothing changes and true is still returned.
	 */
	public boolean UpdateMeta(String title, String description)
	{
		try{
			BeginTransaction();
	        String sql = "UPDATE " + TABLE_NAME + " SET description = ?, seq = 0, modified = ? WHERE title = ?";
			SQLiteStatement statement = database.compileStatement(sql);

			statement.bindString(1, description);
			Date nowDate 			= DateUtils.toDate(System.currentTimeMillis());
		    SimpleDateFormat sdfNow = new SimpleDateFormat(dateFormat, Locale.getDefault());
			String nowString 		= sdfNow.format(nowDate);
			statement.bindString(2, nowString);
			statement.bindString(3, title);
			Logger.W(Logger.getTag(), "Update item info : " + title + ", " + description + ", " + nowString);
			statement.execute();
			statement.clearBindings();
			statement.close();
			EndTransaction();
		} catch (SQLiteException e) {
			e.printStackTrace();
            return false;
		}
		return true;
	}
	/**
	 * Writes the whole row with INSERT OR REPLACE, so an existing title is overwritten and a new
	 * one is inserted. Unlike InsertSkin, TIME must be a Long and 32-pixel-high images are not
	 * converted. A missing DESC replaces the previous description with file metadata or "".
	 */
	public boolean UpdateSkin(Map item)
	{
		try{
			BeginTransaction();
	        String sql = "INSERT OR REPLACE INTO " + TABLE_NAME + " ( title, skin, type, seq, modified, description) " + " VALUES " + " ( ?, ?, ?, ?, ?, ?)";
			SQLiteStatement statement = database.compileStatement(sql);
			String title 		= (String) item.get("TITLE");
			String path 		= (String) item.get("PATH");
			String type 		= (String) item.get("TYPE");
			// SEQ must be present as an Integer; only SQLiteException is handled below.
			int seq  			= (Integer) item.get("SEQ");
			long    time 		= 0;
			if(item.containsKey("TIME")){
				time = (Long) item.get("TIME");
			}

			Bitmap skinImage  	= null;
			if(item.containsKey("SKIN")){
				skinImage = (Bitmap)item.get("SKIN");
			}else if(null != path && path.length()>0){
	        	skinImage = BitmapFactory.decodeFile(path);
	        }
	        if(skinImage == null){
	        	statement.close();
	        	return false;
	        }
        	byte[] skinByte = BitmapUtils.convertBitmapToBytesLoseless(skinImage);
        	if(skinByte == null || skinByte.length == 0){ statement.close(); return false; }
	        if(seq < 0) seq = 0;
			statement.bindString(1, title);
			statement.bindBlob(2, skinByte);
			statement.bindString(3, type);
			statement.bindLong(4, seq);
			Logger.W(Logger.getTag(), " Time : " + time);

        	Date nowDate 			= DateUtils.toDate((time==0)?Calendar.getInstance().getTimeInMillis():time);
		    SimpleDateFormat sdfNow = new SimpleDateFormat(dateFormat, Locale.getDefault());
			String nowString 		= sdfNow.format(nowDate);
			statement.bindString(5, nowString);
			if(item.containsKey("DESC")){
				statement.bindString(6, (String) item.get("DESC"));
			}else{
				if(BitmapUtils.existMetadata(path)){
					HashMap metadata = BitmapUtils.readImageMetadata(path);
					if(metadata!=null && metadata.containsKey("arm3px")){
						metadata.put("model", metadata.get("arm3px"));
						metadata.remove("arm3px");
			    	}
					Logger.W(Logger.getTag(), "Save wardrobe metadata : " + metadata);
				   	statement.bindString(6, BitmapUtils.getMetaString(metadata));
				}else{
					statement.bindString(6, "");
				}
			}
			Logger.W(Logger.getTag(), "Update item info : " + title + ", " + path + ", " + type + ", " + seq + ", " + skinByte.length + ", " + nowString);
			statement.execute();
			statement.clearBindings();
			statement.close();
			EndTransaction();
		} catch (SQLiteException e) {
			e.printStackTrace();
            return false;
		}
		return true;
	}
	/**
	 * Sets seq for each map's TITLE; every item must be a Map with an Integer SEQ. Updates done
	 * before a failure stay applied, and false is returned.
	 */
	@SuppressWarnings("rawtypes")
	public boolean UpdateSkinSeq(List data){
		try {
			BeginTransaction();
			String sql = "UPDATE " + TABLE_NAME + " SET seq = ? WHERE title = ?";
			SQLiteStatement statement = database.compileStatement(sql);
			for(Object o : data){
				Map item = (Map) o;
				int seq = (Integer) item.get("SEQ");
				String title = (String) item.get("TITLE");
				// Bound as a double. The column's INTEGER affinity stores a whole-number real such
				// as 3.0 as the integer 3.
				statement.bindDouble(1, seq);
				statement.bindString(2, title);
				statement.execute();
				statement.clearBindings();
			}
			statement.close();
			EndTransaction();
		} catch (SQLiteException e) {
			e.printStackTrace();
			EndTransaction();
			return false;
		}catch (NullPointerException e) {
			e.printStackTrace();
			EndTransaction();
			return false;
		}
		return true;
	}
	/**
	 * Renames a wardrobe row. If newTitle is already in use, the primary key makes the update
	 * throw SQLiteConstraintException, a kind of SQLiteException, and false is returned with
	 * nothing changed.
	 */
	public boolean UpdateSkinTitle(String oldTitle, String newTitle){
		BeginTransaction();
		try{
			String sql = "UPDATE " + TABLE_NAME + " SET title = ? WHERE title = ?";
			SQLiteStatement statement = database.compileStatement(sql);
			statement.bindString(1, newTitle);
			statement.bindString(2, oldTitle);
			statement.execute();
			statement.clearBindings();
			statement.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
			EndTransaction();
            return false;
		}
		EndTransaction();
		return true;
	}
	/**
	 * Returns true whether or not a row had this title; it returns false only on SQLiteException.
	 */
	public boolean DeleteSkin(String title)
	{
		BeginTransaction();
		try{
	        String sql = "DELETE FROM " + TABLE_NAME + " WHERE title = ?";
			SQLiteStatement statement = database.compileStatement(sql);
			statement.bindString(1, title);
			statement.execute();
			statement.clearBindings();
			statement.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
			EndTransaction();
            return false;
		}
		EndTransaction();
		return true;
	}
	@SuppressWarnings("unused")
	private void DebugWardrobe()
	{
		Cursor mCursor 		= database.rawQuery(	"SELECT title, skin, type, seq, modified, description FROM "+ TABLE_NAME, null);
		if (mCursor.moveToFirst()){
			while (!mCursor.isAfterLast()){
				Logger.W(Logger.getTag(), "ROW : " + mCursor.getString(0)+ ", " + mCursor.getBlob(1).length + ", "+  mCursor.getString(2) + ", " + mCursor.getLong(3)+ ", "+  mCursor.getString(4)+ ", " + mCursor.getString(5));
				mCursor.moveToNext();
			}
		}
		mCursor.close();
	}
	/*
	 * Trash 
	 */
	@SuppressWarnings("rawtypes")
	public List GetTrashSkins()	{
		Map fNode 			= null;
		List fNodes 		= null;
		try{
			Cursor mCursor 		= database.rawQuery(	"SELECT title, skin, type, seq, modified, description FROM "+ TABLE_NAME_TRASH + " ORDER BY seq ASC, modified DESC", null);
			if (mCursor.moveToFirst()){
				while (!mCursor.isAfterLast()){
					if(fNodes==null)fNodes = new ArrayList();
					fNode = new HashMap();
					fNode.put("TITLE", mCursor.getString(0)); 
					fNode.put("SKIN", mCursor.getBlob(1));
					fNode.put("TYPE", mCursor.getString(2)); 
					fNode.put("SEQ", mCursor.getInt(3));
					fNode.put("TIME", mCursor.getString(4)); 
					fNode.put("DESC", mCursor.getString(5)); 
					fNode.put("PATH", ""); 
					Logger.W(Logger.getTag(), "SKIN : " + mCursor.getString(0)+ ", " + mCursor.getInt(3)+ ", "+  mCursor.getString(4) + ", " + mCursor.getBlob(1).length);
					fNodes.add(fNode);
					mCursor.moveToNext();
				}
			}
			mCursor.close();
		}catch(NullPointerException e){
			e.printStackTrace();
			return null;
		}catch(SQLiteException e){
			e.printStackTrace();
			database.execSQL(SQL_CREATE_TRASH_TABLE);
			return GetTrashSkins();
		}
		return fNodes;
	}
	@SuppressWarnings("rawtypes")
	public boolean InsertOrRestoreSkinTrash(Map item, boolean toWardrobe)
	{
		SQLiteStatement statement = null;
		try{
			BeginTransaction();
	        String sql = "INSERT OR IGNORE INTO " + (toWardrobe?TABLE_NAME:TABLE_NAME_TRASH) + " ( title, skin, type, seq, modified, description) " + " VALUES " + " ( ?, ?, ?, ?, ?, ?)";
			statement = database.compileStatement(sql);
			String title 		= (String) item.get("TITLE");
			String path 		= (String) item.get("PATH");
			String type 		= (String) item.get("TYPE");
			int seq  			= (Integer) item.get("SEQ");
			long    time 		= 0;
			if(item.containsKey("TIME")){
				String timeString = String.valueOf(item.get("TIME"));
				if(!timeString.contains("-")){
					time = Long.valueOf(String.valueOf(item.get("TIME")));
				}else{
					SimpleDateFormat sdfNow = new SimpleDateFormat(dateFormat);
					try {
						Date nowDate 			= sdfNow.parse(timeString);
						time = nowDate.getTime();
					} catch (ParseException e1) {
						e1.printStackTrace();
					}
				}
			}
			byte[] skinByte = null;
			if(item.containsKey("SKIN")
					&& item.get("SKIN") instanceof byte[]){
				skinByte = (byte[]) item.get("SKIN");
			}else{
				Bitmap skinImage  	= null;
				if(item.containsKey("SKIN")){
					skinImage = (Bitmap)item.get("SKIN");
				}else if(null != path && path.length()>0){
		        	skinImage = BitmapFactory.decodeFile(path);
		        }
		        if(skinImage == null){
		        	statement.close();
		        	return false;
		        }
		        if(skinImage.getHeight() == 32){
		        	skinImage = BitmapUtils.transformTo64Image(skinImage, type);
		        	Logger.W(Logger.getTag(), "Transformed to 64 : " + skinImage.getHeight());
		        }
	            skinByte = BitmapUtils.convertBitmapToBytesLoseless(skinImage);
			}
        	if(skinByte == null || skinByte.length == 0){ statement.close(); return false; }
	        if(seq < 0) seq = 0;
			statement.bindString(1, title);
			statement.bindBlob(2, skinByte);
			statement.bindString(3, type);
			statement.bindLong(4, seq);
			Logger.W(Logger.getTag(), " Time : " + time);

        	Date nowDate 			= DateUtils.toDate((time==0)?Calendar.getInstance().getTimeInMillis():time);
		    SimpleDateFormat sdfNow = new SimpleDateFormat(dateFormat, Locale.getDefault());
			String nowString 		= sdfNow.format(nowDate);
			statement.bindString(5, nowString);
			if(item.containsKey("DESC")){
				statement.bindString(6, (String) item.get("DESC"));
			}else{
				if(BitmapUtils.existMetadata(path)){
					HashMap metadata = BitmapUtils.readImageMetadata(path);
					if(metadata!=null && metadata.containsKey("arm3px")){
						metadata.put("model", metadata.get("arm3px"));
						metadata.remove("arm3px");
			    	}
					Logger.W(Logger.getTag(), "Save trash metadata : " + metadata);
				   	statement.bindString(6, BitmapUtils.getMetaString(metadata));
				}else{
					statement.bindString(6, "");
				}
			}
			Logger.W(Logger.getTag(), "Insert item info : " + title + ", " + path + ", " + type + ", " + seq + ", " + skinByte.length + ", " + nowString);
			statement.execute();
			statement.clearBindings();
			statement.close();
			EndTransaction();
		} catch (SQLiteException e) {
			e.printStackTrace();
			if(statement != null) statement.close();
            EndTransaction();
            return false;
		} catch (NullPointerException e) {
			e.printStackTrace();
			e.printStackTrace();
			if(statement != null) statement.close();
            EndTransaction();
            return false;
		}
		return true;
	}
	/**
	 * Deletes one trash row; returns true whether or not the title existed.
	 */
	public boolean DeleteTrashSkin(String title)
	{
		BeginTransaction();
		try{
	        String sql = "DELETE FROM " + TABLE_NAME_TRASH + " WHERE title = ?";
			SQLiteStatement statement = database.compileStatement(sql);
			statement.bindString(1, title);
			statement.execute();
			statement.clearBindings();
			statement.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
			EndTransaction();
            return false;
		}
		EndTransaction();
		return true;
	}
	@SuppressWarnings("rawtypes")
	public boolean RestoreSkin(String title) {
		if(title == null) return false;
		Map fNode 			= null;
		try{
		    String squery   = "title=?";
		    String[] param  = new String[] { title };
		    String[] column = new String[] { "title", "skin", "type", "seq", "modified", "description" };
		    Cursor mCursor  = database.query(TABLE_NAME_TRASH, column, squery, param, null, null, null);
	        if (mCursor.moveToFirst()){
				while (!mCursor.isAfterLast()){
					if(fNode == null){
						fNode = new HashMap();
					}
					fNode.put("TITLE", mCursor.getString(0)); 
					fNode.put("SKIN", mCursor.getBlob(1));
					fNode.put("TYPE", mCursor.getString(2)); 
					fNode.put("SEQ", mCursor.getInt(3));
					fNode.put("TIME", mCursor.getString(4)); 
					fNode.put("DESC", mCursor.getString(5)); 
					mCursor.moveToNext();
				}
			}
	        mCursor.close();
		}catch(NullPointerException e){
			e.printStackTrace();
			return false;
		}catch(OutOfMemoryError e){
			e.printStackTrace();
			return false;
		}
		// With no trash row for this title, nothing is moved.
		if(fNode == null) return false;
		String fTitle = String.valueOf(fNode.get("TITLE"));
		if(IsExistTitle(fTitle)) {
			// Example: restoring "Skin" while the wardrobe holds "Skin" and "Skin 1" inserts it as
			// "Skin 2".
			String newTitle = GetTitleSaveWithPrefix(fTitle);
			Logger.W(Logger.getTag(), "Exist.. "+newTitle+" :: "+fTitle);
			fNode.put("TITLE", newTitle);
		}
		// A failed insert leaves the trash row in place.
		if(!InsertOrRestoreSkinTrash(fNode, true)){
			Logger.W(Logger.getTag(), "Failed to insert to wardrobe");
			return false;
		}
		
		BeginTransaction();
		try{
	        // Deletes by the title passed in, which is the trash row's own title even when the
	        // wardrobe copy was renamed.
	        String sql = "DELETE FROM " + TABLE_NAME_TRASH + " WHERE title = ?";
			SQLiteStatement statement = database.compileStatement(sql);
			statement.bindString(1, title);
			statement.execute();
			statement.clearBindings();
			statement.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
			EndTransaction();
            return false;
		}
		EndTransaction();
		return true;
	}
	@SuppressWarnings("rawtypes")
	public boolean TrashSkin(String title) {
		if(title == null) return false;
		Map fNode 			= null;
		try{
		    String squery   = "title=?";
		    String[] param  = new String[] { title };
		    String[] column = new String[] { "title", "skin", "type", "seq", "modified", "description" };
		    Cursor mCursor  = database.query(TABLE_NAME, column, squery, param, null, null, null);
	        if (mCursor.moveToFirst()){
				while (!mCursor.isAfterLast()){
					if(fNode == null){
						fNode = new HashMap();
					}
					fNode.put("TITLE", mCursor.getString(0)); 
					fNode.put("SKIN", mCursor.getBlob(1));
					fNode.put("TYPE", mCursor.getString(2)); 
					fNode.put("SEQ", mCursor.getInt(3));
					fNode.put("TIME", mCursor.getString(4)); 
					fNode.put("DESC", mCursor.getString(5)); 
					mCursor.moveToNext();
				}
			}
	        mCursor.close();
		}catch(NullPointerException e){
			e.printStackTrace();
			return false;
		}catch(OutOfMemoryError e){
			e.printStackTrace();
			return false;
		}
		if(fNode == null) return false;
		String fTitle = String.valueOf(fNode.get("TITLE"));
		if(IsExistTitleInTrash(fTitle)) {
			String newTitle = GetTitleSaveWithPrefixInTrash(fTitle);
			Logger.W(Logger.getTag(), "Exist.. "+newTitle+" :: "+fTitle);
			fNode.put("TITLE", newTitle);
		}
		// If the trash insert fails, the wardrobe row is kept.
		if(!InsertOrRestoreSkinTrash(fNode, false)){
			Logger.W(Logger.getTag(), "Failed to insert to trash");
			return false;
		}
		
		BeginTransaction();
		try{
	        // Deletes the wardrobe row by its original title once the trash copy is in place.
	        String sql = "DELETE FROM " + TABLE_NAME + " WHERE title = ?";
			SQLiteStatement statement = database.compileStatement(sql);
			statement.bindString(1, title);
			statement.execute();
			statement.clearBindings();
			statement.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
			EndTransaction();
            return false;
		}
		EndTransaction();
		return true;
	}

	/**
	 * Trash-table counterpart of IsExistTitle, without the log line.
	 */
	public boolean IsExistTitleInTrash(String title){
		boolean result 	 	= false;
		if(database==null) 	return false;
		if(title == null) 	return false;
	    String squery   = "title=?";
	    String[] param  = new String[] { title };
	    String[] column = new String[] { "title"};
	    Cursor mCursor  = database.query(TABLE_NAME_TRASH, column, squery, param, null, null, null);
        if (mCursor.moveToFirst()){
			while (!mCursor.isAfterLast()){
				result 	= true;
				mCursor.moveToNext();
			}
		}
        mCursor.close();
        return result;
	}

	/**
	 * Trash-table counterpart of GetTitleSaveWithPrefix. It looks for the gap while reading rows
	 * in query order instead of after a sort. Ordering by length and then text puts plain numbers
	 * in numeric order, for example "Skin 9" before "Skin 10", and the in-loop check depends on
	 * that.
	 */
	public String GetTitleSaveWithPrefixInTrash(String prefix){
		int 	seq 		= 0;
		List 	fNodes 		= null;
		Cursor 	mCursor 	= null;
		String 	result 		= prefix;
		try {
			String[] columns = new String[] { "title" };
			String whereString = "title like ?";
			String[] param = new String[] { prefix + "%" };
			boolean distinct = true;
			mCursor = database.query(distinct, TABLE_NAME_TRASH, columns, whereString, param, null, null, "length(title) ASC, title ASC", null);
			boolean replaced = false;
			if (mCursor.moveToFirst()) {
				// counts the rows taken so far; the first suffix above it is a free slot
				int ii = 0;
				while (!mCursor.isAfterLast()) {
					if (fNodes == null)
						fNodes = new ArrayList();
					String name = mCursor.getString(0).replace(prefix, "").trim();
					Logger.W(Logger.getTag(), "Title Name [" + name + "] [" + mCursor.getString(0) + "]" + prefix);
					try {
						seq = (name.length() > 0) ? Integer.parseInt(name) : 0;
					} catch (NumberFormatException e) {
						e.printStackTrace();
						mCursor.moveToNext();
						continue;
					}
					// Example: "Skin", "Skin 1" and "Skin 3" are read in that order and give 0, 1
					// and 3. At ii 2 the value 3 is larger, so the result is "Skin 2".
					if (ii < seq) {
						result = prefix + ((ii > 0) ? " " + ii : "");
						replaced = true;
						break;
					}
					ii++;
					fNodes.add(seq);
					mCursor.moveToNext();
				}
				// When there is no gap, a descending sort puts the largest suffix first and one
				// above it is appended, so 0, 1 and 2 give "Skin 3".
				if (!replaced) {
					if (fNodes != null && fNodes.size() > 0) {
						Collections.sort(fNodes, new Comparator() {
							@Override
							public int compare(Object lhs, Object rhs) {
								return ((Integer) rhs - (Integer) lhs);
							}
						});
						result += " " + ((Integer) fNodes.get(0) + 1);
					}
				}
			}
			mCursor.close();
		} catch (NullPointerException e) {
			e.printStackTrace();
			if(mCursor!=null && !mCursor.isClosed()) {
				mCursor.close();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
			if(mCursor!=null && !mCursor.isClosed()) {
				mCursor.close();
			}
		}
		Logger.W(Logger.getTag(), "Title Name Replaced ["+result+"] "+prefix);
		return result;
	}

}
