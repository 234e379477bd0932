/*
 * Caches text mode articles per issue in a one-table SQLite database, one row per article. Each
 * row holds the issue id and the article as Gson JSON. Callers construct it, call open, query or
 * add, then close. database stays null until open, so any query made earlier fails.
 */
package com.dorvavo.magclonerreader.textReaderUi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvavo.magclonerreader.datamodel.v5.Article;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Cache of the text mode articles of each issue, stored as the JSON they were received in.
 * open() must be called before any query.
 */
public class ArticleDatabase {

    private static final String DATABASE_NAME = "articles";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "articlesdata";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_ISSUE_ID = "issueid";
    private static final String COLUMN_JSON = "json";

    /**
     * The autoincrement id records insertion order, which getArticles sorts by. Rows are not
     * unique per article.
     */
    private static final String CREATE_TABLE_SQL = "create table " + TABLE_NAME + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_ISSUE_ID + " int not null, "
            + COLUMN_JSON + " text not null);";

    private final Gson gson = new Gson();
    private SQLiteDatabase database;
    private ArticleDatabaseHelper dbHelper;

    public ArticleDatabase(Context context) {
        dbHelper = new ArticleDatabaseHelper(context);
    }

    public void open() {
        // Creates the table through onCreate on first use, and opens the database that addArticle
        // and getArticles share.
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public void addArticle(int issueId, Article article) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ISSUE_ID, issueId);
        values.put(COLUMN_JSON, gson.toJson(article));
        // Every call appends a new row with no duplicate check, so adding the same article twice
        // makes it appear twice in getArticles.
        database.insert(TABLE_NAME, null, values);
    }

    /**
     * Articles of the issue in the order they were added; an empty list when none are cached.
     */
    public ArrayList<Article> getArticles(int issueId) {
        ArrayList<Article> articles = new ArrayList<>();
        Cursor c = database.query(TABLE_NAME, new String[]{COLUMN_JSON}, COLUMN_ISSUE_ID + " = ?",
                new String[]{String.valueOf(issueId)}, null, null, COLUMN_ID + " asc");
        while (c.moveToNext()) {
            // Each row is turned back into an Article from its JSON column, the only column
            // selected.
            articles.add(gson.fromJson(c.getString(0), Article.class));
        }
        c.close();
        return articles;
    }

    private static class ArticleDatabaseHelper extends SQLiteOpenHelper {

        ArticleDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change discards every cached article rather than migrating them.
            db.execSQL("drop table if exists " + TABLE_NAME);
            onCreate(db);
        }
    }
}
