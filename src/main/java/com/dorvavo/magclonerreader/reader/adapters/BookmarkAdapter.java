package com.dorvavo.magclonerreader.reader.adapters;

import android.content.Context;

import com.dorvavo.magclonerbase.ui.adapters.BookmarkRowAdapter;
import com.dorvavo.magclonerreader.datamodel.Bookmark;
import com.dorvavo.magclonerreader.datamodel.Issue;

import java.util.ArrayList;

/**
 * The reader's bookmark panel rows. The row adapter joins the storage root with the name it is
 * given, so it gets the issue folder below that root.
 */
public class BookmarkAdapter extends BookmarkRowAdapter {

    public BookmarkAdapter(ArrayList<Bookmark> bookmarks, Context context, Issue issue) {
        super(context, bookmarks, issue.getTitleGuid() + "/" + issue.getId());
    }
}
