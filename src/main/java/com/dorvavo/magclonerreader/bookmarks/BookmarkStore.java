/*
 * Keeps page bookmarks for magazine issues in one SQLite table, one row per issue GUID and page,
 * with magazine and issue names, cover URLs and page title. A caller constructs the store and
 * calls open, which stores the writable database in a field. It then adds, removes or lists
 * bookmarks and closes the store through the helper. Listing returns either one issue's pages in
 * page order or the distinct bookmarked issues of all magazines, each tagged as a header or item
 * row for a grouped list. The nested helper creates the table, and when the version rises it drops
 * the table and creates it again.
 */
package com.dorvavo.magclonerreader.bookmarks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorvavo.magclonerreader.datamodel.Bookmark;
import com.dorvavo.magclonerreader.datamodel.pocketmags.PMBookmarkIssue;

import java.util.ArrayList;

public class BookmarkStore {

    /**
     * View type values that getPocketmagBookmarks sets on each PMBookmarkIssue: the first issue
     * seen for a magazine is a header and later ones are items.
     */
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_ITEM = 1;

    private static final String TABLE_NAME = "bookmarksdata";

    /**
     * Raising this number makes the helper's onUpgrade run on existing installs, which drops all
     * saved bookmarks.
     */
    private static final int DATABASE_VERSION = 20;
    public static final String DATABASE_NAME = "bookmarks";

    private static final String COLUMN_ID = "_id";

    public static final String PAGE_COLUMN = "page";
    private static final String COLUMN_MAG_GUID = "magguid";
    private static final String COLUMN_MAG_NAME = "magname";
    private static final String COLUMN_ISSUE_GUID = "issueguid";
    private static final String COLUMN_ISSUE_NAME = "issuename";
    private static final String COLUMN_MAG_COVER_URL = "magcoverurl";
    private static final String COLUMN_ISSUE_COVER_URL = "issuecoverurl";
    private static final String COLUMN_PAGE_TITLE = "pagetitle";

    /**
     * Every data column is not null, so a null string passed to addBookmark makes the write fail
     * and return -1.
     */
    private static final String CREATE_TABLE_SQL = "create table " + TABLE_NAME + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_MAG_GUID + " text not null, "
            + COLUMN_MAG_NAME + " text not null, "
            + COLUMN_ISSUE_GUID + " text not null, "
            + COLUMN_ISSUE_NAME + " text not null, "
            + COLUMN_MAG_COVER_URL + " text not null, "
            + COLUMN_ISSUE_COVER_URL + " text not null, "
            + PAGE_COLUMN + " int not null, "
            + COLUMN_PAGE_TITLE + " text not null);";

    /**
     * Null until open is called, and every query method uses it, so open must come first.
     */
    private SQLiteDatabase database;
    private BookmarkDatabaseHelper dbHelper;

    public BookmarkStore(Context context) {
        dbHelper = new BookmarkDatabaseHelper(context);
    }

    /**
     * Returns this so that construction and opening can be chained.
     */
    public BookmarkStore open() throws SQLException {
        // The reader opens the store from the main thread and a background task at once; the first
        // open creates the table, which must happen only once.
        synchronized (BookmarkStore.class) {
            database = dbHelper.getWritableDatabase();
        }
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Returns the row id from replace, which is -1 if the write fails.
     */
    public long addBookmark(String magguid, String magname, String issueguid, String issuename,
                            int page, String pagetitle, String magUrl, String issueUrl) {

        // The issue GUID is a bound argument, while the page number is written into the clause
        // text.
        final String where = COLUMN_ISSUE_GUID + " = ? AND " + PAGE_COLUMN + " = " + page;

        Cursor cursor = database.query(TABLE_NAME, null, where, new String[]{String.valueOf(issueguid)}, null, null, null);
        final int existingCount = cursor.getCount();
        cursor.close();
        // A duplicate issue/page pair returns -1 and is not inserted. The cursor is closed before
        // either path.
        if (existingCount > 0) {
            return -1;
        } else {
            ContentValues initialValues = new ContentValues();
            initialValues.put(COLUMN_MAG_GUID, magguid);
            initialValues.put(COLUMN_MAG_NAME, magname);
            initialValues.put(COLUMN_ISSUE_GUID, issueguid);
            initialValues.put(COLUMN_ISSUE_NAME, issuename);
            initialValues.put(COLUMN_MAG_COVER_URL, magUrl);
            initialValues.put(COLUMN_ISSUE_COVER_URL, issueUrl);
            initialValues.put(PAGE_COLUMN, page);
            initialValues.put(COLUMN_PAGE_TITLE, pagetitle);

            return database.replace(TABLE_NAME, null, initialValues);
        }
    }

    /**
     * Deletes the rows for that issue and page and reports whether at least one was removed.
     * Because addBookmark keeps each pair unique, this is normally a single row.
     */
    public boolean removeBookmark(String issueguid, int page) {
        return database.delete(TABLE_NAME, COLUMN_ISSUE_GUID + " = ? AND " + PAGE_COLUMN + " = " + page, new String[]{String.valueOf(issueguid)}) > 0;
    }

    /**
     * Errors are printed and swallowed, so a caller cannot tell whether the table was emptied.
     */
    public void clearBookmarks() {
        try {
            database.delete(TABLE_NAME, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds one Bookmark per row of the issue, sorted by ascending page. If reading fails part
     * way, the rows read so far are returned and the cursor is still closed in finally.
     */
    public ArrayList<Bookmark> getBookmarks(String issueguid) {
        ArrayList<Bookmark> returnArray = new ArrayList<>();
        Cursor c = null;

        try {
            c = database.query(TABLE_NAME, null, COLUMN_ISSUE_GUID + " = ?", new String[]{String.valueOf(issueguid)}, null, null, PAGE_COLUMN + " asc");

            for (int i = 0, cCount = c.getCount(); i < cCount; i++) {
                c.moveToPosition(i);

                returnArray.add(new Bookmark
                        (c.getString(c.getColumnIndex(COLUMN_MAG_GUID)),
                                c.getString(c.getColumnIndex(COLUMN_ISSUE_GUID)),
                                c.getInt(c.getColumnIndex(PAGE_COLUMN))));
            }
        } catch (Exception ex) {
            return returnArray;
        } finally {
            if (c != null) c.close();
        }

        return returnArray;
    }

    /**
     * The distinct query leaves out page and title, so it yields one row per bookmarked issue
     * however many pages it has, ordered by magazine name. Returns null rather than an empty list
     * when there are no bookmarks.
     */
    public ArrayList<PMBookmarkIssue> getPocketmagBookmarks() {
        final Cursor c = database.query(true, TABLE_NAME, new String[]{
                        COLUMN_MAG_GUID, COLUMN_MAG_NAME, COLUMN_ISSUE_GUID, COLUMN_ISSUE_NAME, COLUMN_ISSUE_COVER_URL},
                null, null, null, null, COLUMN_MAG_NAME, null);

        final int count = c.getCount();
        if (count < 1) {
            c.close();
            return null;
        } else {
            final ArrayList<PMBookmarkIssue> items = new ArrayList<>();
            final ArrayList<String> magazineGuids = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                c.moveToPosition(i);
                final String titleGuid = c.getString(c.getColumnIndex(COLUMN_MAG_GUID));
                final String titleName = c.getString(c.getColumnIndex(COLUMN_MAG_NAME));
                final String issueGuid = c.getString(c.getColumnIndex(COLUMN_ISSUE_GUID));
                final String issueName = c.getString(c.getColumnIndex(COLUMN_ISSUE_NAME));
                final String issueUrl = c.getString(c.getColumnIndex(COLUMN_ISSUE_COVER_URL));

                final PMBookmarkIssue pmBookmarkIssue = new PMBookmarkIssue();
                pmBookmarkIssue.titleGuid = titleGuid;
                pmBookmarkIssue.titleName = titleName;
                pmBookmarkIssue.issueGuid = issueGuid;
                pmBookmarkIssue.issueName = issueName;
                pmBookmarkIssue.issueUrl = issueUrl;

                // Example: rows for magazine A issue 1, A issue 2 and B issue 1 get HEADER, ITEM
                // and HEADER, because the list of seen GUIDs makes only the first issue per
                // magazine a header.
                if (magazineGuids.contains(titleGuid)) {
                    pmBookmarkIssue.viewType = VIEW_TYPE_ITEM;
                } else {
                    magazineGuids.add(titleGuid);
                    pmBookmarkIssue.viewType = VIEW_TYPE_HEADER;
                }

                items.add(pmBookmarkIssue);
            }
            c.close();
            return items;
        }
    }

    /**
     * Matches on issue GUID and page like removeBookmark, but returns the number of rows deleted.
     */
    public long deleteBookmark(String magazineGuid, String issueGuid, int page) {
        return database.delete(TABLE_NAME, COLUMN_ISSUE_GUID + " = ? AND " + PAGE_COLUMN + " = " + page, new String[]{String.valueOf(issueGuid)});
    }

    /**
     * open calls getWritableDatabase on this helper, which runs onCreate on a new database and
     * onUpgrade when the stored version is below DATABASE_VERSION.
     */
    private static class BookmarkDatabaseHelper extends SQLiteOpenHelper {

        public BookmarkDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("Pocketmags", "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // The table is dropped first so that the create statement does not fail on the
            // existing table.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }
}
