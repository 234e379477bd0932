/*
 * Shows and hides the reader's bookmark panel and keeps its list in step with the bookmark store
 * for one issue. The constructor wires the list, the add button and the panel animations to views
 * already in the activity, then starts a LoadBookmarksTask. Each save or delete goes to the store,
 * refreshes the host's adapter and starts a new task, whose result replaces the shared bookmarks
 * list on the UI thread. Row taps jump to the bookmark's page and close the panel. A delete first
 * needs createContextMenu to record which row was long-pressed.
 */
package com.dorvavo.magclonerreader.reader.controllers;

import android.content.Context;
import android.os.AsyncTask;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.bookmarks.BookmarkStore;
import com.dorvavo.magclonerreader.datamodel.Bookmark;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.reader.adapters.BookmarkAdapter;
import com.dorvavo.magclonerreader.reader.activities.ReadMagazine;
import com.dorvavo.magclonerreader.reader.callbacks.ReaderHost;
import com.dorvavo.magclonerreader.reader.utils.LayoutModeResolver;

import java.util.ArrayList;

/**
 * This class is responsible for showing the bookmark panel ui
 */
public class BookmarkPanel {
    private Context context;
    private ReadMagazine activity;
    private ReaderHost callback;
    private ListView bookmarkList;
    private LinearLayout bookmarkPanel;
    /**
     * Set only by LoadBookmarksTask.onPostExecute. List taps and removeSelectedBookmark index into
     * it, so it must match the adapter shown in bookmarkList.
     */
    private ArrayList<Bookmark> bookmarks;
    private Issue issue;

    /**
     * List position of the row whose context menu was last opened. It is set in createContextMenu
     * and read by removeSelectedBookmark.
     */
    private int selectedPosition;

    private Animation showAnimation, hideAnimation;

    /**
     * This class is responsible for bookmarks. It display the bookmark panel and adds, loads and deletes bookmarks.
     */
    public BookmarkPanel(Context context, ReaderHost callback, ReadMagazine activity, Issue issue) {
        this.context = context;
        this.callback = callback;
        this.activity = activity;
        this.issue = issue;
        // Views are looked up before the task starts because its onPostExecute sets the adapter on
        // bookmarkList.
        initViews();
        new LoadBookmarksTask().execute();
    }

    private void initViews() {
        showAnimation = AnimationUtils.loadAnimation(context, AppResources.AnimRes.panelShow);
        hideAnimation = AnimationUtils.loadAnimation(context, AppResources.AnimRes.panelHide);

        bookmarkList = (ListView) activity.findViewById(AppResources.IdRes.bookmarkList);
        bookmarkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // pos indexes the same list the adapter was built from, because onPostExecute sets
                // both together.
                Bookmark obj = bookmarks.get(pos);
                if (obj != null) {
                    callback.goToPage(obj.page);
                    hidePanel();
                }
            }
        });

        if (bookmarkList != null)
            bookmarkList.setEmptyView(activity.findViewById(AppResources.IdRes.bookmarkEmpty));

        // Registering lets a long-press on the list raise the activity's context menu.
        // createContextMenu acts only on menus raised for this list.
        activity.registerForContextMenu(bookmarkList);

        bookmarkPanel = (LinearLayout) activity.findViewById(AppResources.IdRes.bookmarkPanel);
        Button btnBookmarksAdd = (Button) activity.findViewById(AppResources.IdRes.btnBookmarksAdd);

        btnBookmarksAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any exception here is swallowed, so a failed save shows no message to the
                    // user.
                    // Right-to-left issues run the pager items backwards, so the item is turned
                    // back into its page position before it is saved.
                    int item = callback.getViewPager().getCurrentItem();
                    saveBookmark(issue.getIsRtl() ? callback.getCurrentPage() - 1 - item : item);
                } catch (Exception e) {
                }
            }
        });
    }

    public void showPanel() {
        if (bookmarkPanel != null) {
            bookmarkPanel.setVisibility(View.VISIBLE);
            bookmarkPanel.startAnimation(showAnimation);
        }
    }

    public void hidePanel() {
        // The visibility check keeps the hide animation from replaying when the panel is already
        // gone.
        if (bookmarkPanel != null && bookmarkPanel.getVisibility() == View.VISIBLE) {
            bookmarkPanel.setVisibility(View.GONE);
            bookmarkPanel.startAnimation(hideAnimation);
        }
    }

    private void saveBookmark(int page) {

        // In landscape double-page mode the pager item is doubled and then capped. Item 4 gives 8,
        // and if getCurrentPage() returns 5 the cap 2*5-3 = 7 is smaller, so page 7 is saved.
        if (LayoutModeResolver.resolveLayoutMode(context)== LayoutModeResolver.LayoutMode.LANDSCAPE_DOUBLE_PAGE){
                page=Math.min( 2*page, 2*callback.getCurrentPage()-3);

        }

        // The store is opened and closed for each save rather than kept open.
        BookmarkStore db = new BookmarkStore(context);
        db.open();

        long row = db.addBookmark(issue.getTitleGuid(), issue.getTitleName(), issue.getGuid(), issue.getName(), page, context.getString(AppResources.StringRes.bookmark) + " " + page + "1", "http://media.example/"+issue.getTitleGuid(), issue.getUrl());

        db.close();

        // A row id above zero counts as saved. Anything else shows the not-saved toast, and the
        // list is still reloaded below.
        if (row > 0) {
            if (callback.getAdapter() != null) {
                // The host's adapter is reloaded too, so bookmark state shown outside this panel
                // follows the store.
                callback.getAdapter().reloadBookmarks();
                callback.getAdapter().notifyDataSetChanged();
            }
        } else {
            Toast.makeText(context, AppResources.StringRes.bookmarkNotSaved, Toast.LENGTH_LONG).show();
        }
        // The reload runs on both paths, so the panel reflects the store after every attempt.
        new LoadBookmarksTask().execute();
    }

    /**
     * Page is the stored page of the bookmark to delete.
     */
    private void removeBookmark(int page) {

        BookmarkStore db = new BookmarkStore(context);
        db.open();
        // The bookmark is matched by title guid, issue guid and stored page. Only a result above
        // zero refreshes the host's adapter, but the panel list is reloaded either way.
        long row = db.deleteBookmark(issue.getTitleGuid(), issue.getGuid(), page);
        db.close();

        if (row > 0) {
            callback.getAdapter().reloadBookmarks();
            callback.getAdapter().notifyDataSetChanged();
        }
        new LoadBookmarksTask().execute();
    }

    public boolean isPanelShown() {
        return (bookmarkPanel.getVisibility() == View.VISIBLE);
    }


    public void createContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Menus raised by other views are ignored and leave selectedPosition unchanged.
        if (v == bookmarkList) {

                MenuInflater inflater = activity.getMenuInflater();
                inflater.inflate(AppResources.MenuRes.bookmarkContext, menu);

                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                // The position is kept for removeSelectedBookmark, which runs after the user picks
                // the delete item.
                selectedPosition = info.position;


        }
    }

    public void removeSelectedBookmark() {
        // The selected row's stored page, not its list position, names the bookmark.
        removeBookmark(bookmarks.get(selectedPosition).page);
    }

    /**
     * Reads the issue's bookmarks off the UI thread and hands them to the panel in onPostExecute.
     */
    public class LoadBookmarksTask extends AsyncTask<Void, Void, Boolean> {

        private BookmarkAdapter adapter;
        private ArrayList<Bookmark> loaded;

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                // The list is loaded into a task field and handed to the panel on the UI thread.
                loaded = new ArrayList<Bookmark>();

                BookmarkStore db = new BookmarkStore(context);
                db.open();
                // The store is queried by issue guid only.
                loaded = db.getBookmarks(issue.getGuid());
                db.close();

                // An adapter is built only for a non-empty list; otherwise it stays null.
                if (loaded != null && loaded.size() > 0) {
                    adapter = new BookmarkAdapter(loaded, context, issue);
                    return true;

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Every path returns true, even after an exception, so onPostExecute always applies
            // the result. With no bookmarks the adapter is null, so setting it clears the list and
            // the empty view shows.
            return true;
        }

        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                // The list and the adapter change together on the UI thread, which keeps click
                // positions aligned with the rows.
                bookmarks = loaded;
                bookmarkList.setAdapter(adapter);
            }

        }
    }
}
