/*
 * Stores skin bitmaps with a title, type, order value, timestamp and description text in a SQLite
 * database with three tables: WARDROBE for the active list, TRASH for removed items and
 * TEMPLATE_WARDROBE keyed by type. init builds one shared instance with an app context, and
 * getInstance hands it out and reopens the connection after close(). Every instance method uses
 * that one db field. Writers take loosely typed maps keyed TITLE, PATH, TYPE, SEQ, TIME, SKIN and
 * DESC, turn the image into bytes through BitmapUtils, format the time with one shared pattern and
 * bind the values into compiled statements; readers return maps with the same keys. Moving an item
 * between wardrobe and trash reads the row, picks a free numbered title if the target already has
 * that title, inserts it on the other side and then deletes the source row.
 */
package skin.wardrobe;

import app.util.BitmapUtils;
import app.util.DateUtils;
import app.util.DebugLog;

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

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class WardrobeDatabase {

    /**
     * Process-wide instance, created by init or lazily by getInstance. Both reach the constructor,
     * which reads the static context, so init must have stored a context before the first
     * getInstance call.
     */
    private static WardrobeDatabase database;

    /**
     * helper owns the schema and opens connections; db is the connection every instance method
     * uses, and getInstance replaces it when it finds it closed.
     */
    private DatabaseHelper helper;
    private SQLiteDatabase db;
    /**
     * Application context captured by the first init call; later init calls return without
     * touching it because database is already set.
     */
    private static Context context;

    /**
     * Indexes on title, seq and modified, the columns used for exact-title lookups and for the seq
     * ASC, modified DESC list order; DatabaseHelper.onCreate runs them.
     */
    private static final String[] createIndexSql = {
            "CREATE INDEX IF NOT EXISTS WARDROBE_IDX_1 ON WARDROBE (title)",
            "CREATE INDEX IF NOT EXISTS WARDROBE_IDX_2 ON WARDROBE (seq)",
            "CREATE INDEX IF NOT EXISTS WARDROBE_IDX_3 ON WARDROBE (modified)"
    };

    /**
     * Counterpart run by DatabaseHelper.onUpgrade before the schema is rebuilt; IF EXISTS lets it
     * run on a database that never had these indexes.
     */
    private static final String[] dropIndexSql = {
            "DROP INDEX IF EXISTS WARDROBE_IDX_1",
            "DROP INDEX IF EXISTS WARDROBE_IDX_2",
            "DROP INDEX IF EXISTS WARDROBE_IDX_3"
    };

    /**
     * Fetches one image and decodes it to an ARGB_8888 bitmap. It returns null on a non-200
     * status, a body BitmapFactory cannot decode, or any thrown error, so callers only need a null
     * check.
     */
    private static Bitmap downloadBitmap(String urlString) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();

            // Timeouts in milliseconds: 10 s to connect and 15 s for each read, which caps how
            // long one unreachable host can stall the download loop per attempt.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            // HttpURLConnection follows redirects only within the same protocol, so an https URL
            // redirected to http ends with the redirect status and returns null below.
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Accept", "image/*");
            conn.connect();

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            // try-with-resources closes the stream before the finally block disconnects the
            // connection.
            try (InputStream inputStream = new BufferedInputStream(conn.getInputStream())) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                return BitmapFactory.decodeStream(inputStream, null, options);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Runs on success, on error and on the early non-200 return, releasing the connection
            // in each case.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * Returns the shared instance, building it on first use, and reopens db through the helper if
     * close() was called earlier. If the constructor caught an exception before assigning db,
     * isOpen throws NullPointerException here and the process exits.
     */
    public static synchronized WardrobeDatabase getInstance() {
        if (database == null) {
            database = new WardrobeDatabase();
        }

        try {
            if (!database.db.isOpen()) {
                database.db = database.helper.getWritableDatabase();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            System.exit(0);
        }
        return database;
    }

    /**
     * Package-level accessors that let DatabaseHelper read the index lists, so onCreate and
     * onUpgrade share one set of statements.
     */
    static String[] getCreateIndexSql() {
        return createIndexSql;
    }

    static String[] getDropIndexSql() {
        return dropIndexSql;
    }

    /**
     * Pattern for the modified column. insertItem parses text in this form back to milliseconds,
     * and its zero-padded fixed-width fields make text order match time order, so ORDER BY
     * modified DESC lists newest first.
     */
    private static String dateFormat = "yyyy-MM-dd HH:mm:ss";

    /**
     * Opens or creates the file through the helper, then calls onCreate directly when the file
     * cannot be opened read-only or lacks a WARDROBE table; the IF NOT EXISTS clauses make that
     * extra run harmless. A NullPointerException here starts the app's launch activity with
     * CLEAR_TOP and leaves db unassigned.
     */
    public WardrobeDatabase() {
        try {
            helper = new DatabaseHelper(context);
            db = helper.getWritableDatabase();
            if (!helper.canOpenDatabase(context) || !helper.hasTable("WARDROBE", false, db)) {
                helper.onCreate(db);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            Intent mStartActivity = Application.getAppContext().getPackageManager().getLaunchIntentForPackage(Application.getAppContext().getPackageName());
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Application.getAppContext().startActivity(mStartActivity);
        }

        DebugLog.logWarning(DebugLog.callerTag(), "Database init..");
    }


    private void beginOperation() {
    }

    private void endOperation() {
    }

    /**
     * Stores the context and builds the instance only on the first call; it has to run before
     * getInstance so the helper is constructed with a context.
     */
    public static void init(Context ctx) {
        if (database == null) {
            context = ctx;
            database = new WardrobeDatabase();
        }
    }


    /**
     * Result of the download phase of updateSkinsFromUrls: the id to match, the encoded image
     * bytes to store, and the source JSON text that replaces the matched row's description.
     */
    private static final class SkinEntry {
        final String skinId;
        final byte[] skinData;
        final String metadataJson;

        SkinEntry(String skinId, byte[] skinData, String metadataJson) {
            this.skinId = skinId;
            this.skinData = skinData;
            this.metadataJson = metadataJson;
        }
    }

    /**
     * Writes a wardrobe row with INSERT OR REPLACE, so an existing row with the same title, the
     * primary key, is replaced in full, including seq and description. SEQ must be an Integer and
     * TIME, when present, a Long; a missing SEQ or another boxed type throws out of the method,
     * since only SQLiteException is caught. Returns false when no bitmap is available or it
     * encodes to no bytes.
     */
    public boolean replaceWardrobeItem(Map itemInfo) {
        try {
            beginOperation();
            SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO WARDROBE ( title, skin, type, seq, modified, description)  VALUES  ( ?, ?, ?, ?, ?, ?)");

            String title = (String) ((HashMap) itemInfo).get("TITLE");
            String path = (String) ((HashMap) itemInfo).get("PATH");
            String skinType = (String) ((HashMap) itemInfo).get("TYPE");
            int pos = (Integer) ((HashMap) itemInfo).get("SEQ");
            long timestamp = 0L;
            if (((HashMap) itemInfo).containsKey("TIME")) {
                timestamp = (long) ((HashMap) itemInfo).get("TIME");
            }
            Bitmap skin = null;
            // A SKIN key wins over PATH even when its value is null, which leaves skin null and
            // returns false below.
            if (((HashMap) itemInfo).containsKey("SKIN")) {
                skin = (Bitmap) ((HashMap) itemInfo).get("SKIN");
            } else {
                if (path != null && path.length() > 0) {
                    skin = BitmapFactory.decodeFile(path);
                }
            }

            // Each early exit closes the compiled statement before returning false.
            if (skin == null) {
                stmt.close();
                return false;
            }
            byte[] bytes = BitmapUtils.bitmapToBytes(skin);

            if (bytes == null || bytes.length == 0) {
                stmt.close();
                return false;
            }

            // Negative positions are clamped, e.g. SEQ -3 is stored as 0.
            if (pos < 0) pos = 0;

            stmt.bindString(1, title);
            stmt.bindBlob(2, bytes);
            stmt.bindString(3, skinType);
            stmt.bindLong(4, pos);

            DebugLog.logWarning(DebugLog.callerTag(), " Time : " + timestamp);
            // TIME of 0 or absent means the current time; otherwise the milliseconds are formatted
            // with dateFormat in the default locale.
            Date date = DateUtils.toDate(timestamp == 0 ? Calendar.getInstance().getTimeInMillis() : timestamp);
            SimpleDateFormat df = new SimpleDateFormat(dateFormat, Locale.getDefault());
            String formattedDate = df.format(date);

            stmt.bindString(5, formattedDate);

            // An explicit DESC, even an empty one, is stored as given. Otherwise the description
            // comes from the XMP packet in the file at PATH, with the key arm3px renamed to model
            // before the packet is rebuilt, or an empty string when the file has none.
            if (((HashMap) itemInfo).containsKey("DESC")) {
                String desc = (String) ((HashMap) itemInfo).get("DESC");
                stmt.bindString(6, desc);
            } else {
                // XMP 존재 여부 확인.
                if (BitmapUtils.hasXmpMetadata(path)) {
                    HashMap meta = BitmapUtils.readXmpMetadata(path);
                    if (meta != null) {
                        if (meta.containsKey("arm3px")) {
                            meta.put("model", meta.get("arm3px"));
                            meta.remove("arm3px");
                        }
                    }
                    DebugLog.logWarning(DebugLog.callerTag(), "Save wardrobe metadata : " + meta);
                    stmt.bindString(6, BitmapUtils.buildXmpPacket(meta));
                } else {
                    stmt.bindString(6, "");
                }

            }

            DebugLog.logWarning(DebugLog.callerTag(), "Update item info : "
                    + title + ", " + path + ", " + skinType + ", " + pos + ", " + bytes.length + ", " + formattedDate);
            stmt.execute();
            stmt.clearBindings();
            stmt.close();
            endOperation();
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Sets seq for each map's TITLE in list order, one UPDATE per entry through a single compiled
     * statement. Titles not in the table change nothing. A map without SEQ makes the Integer
     * unboxing throw, which returns false after the earlier entries have already been written,
     * since no transaction wraps the loop.
     */
    public boolean updateSequences(List skins) {
        try {
            beginOperation();
            SQLiteStatement stmt = db.compileStatement("UPDATE WARDROBE SET seq = ? WHERE title = ?");

            for (Object _skin : skins) {
                HashMap skin = (HashMap) _skin;
                int seq = (Integer) skin.get("SEQ");
                String title = (String) skin.get("TITLE");
                stmt.bindDouble(1, seq);
                stmt.bindString(2, title);
                stmt.execute();
                stmt.clearBindings();
            }
            stmt.close();
            endOperation();
        } catch (SQLiteException e) {
            e.printStackTrace();
            endOperation();
            return false;
        } catch (NullPointerException e) {
            e.printStackTrace();
            endOperation();
            return false;
        }
        return true;
    }

    /**
     * Renames by primary key. If newTitle is already taken, SQLite raises a constraint error,
     * which is a SQLiteException, and the method returns false; an unknown oldTitle updates
     * nothing and still returns true.
     */
    public boolean renameItem(String oldTitle, String newTitle) {

        beginOperation();
        try {
            SQLiteStatement stmt = db.compileStatement("UPDATE WARDROBE SET title = ? WHERE title = ?");

            stmt.bindString(1, newTitle);
            stmt.bindString(2, oldTitle);
            stmt.execute();
            stmt.clearBindings();
            stmt.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
            endOperation();
            return false;
        }
        endOperation();
        return true;
    }

    /**
     * Closes only the connection; the instance stays cached and getInstance reopens db on its next
     * call.
     */
    public void close() {
        if (db != null && db.isOpen()) {
            db.close();
            DebugLog.logWarning(DebugLog.callerTag(), "Close database");
        }
    }


    /**
     * Deletes by exact title and returns true whether or not a row matched; false only on a
     * SQLiteException.
     */
    public boolean deleteWardrobeItem(String itemId) {
        beginOperation();
        try {
            SQLiteStatement stmt = db.compileStatement("DELETE FROM WARDROBE WHERE title = ?");
            stmt.bindString(1, itemId);
            stmt.execute();
            stmt.clearBindings();
            stmt.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
            endOperation();
            return false;
        }
        endOperation();
        return true;
    }

    /**
     * Same as deleteWardrobeItem against TRASH; a title that is not there still gives true.
     */
    public boolean deleteTrashItem(String itemId) {
        beginOperation();
        try {
            SQLiteStatement stmt = db.compileStatement("DELETE FROM TRASH WHERE title = ?");
            stmt.bindString(1, itemId);
            stmt.execute();
            stmt.clearBindings();
            stmt.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
            endOperation();
            return false;
        }
        endOperation();
        return true;
    }


    /**
     * Loads one wardrobe row by exact title into a map with the usual keys plus PATH, the value
     * BitmapUtils.saveToCacheDir returns after writing the decoded image under the name tmp.
     * Returns null for a null id, for no match, or when decoding runs out of memory.
     */
    public Map getWardrobeItem(String itemId) {
        if (itemId == null) return null;

        Map item = null;
        String[] columns = new String[]{"title", "skin", "type", "seq", "modified", "description"};
        try {
            Cursor cursor = db.query("WARDROBE", columns, "title=?", new String[]{itemId}, null, null, null);

            if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                item = new HashMap();
                item.put("TITLE", cursor.getString(0));
                item.put("SKIN", cursor.getBlob(1));
                item.put("TYPE", cursor.getString(2));
                item.put("SEQ", cursor.getInt(3));
                item.put("TIME", cursor.getString(4));
                item.put("DESC", cursor.getString(5));
                // The blob is tried first as a compressed image and then as raw pixel data through
                // BitmapUtils.decodeRawPixels, covering blobs BitmapFactory cannot decode.
                Bitmap bitmap = BitmapFactory.decodeByteArray(cursor.getBlob(1), 0, cursor.getBlob(1).length);
                if (bitmap == null) {
                    bitmap = BitmapUtils.decodeRawPixels(cursor.getBlob(1));
                }
                item.put("PATH", BitmapUtils.saveToCacheDir(bitmap, "tmp", BitmapUtils.StorageFolder.Temp));
                cursor.moveToNext();
            }
            cursor.close();
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }

        return item;
    }

    /**
     * Reads every template row. Returns null rather than an empty list when the table has no rows,
     * so callers must check for null; the maps carry no TITLE or PATH key.
     */
    public List getTemplateItems() {
        List items = null;

        Cursor cursor = db.rawQuery("SELECT type, skin, modified, description FROM TEMPLATE_WARDROBE", null);
        if (cursor.moveToFirst()) {

            while (!cursor.isAfterLast()) {
                if (items == null) {
                    items = new ArrayList();
                }

                HashMap item = new HashMap();
                item.put("TYPE", cursor.getString(0));
                item.put("SKIN", cursor.getBlob(1));
                item.put("TIME", cursor.getString(2));
                item.put("DESC", cursor.getString(3));

                DebugLog.logWarning(DebugLog.callerTag(), "TEMPLATE SKIN : " + cursor.getString(0) + ", " + cursor.getBlob(1).length + ", " + cursor.getString(2) + ", ");
                items.add(item);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return items;
    }

    /**
     * 같은 이름이 없는 제목을 반환. 없으면, 원래이름 그대로.
     */
    public String findUniqueWardrobeTitle(String title) {
        // Builds a free title by numbering. Every existing title that starts with title and whose
        // remainder is empty or an integer adds a number, 0 for the bare name, and the smallest
        // gap wins. Example: rows Skin, Skin 1 and Skin 3 give [0, 1, 3] and the result Skin 2.
        // Rows Skin 1 alone give Skin unchanged because 0 is free. No matching rows, or a database
        // error, return title as it came in.
        String origin = title;
        List replaceables = null;
        Cursor cursor = null;
        try {
            // Shorter titles come first, so the bare name precedes numbered ones; the numbers are
            // sorted again below, so the gap search does not depend on this order.
            String order_by = "length(title) ASC, title ASC";
            String[] columns = new String[]{"title"};
            // Prefix match through LIKE. A % or _ inside title acts as a wildcard, and SQLite's
            // LIKE ignores ASCII case, so such rows can reach the loop; they are dropped there
            // when their remainder is not an integer.
            String[] selectionArgs = new String[]{title + "%"};
            cursor = db.query(true, "WARDROBE", columns, "title like ?", selectionArgs, null, null, order_by, null);
            if (cursor.moveToFirst()) {
                int count = 0;
                while (!cursor.isAfterLast()) {
                    if (replaceables == null) {
                        replaceables = new ArrayList();
                    }

                    // replace strips every occurrence of the base name, not just the prefix, and
                    // trim removes the separating space; e.g. Skin 12 leaves 12, while Skin X
                    // leaves X and is skipped.
                    String replaced = cursor.getString(0).replace(origin, "").trim();
                    int currValue = 0;
                    if (replaced.length() > 0) {
                        try {
                            currValue = Integer.parseInt(replaced);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            cursor.moveToNext();
                            continue;
                        }
                    }
                    DebugLog.logWarning(DebugLog.callerTag(), "Title Name [" + replaced + "] [" + cursor.getString(0) + "]" + origin + " Added " + currValue);
                    replaceables.add(currValue);
                    cursor.moveToNext();
                }

                if (replaceables != null && replaceables.size() > 0) {
                    Collections.sort(replaceables, new Comparator() {
                        @Override
                        public int compare(Object a, Object b) {
                            int n1 = (Integer) a;
                            int n2 = (Integer) b;
                            return n1 - n2;
                        }
                    });

                    // Walks the sorted numbers with count as the expected next value; the first
                    // number above count marks a gap at count. A gap at 0 means the bare name is
                    // free, so no suffix is added.
                    boolean done = false;
                    for (Object number : replaceables) {
                        if ((Integer) number > count) {
                            if (count > 0) {
                                origin += " " + count;
                            }
                            done = true;
                            break;
                        }
                        count++;
                    }

                    // Try to find max number.
                    if (!done) {
                        // No gap was found, so the largest number plus one is used, e.g. [0, 1, 2]
                        // gives Skin 3. Duplicates such as [0, 1, 1] also end here and give Skin
                        // 2.
                        origin += " " + ((Integer) replaceables.get(replaceables.size() - 1) + 1);
                    }
                }
            }
            cursor.close();
        } catch (NullPointerException e) {
            e.printStackTrace();
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            origin = title;
        } catch (SQLiteException e) {
            e.printStackTrace();
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            origin = title;
        }

        DebugLog.logWarning(DebugLog.callerTag(), "Title Name Replaced [" + origin + "] " + title);

        return origin;
    }

    /**
     * Trash variant of the numbering search that decides inside the cursor loop instead of after
     * sorting. count advances once per accepted row, and the first row whose number exceeds count
     * decides the suffix. Example: Skin, Skin 1 and Skin 3 read as 0, 1, 3; at the third row count
     * is 2, so the result is Skin 2. Rows with a non-integer remainder are skipped without
     * advancing count.
     */
    public String findUniqueTrashTitle(String title) {
        String origin = title;
        List replaceables = null;
        Cursor cursor = null;

        try {
            // Length first keeps numeric order across digit counts, e.g. Skin 9 before Skin 10,
            // which the in-loop gap check depends on, because it never sorts the rows it has seen
            // before deciding.
            String order_by = "length(title) ASC, title ASC";
            String[] columns = new String[]{"title"};
            String[] selectionArgs = new String[]{title + "%"};
            cursor = db.query(true, "TRASH", columns, "title like ?", selectionArgs, null, null, order_by, null);

            if (cursor.moveToFirst()) {
                int count = 0;
                boolean found = false;
                while (!cursor.isAfterLast()) {
                    if (replaceables == null) {
                        replaceables = new ArrayList();
                    }

                    String replaced = cursor.getString(0).replace(origin, "").trim();
                    DebugLog.logWarning(DebugLog.callerTag(), "Title Name [" + replaced + "] [" + cursor.getString(0) + "]" + origin);
                    int currValue = 0;
                    if (replaced.length() > 0) {
                        try {
                            currValue = Integer.parseInt(replaced);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            cursor.moveToNext();
                            continue;
                        }
                    }
                    // A number above the count of rows accepted so far means some smaller number
                    // is missing. When that happens at count 0, the bare name is free and is kept.
                    if (count < currValue) {
                        if (count > 0) {
                            origin += " " + count;
                        }
                        found = true;
                        break;
                    }

                    replaceables.add(currValue);
                    cursor.moveToNext();
                    count++;
                }

                // Try to find max number.
                if (!found && replaceables != null && replaceables.size() > 0) {
                    // Reached only when no gap was seen; sorting in descending order puts the
                    // largest number first, e.g. Skin and Skin 1 give [1, 0] and the result Skin
                    // 2.
                    Collections.sort(replaceables, new Comparator() {
                        @Override
                        public int compare(Object a, Object b) {
                            int n1 = (Integer) a;
                            int n2 = (Integer) b;
                            return n2 - n1;
                        }
                    });

                    origin += " " + ((Integer) replaceables.get(0) + 1);
                }
            }
            cursor.close();
        } catch (NullPointerException e) {
            e.printStackTrace();
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            origin = title;
        } catch (SQLiteException e) {
            e.printStackTrace();
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            origin = title;
        }

        DebugLog.logWarning(DebugLog.callerTag(), "Title Name Replaced [" + origin + "] " + title);

        return origin;
    }

    /**
     * Lists trash rows by seq and then newest modified, with SKIN as the raw blob and PATH as an
     * empty string. Returns null when there are no rows. A SQLiteException, such as a missing
     * TRASH table, creates the table and runs the query again.
     */
    public List getTrashItems() {
        List items = null;

        try {
            Cursor cursor = db.rawQuery("SELECT title, skin, type, seq, modified, description FROM TRASH ORDER BY seq ASC, modified DESC", null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    if (items == null) {
                        items = new ArrayList();
                    }

                    HashMap item = new HashMap();
                    item.put("TITLE", cursor.getString(0));
                    item.put("SKIN", cursor.getBlob(1));
                    item.put("TYPE", cursor.getString(2));
                    item.put("SEQ", cursor.getInt(3));
                    item.put("TIME", cursor.getString(4));
                    item.put("DESC", cursor.getString(5));
                    item.put("PATH", "");

                    DebugLog.logWarning(DebugLog.callerTag(), "SKIN : " + cursor.getString(0) + ", " + cursor.getInt(3) + ", " + cursor.getString(4) + ", " + cursor.getBlob(1).length);
                    items.add(item);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return items;
        } catch (NullPointerException e) {
            e.printStackTrace();

            return null;
        } catch (SQLiteException e) {
            e.printStackTrace();

            // Same layout as WARDROBE in DatabaseHelper.onCreate, so rows can move between the two
            // tables through insertItem.
            db.execSQL("CREATE TABLE IF NOT EXISTS TRASH (title TEXT PRIMARY KEY,skin BLOB,type TEXT,seq int,"
                    + "description TEXT,"
                    + "modified datetime DEFAULT CURRENT_TIMESTAMP"
                    + ")");

            return getTrashItems();
        }
    }

    /**
     * Returns avatar bitmaps from BitmapUtils.makeAvatar in the same seq, modified order as
     * getAllWardrobeItems. Rows whose blob decodes in neither form, or whose avatar is null, are
     * skipped, so positions in this list can differ from positions in the item list. Returns null
     * when the table has no rows.
     */
    public List getWardrobeSkins() {
        List skins = null;

        try {
            String query = "SELECT skin FROM WARDROBE ORDER BY seq ASC, modified DESC";

            Cursor cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    if (skins == null) {
                        skins = new ArrayList();
                    }
                    Bitmap bitmap = BitmapFactory.decodeByteArray(cursor.getBlob(0), 0, cursor.getBlob(0).length);
                    if (bitmap == null) {
                        bitmap = BitmapUtils.decodeRawPixels(cursor.getBlob(0));
                    }

                    if (bitmap != null) {
                        Bitmap thumb = BitmapUtils.makeAvatar(bitmap);
                        if (thumb != null)
                            skins.add(thumb);
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return skins;
    }

    /**
     * Reads every wardrobe row into maps in display order, leaving the images undecoded. Returns
     * null for an empty table or a cursor error; the finally block closes the cursor on every
     * path.
     */
    public List getAllWardrobeItems() {
        List items = null;
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT title, skin, type, seq, modified, description FROM WARDROBE ORDER BY seq ASC, modified DESC", null);
            // The list is created on the first row, so an empty table yields null rather than an
            // empty list.
            if (cursor.moveToFirst()) {
                items = new ArrayList();
                while (!cursor.isAfterLast()) {
                    // A row that fails to read is logged and skipped, and the loop still advances
                    // the cursor.
                    try {
                        HashMap item = new HashMap();
                        item.put("TITLE", cursor.getString(0));
                        byte[] skinData = cursor.getBlob(1);
                        item.put("SKIN", skinData);
                        item.put("TYPE", cursor.getString(2));
                        item.put("SEQ", cursor.getInt(3));
                        item.put("TIME", cursor.getString(4));
                        item.put("DESC", cursor.getString(5));
                        item.put("PATH", "");

                        // A NULL skin column gives a null blob, so 0 is logged as its size.
                        int skinSize = skinData != null ? skinData.length : 0;

                        DebugLog.logWarning(DebugLog.callerTag(), "SKIN : " + cursor.getString(0) + ", " + cursor.getInt(3) + ", " + cursor.getString(4) + ", " + skinSize);
                        items.add(item);
                    } catch (SQLiteException e) {
                        // Skip the row that cannot be read.
                        e.printStackTrace();
                    }
                    cursor.moveToNext();
                }
            }
        } catch (NullPointerException | IllegalStateException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return items;
    }

    /**
     * Bulk insert with INSERT OR IGNORE, so a map whose TITLE already exists leaves the stored row
     * untouched. Entries that are not HashMaps, or that yield no bitmap, are skipped. SEQ must be
     * a numeric String or an Integer; TIME a numeric String, Integer or Long, with any other
     * non-null type meaning now. A missing TIME key or non-numeric text throws out of the method,
     * leaving later maps unwritten.
     */
    public boolean importItems(List skins) {
        try {
            beginOperation();
            SQLiteStatement stmt = db.compileStatement("INSERT OR IGNORE INTO WARDROBE ( title, skin, type, seq, modified, description)  VALUES  ( ?, ?, ?, ?, ?, ?)");

            for (Object _skin : skins) {
                if (!(_skin instanceof HashMap)) continue;
                HashMap skin = (HashMap) _skin;
                String title = (String) skin.get("TITLE");
                String path = (String) skin.get("PATH");
                String skinType = (String) skin.get("TYPE");
                String strPos;
                // A boxed number fails the String cast with ClassCastException, and the catch
                // turns it into text; both forms end in Integer.parseInt below.
                try {
                    strPos = (String) skin.get("SEQ");
                } catch (ClassCastException e) {
                    strPos = String.valueOf((Integer) skin.get("SEQ"));
                }
                String strTime;
                try {
                    strTime = (String) skin.get("TIME");
                } catch (ClassCastException e) {
                    if (skin.get("TIME") instanceof Integer) {
                        strTime = String.valueOf((Integer) skin.get("TIME"));
                    } else if (skin.get("TIME") instanceof Long) {
                        strTime = String.valueOf((Long) skin.get("TIME"));
                    } else {
                        strTime = "";
                    }
                }
                Bitmap bitmap = null;
                // PATH wins over SKIN. SKIN here must be raw pixel bytes for decodeRawPixels;
                // unlike getWardrobeItem, no compressed-image decode is tried first.
                if (path != null && path.length() > 0) {
                    bitmap = BitmapFactory.decodeFile(path);
                } else {
                    if (skin.containsKey("SKIN")) {
                        bitmap = BitmapUtils.decodeRawPixels((byte[]) skin.get("SKIN"));
                    }
                }

                if (bitmap == null) continue;

                // Column 6 is bound before the others. Skipped maps leave the loop before anything
                // is bound, and clearBindings after each execute keeps one map's values from
                // reaching the next.
                if (skin.containsKey("DESC")) {
                    String desc = (String) skin.get("DESC");
                    stmt.bindString(6, desc);
                } else {
                    // XMP 존재 여부 확인.
                    if (path != null && path.length() > 0 && BitmapUtils.hasXmpMetadata(path)) {
                        HashMap meta = BitmapUtils.readXmpMetadata(path);
                        if (meta != null) {
                            if (meta.containsKey("arm3px")) {
                                meta.put("model", meta.get("arm3px"));
                                meta.remove("arm3px");
                            }
                        }

                        DebugLog.logWarning(DebugLog.callerTag(), "Save wardrobe metadata : " + meta);
                        stmt.bindString(6, BitmapUtils.buildXmpPacket(meta));
                    } else {
                        stmt.bindString(6, "");
                    }
                }

                byte[] bytes = BitmapUtils.bitmapToBytes(bitmap);

                String formattedDate;
                // An empty time string means now; non-empty text must be epoch milliseconds.
                // SimpleDateFormat without a locale argument uses the default locale, as the other
                // writers do.
                if (!strTime.contentEquals("")) {
                    Date date = DateUtils.toDate(Long.parseLong(strTime));
                    SimpleDateFormat df = new SimpleDateFormat(dateFormat);
                    formattedDate = df.format(date);
                } else {
                    SimpleDateFormat df = new SimpleDateFormat(dateFormat);
                    formattedDate = df.format(System.currentTimeMillis());
                }

                DebugLog.logWarning(DebugLog.callerTag(), "Insert skin : "
                        + title + ", " + path + ", " + skinType + ", " + strPos + ", " + formattedDate);

                // Parsed after the description is bound and clamped to 0 like the other writers.
                int pos = Integer.parseInt(strPos);
                if (pos < 0) pos = 0;

                stmt.bindString(1, title);
                stmt.bindBlob(2, bytes);
                stmt.bindString(3, skinType);
                stmt.bindLong(4, pos);
                stmt.bindString(5, formattedDate);
                stmt.execute();
                stmt.clearBindings();
            }
            stmt.close();
            endOperation();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Insert used by moveToTrash and restoreFromTrash, targeting WARDROBE or TRASH. With INSERT OR
     * IGNORE an existing title keeps its row and the method still returns true, so those callers
     * pick a free title first. It accepts the shapes they read back from a table: TIME as
     * dateFormat text or as milliseconds, and SKIN as stored bytes or as a Bitmap.
     */
    public boolean insertItem(Map itemInfo, boolean to_wardrobe) {
        String table = (to_wardrobe ? "WARDROBE" : "TRASH");
        try {
            beginOperation();
            SQLiteStatement stmt = db.compileStatement("INSERT OR IGNORE INTO " + table + " ( title, skin, type, seq, modified, description)  VALUES  ( ?, ?, ?, ?, ?, ?)");

            String title = (String) ((HashMap) itemInfo).get("TITLE");
            String path = (String) ((HashMap) itemInfo).get("PATH");
            String skinType = (String) ((HashMap) itemInfo).get("TYPE");
            int pos = (Integer) ((HashMap) itemInfo).get("SEQ");
            long timestamp = 0L;
            if (((HashMap) itemInfo).containsKey("TIME")) {
                // A dash marks dateFormat text, as read from the modified column, which is parsed
                // back to milliseconds; a parse failure leaves 0, meaning now. Other text goes
                // through Long.valueOf, so non-numeric text without a dash throws
                // NumberFormatException, which neither catch clause covers.
                String strTime = String.valueOf(((HashMap) itemInfo).get("TIME"));
                if (strTime.contains("-")) {
                    SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

                    try {
                        Date date = formatter.parse(strTime);
                        timestamp = date.getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    timestamp = Long.valueOf(String.valueOf(((HashMap) itemInfo).get("TIME")));
                }
            }
            Bitmap skin = null;
            byte[] bytes;

            // Stored bytes are kept as they are, so a row moved between tables keeps its exact
            // blob; only Bitmap input is rebuilt and re-encoded.
            if (((HashMap) itemInfo).containsKey("SKIN") && ((HashMap) itemInfo).get("SKIN") instanceof byte[]) {
                bytes = (byte[]) ((HashMap) itemInfo).get("SKIN");
            } else {
                if (((HashMap) itemInfo).containsKey("SKIN")) {
                    skin = (Bitmap) ((HashMap) itemInfo).get("SKIN");
                } else if (path != null && path.length() > 0) {
                    skin = BitmapFactory.decodeFile(path);
                }

                if (skin == null) {
                    stmt.close();
                    return false;
                }

                // Bitmaps 32 pixels high are passed with their type through
                // BitmapUtils.buildSkinPreview before encoding, and the log line reports the
                // resulting height.
                if (skin.getHeight() == 32) {
                    skin = BitmapUtils.buildSkinPreview(skin, skinType);
                    DebugLog.logWarning(DebugLog.callerTag(), "Transformed to 64 : " + skin.getHeight());
                }

                bytes = BitmapUtils.bitmapToBytes(skin);
            }

            if (bytes == null || bytes.length == 0) {
                stmt.close();
                return false;
            }

            if (pos < 0) pos = 0;

            stmt.bindString(1, title);
            stmt.bindBlob(2, bytes);
            stmt.bindString(3, skinType);
            stmt.bindLong(4, pos);

            DebugLog.logWarning(DebugLog.callerTag(), " Time : " + timestamp);
            Date date = DateUtils.toDate(timestamp == 0 ? Calendar.getInstance().getTimeInMillis() : timestamp);
            SimpleDateFormat df = new SimpleDateFormat(dateFormat, Locale.getDefault());
            String formattedDate = df.format(date);

            stmt.bindString(5, formattedDate);

            if (((HashMap) itemInfo).containsKey("DESC")) {
                String desc = (String) ((HashMap) itemInfo).get("DESC");
                stmt.bindString(6, desc);
            } else {
                // XMP 존재 여부 확인.
                if (BitmapUtils.hasXmpMetadata(path)) {
                    HashMap meta = BitmapUtils.readXmpMetadata(path);
                    if (meta != null) {
                        if (meta.containsKey("arm3px")) {
                            meta.put("model", meta.get("arm3px"));
                            meta.remove("arm3px");
                        }
                    }
                    DebugLog.logWarning(DebugLog.callerTag(), "Save trash metadata : " + meta);

                    stmt.bindString(6, BitmapUtils.buildXmpPacket(meta));
                } else {
                    stmt.bindString(6, "");
                }

            }

            DebugLog.logWarning(DebugLog.callerTag(), "Insert item info : "
                    + title + ", " + path + ", " + skinType + ", " + pos + ", " + bytes.length + ", " + formattedDate);
            stmt.execute();
            stmt.clearBindings();
            stmt.close();
            endOperation();
        } catch (SQLiteException e) {
            e.printStackTrace();
            endOperation();
            return false;
        } catch (NullPointerException e) {
            e.printStackTrace();
            e.printStackTrace();

            endOperation();
            return false;
        }

        return true;
    }

    /**
     * Wardrobe-only insert behind saveSkin. Unlike insertItem, SKIN must be a Bitmap: a byte array
     * there throws ClassCastException, which neither catch clause covers. With INSERT OR IGNORE an
     * existing title is left as it is and the method still returns true, so callers needing a new
     * row should check existsInWardrobe or use findUniqueWardrobeTitle first.
     */
    public boolean insertWardrobeItem(Map itemInfo) {
        String table = "WARDROBE";
        try {
            beginOperation();
            SQLiteStatement stmt = db.compileStatement("INSERT OR IGNORE INTO " + table + " ( title, skin, type, seq, modified, description)  VALUES  ( ?, ?, ?, ?, ?, ?)");

            String title = (String) ((HashMap) itemInfo).get("TITLE");
            String path = (String) ((HashMap) itemInfo).get("PATH");
            String skinType = (String) ((HashMap) itemInfo).get("TYPE");
            int pos = (Integer) ((HashMap) itemInfo).get("SEQ");
            long timestamp = 0L;
            if (((HashMap) itemInfo).containsKey("TIME")) {
                String strTime = String.valueOf(((HashMap) itemInfo).get("TIME"));
                if (strTime.contains("-")) {
                    SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

                    try {
                        Date date = formatter.parse(strTime);
                        timestamp = date.getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    timestamp = Long.valueOf(String.valueOf(((HashMap) itemInfo).get("TIME")));
                }
            }
            Bitmap skin = null;
            byte[] bytes;

            if (((HashMap) itemInfo).containsKey("SKIN")) {
                skin = (Bitmap) ((HashMap) itemInfo).get("SKIN");
            } else if (path != null && path.length() > 0) {
                skin = BitmapFactory.decodeFile(path);
            }

            if (skin == null) {
                DebugLog.logWarning(DebugLog.callerTag(), "Skin is null " + path);
                stmt.close();
                return false;
            }

            if (skin.getHeight() == 32) {
                skin = BitmapUtils.buildSkinPreview(skin, skinType);
                DebugLog.logWarning(DebugLog.callerTag(), "Transformed to 64 : " + skin.getHeight());
            }

            bytes = BitmapUtils.bitmapToBytes(skin);


            if (bytes == null || bytes.length == 0) {
                DebugLog.logWarning(DebugLog.callerTag(), "Skin cannot convert byte array");
                stmt.close();
                return false;
            }

            if (pos < 0) pos = 0;

            stmt.bindString(1, title);
            stmt.bindBlob(2, bytes);
            stmt.bindString(3, skinType);
            stmt.bindLong(4, pos);

            DebugLog.logWarning(DebugLog.callerTag(), " Time : " + timestamp);
            Date date = DateUtils.toDate(timestamp == 0 ? Calendar.getInstance().getTimeInMillis() : timestamp);
            SimpleDateFormat df = new SimpleDateFormat(dateFormat, Locale.getDefault());
            String formattedDate = df.format(date);

            stmt.bindString(5, formattedDate);

            if (((HashMap) itemInfo).containsKey("DESC")) {
                String desc = (String) ((HashMap) itemInfo).get("DESC");
                stmt.bindString(6, desc);
            } else {
                // XMP 존재 여부 확인.
                if (BitmapUtils.hasXmpMetadata(path)) {
                    HashMap meta = BitmapUtils.readXmpMetadata(path);
                    if (meta != null) {
                        if (meta.containsKey("arm3px")) {
                            meta.put("model", meta.get("arm3px"));
                            meta.remove("arm3px");
                        }
                    }
                    DebugLog.logWarning(DebugLog.callerTag(), "Save wardrobe metadata : " + meta);

                    stmt.bindString(6, BitmapUtils.buildXmpPacket(meta));
                } else {
                    stmt.bindString(6, "");
                }

            }

            DebugLog.logWarning(DebugLog.callerTag(), "Insert item info : "
                    + title + ", " + path + ", " + skinType + ", " + pos + ", " + bytes.length + ", " + formattedDate);
            stmt.execute();
            stmt.clearBindings();
            stmt.close();
            endOperation();
        } catch (SQLiteException e) {
            e.printStackTrace();
            endOperation();
            return false;
        } catch (NullPointerException e) {
            e.printStackTrace();
            e.printStackTrace();

            endOperation();
            return false;
        }

        return true;
    }

    /** The viewer's and the 3D editor's names for the calls beside them. */
    public boolean saveSkin(Map itemInfo) {
        return insertWardrobeItem(itemInfo);
    }

    public boolean overwriteSkin(Map itemInfo) {
        return replaceWardrobeItem(itemInfo);
    }

    public boolean updateSkin(Map itemInfo) {
        return replaceWardrobeItem(itemInfo);
    }

    public boolean renameSkin(String oldTitle, String newTitle) {
        return renameItem(oldTitle, newTitle);
    }

    public boolean deleteSkin(String title) {
        return deleteWardrobeItem(title);
    }

    public Map getSkin(String title) {
        return getWardrobeItem(title);
    }

    public void setDefaultTemplate(HashMap info) {
        saveTemplate(info);
    }

    /**
     * Exact-title lookup in WARDROBE; false when db or itemId is null or no row matches.
     */
    public boolean existsInWardrobe(String itemId) {
        if (db == null) return false;

        if (itemId == null) return false;

        boolean result = false;

        Cursor cursor = db.query("WARDROBE", new String[]{"title"}, "title=?", new String[]{itemId}, null, null, null);
        if (cursor.moveToFirst() && !cursor.isAfterLast()) {
            cursor.moveToNext();
            result = true;
        }
        cursor.close();
        DebugLog.logWarning(DebugLog.callerTag(), "Exist Title :: " + result + " :: " + itemId);

        return result;
    }

    /**
     * Same check against TRASH, used by moveToTrash to decide whether a numbered title is needed.
     */
    public boolean existsInTrash(String itemId) {
        if (db == null) return false;

        if (itemId == null) return false;

        Cursor cursor = db.query("TRASH", new String[]{"title"}, "title=?", new String[]{itemId}, null, null, null);
        if (cursor.moveToFirst() && !cursor.isAfterLast()) {
            cursor.moveToNext();
            cursor.close();
            return true;
        }
        cursor.close();

        return false;
    }

    /**
     * Compares a bitmap with the stored skin for title through Bitmap.sameAs. The blob is decoded
     * only as raw pixels, and a title with no row gives false.
     */
    public boolean isSameSkin(String title, Bitmap toBitmap) {
        if (toBitmap == null) return false;

        boolean result = false;

        String[] columns = new String[]{"skin"};
        String[] selectionArgs = new String[]{title};
        Cursor cursor = db.query("WARDROBE", columns, "title=?", selectionArgs, null, null, null);
        if (cursor.moveToFirst() && !cursor.isAfterLast()) {
            Bitmap bitmap = BitmapUtils.decodeRawPixels(cursor.getBlob(0));
            result = toBitmap.sameAs(bitmap);
            DebugLog.logWarning(DebugLog.callerTag(), "Same Skin check " + result);
            cursor.moveToNext();
        }
        cursor.close();

        return result;
    }

    /**
     * Empties TEMPLATE_WARDROBE in one statement; false only on a SQLiteException.
     */
    public boolean clearTemplates() {
        beginOperation();
        try {
            SQLiteStatement stmt = db.compileStatement("DELETE FROM TEMPLATE_WARDROBE");
            stmt.execute();
            stmt.clearBindings();
            stmt.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
            endOperation();
            return false;
        }
        endOperation();
        return true;
    }

    /**
     * Moves a trash row back: read it by exact title, rename it with findUniqueWardrobeTitle if
     * the wardrobe already holds that title, insert through insertItem, then delete it from TRASH.
     * Example: restoring Skin while the wardrobe has Skin and Skin 1 inserts it as Skin 2. Blob,
     * seq, modified time and description carry over unchanged.
     */
    public boolean restoreFromTrash(String title) {
        if (title == null) return false;
        Map skin = null;
        try {
            String[] columns = new String[]{"title", "skin", "type", "seq", "modified", "description"};
            String[] selectionArgs = new String[]{title};
            Cursor cursor = db.query("TRASH", columns, "title=?", selectionArgs, null, null, null);

            if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                skin = new HashMap();
                skin.put("TITLE", cursor.getString(0));
                skin.put("SKIN", cursor.getBlob(1));
                skin.put("TYPE", cursor.getString(2));
                skin.put("SEQ", cursor.getInt(3));
                skin.put("TIME", cursor.getString(4));
                skin.put("DESC", cursor.getString(5));
                cursor.moveToNext();
            }
            cursor.close();
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return false;
        }

        if (skin == null) return false;
        String restoringTitle = String.valueOf(skin.get("TITLE"));

        if (existsInWardrobe((restoringTitle))) {
            String newTitle = findUniqueWardrobeTitle(restoringTitle);
            DebugLog.logWarning(DebugLog.callerTag(), "Exist.. " + newTitle + " :: " + restoringTitle);
            skin.put("TITLE", newTitle);
        }

        // The insert runs before the delete, so a failed insert returns false with the trash row
        // still in place.
        if (!insertItem(skin, true)) {
            DebugLog.logWarning(DebugLog.callerTag(), "Failed to insert to wardrobe");
            return false;
        }

        // Delete skin in the trash
        beginOperation();
        try {
            SQLiteStatement stmt = db.compileStatement("DELETE FROM TRASH WHERE title = ?");
            // Deletes by the caller's title, not the renamed one, because any new title applies
            // only to the wardrobe copy.
            stmt.bindString(1, title);
            stmt.execute();
            stmt.clearBindings();
            stmt.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
            endOperation();
            return false;
        }
        endOperation();
        return true;
    }

    /**
     * Stores one template per type with INSERT OR REPLACE, so saving again for a type overwrites
     * it. It returns without a result when no bitmap is available or it encodes to nothing, and it
     * swallows SQLiteException. TIME, when present, must be a Long, as in replaceWardrobeItem.
     */
    public void saveTemplate(HashMap info) {
        try {
            beginOperation();
            SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO TEMPLATE_WARDROBE ( type, skin, modified, description)  VALUES  ( ?, ?, ?, ?)");

            String desc = "";
            if (info.containsKey("DESC")) {
                desc = (String) info.get("DESC");
            }
            String path = (String) info.get("PATH");
            String skinType = (String) info.get("TYPE");
            long timestamp = 0L;
            if (info.containsKey("TIME")) {
                timestamp = (long) info.get("TIME");
            }
            Bitmap skin = null;
            if (info.containsKey("SKIN")) {
                skin = (Bitmap) info.get("SKIN");
            } else {
                if (path != null && path.length() > 0) {
                    skin = BitmapFactory.decodeFile(path);
                }
            }

            if (skin == null) {
                stmt.close();
                return;
            }

            // Runs before the size check, so a 32-high image is rebuilt first and then compared
            // against 128 by 128.
            if (skin.getHeight() == 32) {
                skin = BitmapUtils.buildSkinPreview(skin, skinType);
                DebugLog.logWarning(DebugLog.callerTag(), "Transformed to 64 : " + skin.getHeight());
            }

            // A 128 by 128 image is stored under the type plus _128, e.g. type basic becomes
            // basic_128, giving it its own primary key beside the standard-size template.
            if (skin.getWidth() == 128 && skin.getHeight() == 128) {
                skinType += "_128";
            }

            byte[] bytes = BitmapUtils.bitmapToBytes(skin);
            if (bytes == null || bytes.length == 0) {
                stmt.close();
                return;
            }

            stmt.bindString(1, skinType);
            stmt.bindBlob(2, bytes);

            DebugLog.logWarning(DebugLog.callerTag(), " Time : " + timestamp);
            Date date = DateUtils.toDate(timestamp == 0 ? Calendar.getInstance().getTimeInMillis() : timestamp);
            SimpleDateFormat df = new SimpleDateFormat(dateFormat, Locale.getDefault());
            String formattedDate = df.format(date);
            stmt.bindString(3, formattedDate);

            stmt.bindString(4, desc);


            DebugLog.logWarning(DebugLog.callerTag(), "Insert Template item info : "
                    + path + ", " + skinType + ", " + bytes.length + ", " + formattedDate + ", " + desc);
            stmt.execute();
            stmt.clearBindings();
            stmt.close();
            endOperation();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of restoreFromTrash: reads the wardrobe row, renames it with findUniqueTrashTitle
     * when the trash already has that title, inserts it into TRASH through insertItem, and then
     * deletes the wardrobe row by the original title. Because insertItem accepts stored bytes and
     * dateFormat text, the row keeps its blob and modified time.
     */
    public boolean moveToTrash(String title) {
        if (title == null) return false;
        Map skin = null;
        try {
            String[] columns = new String[]{"title", "skin", "type", "seq", "modified", "description"};
            String[] selectionArgs = new String[]{title};
            Cursor cursor = db.query("WARDROBE", columns, "title=?", selectionArgs, null, null, null);

            if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                skin = new HashMap();
                skin.put("TITLE", cursor.getString(0));
                skin.put("SKIN", cursor.getBlob(1));
                skin.put("TYPE", cursor.getString(2));
                skin.put("SEQ", cursor.getInt(3));
                skin.put("TIME", cursor.getString(4));
                skin.put("DESC", cursor.getString(5));
                cursor.moveToNext();
            }
            cursor.close();
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return false;
        }

        if (skin == null) return false;
        String trashTitle = String.valueOf(skin.get("TITLE"));
        // Check if a duplicate item is exist in trash.
        if (existsInTrash(trashTitle)) {
            // Example: a trash holding Skin and Skin 1 turns an incoming Skin into Skin 2.
            String uniqueTitle = findUniqueTrashTitle(trashTitle);
            DebugLog.logWarning(DebugLog.callerTag(), "Exist.. " + uniqueTitle + " :: " + trashTitle);
            skin.put("TITLE", uniqueTitle);
        }

        // A failed insert returns false before the delete, so the wardrobe row stays in place.
        if (!insertItem(skin, false)) {
            DebugLog.logWarning(DebugLog.callerTag(), "Failed to insert to trash");
            return false;
        }

        // Delete skin in the wardrobe
        beginOperation();
        try {
            SQLiteStatement stmt = db.compileStatement("DELETE FROM WARDROBE WHERE title = ?");
            stmt.bindString(1, title);
            stmt.execute();
            stmt.clearBindings();
            stmt.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
            endOperation();
            return false;
        }
        endOperation();
        return true;
    }

    /**
     * Refreshes stored images from a JSON array of objects with id and url fields and returns the
     * number of rows changed. All downloads finish before the transaction opens, so no network
     * wait happens while the database is in a transaction. Entries without id or url, or whose
     * image fails, are dropped. Returns 0 for a null or empty array or when nothing downloaded.
     */
    public int updateSkinsFromUrls(JSONArray urlArray) {
        if (urlArray == null || urlArray.length() == 0) return 0;

        // 1) Download first, keep results in memory.
        List<SkinEntry> downloaded = new ArrayList<>(urlArray.length());
        for (int i = 0; i < urlArray.length(); i++) {
            try {
                JSONObject entry = urlArray.getJSONObject(i);
                String skinId = entry.optString("id", null);
                String url = entry.optString("url", null);
                if (skinId == null || skinId.isEmpty()) continue;
                if (url == null || url.isEmpty()) continue;

                if (url.startsWith("http://")) {
                    url = url.replaceFirst("^http://", "https://");
                }

                Bitmap downloadedBitmap = downloadBitmap(url);
                if (downloadedBitmap == null) continue;
                byte[] bytes = BitmapUtils.bitmapToBytes(downloadedBitmap);
                if (bytes == null || bytes.length == 0) continue;

                // entry.toString() is the compact JSON text of the source object; it becomes the
                // new description and, when id is a JSON string, still holds the fragment the next
                // refresh matches on.
                downloaded.add(new SkinEntry(skinId, bytes, entry.toString()));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (downloaded.isEmpty()) return 0;

        // 2) Update DB.
        int updatedCount = 0;
        SQLiteStatement stmt = null;
        try {
            beginOperation();
            // One transaction covers all updates; a failure on one entry is caught inside the
            // loop, so the other entries still apply and commit.
            db.beginTransaction();
            stmt = db.compileStatement("UPDATE WARDROBE SET skin = ?, description = ? WHERE description LIKE ?");

            for (SkinEntry e : downloaded) {
                try {
                    stmt.clearBindings();
                    stmt.bindBlob(1, e.skinData);
                    stmt.bindString(2, e.metadataJson);
                    // Matches rows whose description contains the exact fragment "id":"<id>" with
                    // no space after the colon; % and _ inside the id act as wildcards. Example:
                    // id a1 gives the pattern %"id":"a1"%.
                    stmt.bindString(3, "%\"id\":\"" + e.skinId + "\"%");
                    // Counts rows, not entries, so an id found in several descriptions adds more
                    // than 1.
                    int changed = stmt.executeUpdateDelete();
                    if (changed > 0) {
                        updatedCount += changed;
                    } else {
                        DebugLog.logWarning(DebugLog.callerTag(), "No match for id=" + e.skinId + " (skip)");
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }

            // Reached unless an error escapes the loop; without it, endTransaction in the finally
            // block rolls back every update.
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Throwable ignore) {
                }
            }
            // Commits or rolls back depending on setTransactionSuccessful; the inTransaction check
            // skips it when beginTransaction itself failed.
            if (db.inTransaction()) db.endTransaction();
            endOperation();
        }

        return updatedCount;
    }

    /**
     * Owns the schema for the file PELNEDEX.db at version 1. SQLiteOpenHelper calls onCreate for a
     * new file, and onUpgrade or onDowngrade when the stored version differs.
     */
    public class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, "PELNEDEX.db", null, 1);
        }

        /**
         * True when the file opens read-only. A missing or unreadable file makes openDatabase
         * throw SQLiteException, which leaves db null and gives false.
         */
        public boolean canOpenDatabase(Context context) {
            SQLiteDatabase db = null;
            try {
                db = SQLiteDatabase.openDatabase(context.getDatabasePath("PELNEDEX.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
                db.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
            return !(db == null);
        }

        /**
         * Looks the table name up in sqlite_master. With forceRefresh it first gets a readable
         * connection from the helper, closing the given one if it is writable; the constructor
         * passes false, so the open connection is queried as is.
         */
        public boolean hasTable(String table, boolean forceRefresh, SQLiteDatabase db) {
            if (forceRefresh) {
                if (db == null || !db.isOpen()) {
                    db = getReadableDatabase();
                }

                if (!db.isReadOnly()) {
                    db.close();
                    db = getReadableDatabase();
                }
            }

            Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(table)});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.close();
                    return true;
                }
                cursor.close();
            }
            return false;
        }


        /**
         * Creates the three tables and the WARDROBE indexes. Every statement uses IF NOT EXISTS,
         * so the constructor can call this on an existing file without error. WARDROBE and TRASH
         * share one column layout, which lets insertItem target either table.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + "WARDROBE" + " (" + "title" + " TEXT PRIMARY KEY,"
                    + "skin" + " BLOB,"
                    + "type" + " TEXT,"
                    + "seq" + " int,"
                    + "description" + " TEXT,"
                    + "modified" + " datetime DEFAULT CURRENT_TIMESTAMP"
                    + ")");

            for (String cmd : WardrobeDatabase.getCreateIndexSql()) {
                db.execSQL(cmd);
            }

            // Keyed by type, so each type holds at most one template; saveTemplate's _128 suffix
            // gives large images a separate key.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + "TEMPLATE_WARDROBE" + " (" + "type" + " TEXT PRIMARY KEY,"
                    + "skin" + " BLOB,"
                    + "description" + " TEXT,"
                    + "modified" + " datetime DEFAULT CURRENT_TIMESTAMP"
                    + ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + "TRASH" + " (" + "title" + " TEXT PRIMARY KEY,"
                    + "skin" + " BLOB,"
                    + "type" + " TEXT,"
                    + "seq" + " int,"
                    + "description" + " TEXT,"
                    + "modified" + " datetime DEFAULT CURRENT_TIMESTAMP"
                    + ")");
        }

        /**
         * A lower stored version is handled the same way as a higher one.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }

        /**
         * Drops WARDROBE and its indexes and rebuilds through onCreate. TEMPLATE_WARDROBE and
         * TRASH are not dropped, and onCreate's IF NOT EXISTS keeps their rows, but wardrobe rows
         * do not survive a version change.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + "WARDROBE");
            for (String cmd : WardrobeDatabase.getDropIndexSql()) {
                db.execSQL(cmd);
            }

            onCreate(db);
        }
    }

}
