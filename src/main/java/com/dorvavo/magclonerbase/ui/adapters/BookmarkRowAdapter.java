/*
 * Lists the bookmarks of a downloaded issue as rows. Each row has a thumbnail decoded from the
 * issue's local low-resolution page file and a one-based page label. Thumbnails are decoded from
 * storage inside getView itself, and each row's views are cached in a BookmarkRowHolder tagged on
 * the row.
 */
package com.dorvavo.magclonerbase.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerreader.datamodel.Bookmark;
import com.dorvavo.magclonerreader.downloaders.bitmap.BitmapDecoder;
import com.dorvavo.magclonerreader.downloaders.storage.StorageManager;
import com.dorvavo.magclonerreader.util.IssueFiles;

import java.io.File;
import java.util.ArrayList;

public class BookmarkRowAdapter extends BaseAdapter {

	private ArrayList<Bookmark> bookmarks;
	private String issueDirectory;
	private String issueName;
	private LayoutInflater inflater;
	private static String pageLabel;
	private BitmapDecoder thumbnailLoader;
	private File currentFile;

	public BookmarkRowAdapter(Context context, ArrayList<Bookmark> array, String issueName) {
		this.bookmarks = array;
		this.issueName = issueName;
		inflater = LayoutInflater.from(context);
		// Root path of local storage; page files are found under it as issue name, then the low
		// folder, then the page file name.
		issueDirectory = StorageManager.getStorageRoot(context).getPath();
		pageLabel = context.getString(R.string.page);
		thumbnailLoader = new BitmapDecoder();
	}

	@Override
	public int getCount() {
		return bookmarks.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the bookmarked page number, not the Bookmark object.
		return bookmarks.get(position).page;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		BookmarkRowHolder holder;

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.reader_bookmarks_row, parent, false);
			holder = new BookmarkRowHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.readerBookmarksRowImage);
			holder.label = (TextView) convertView.findViewById(R.id.readerBookmarksRowText);
			convertView.setTag(holder);

		} else {

			holder = (BookmarkRowHolder) convertView.getTag();

		}

		// get file for current page
		currentFile = new File(issueDirectory + "/" + issueName + "/low/" + IssueFiles.getPageFileName4(bookmarks.get(position).page));
		// The file built above is decoded on every bind, so scrolling a row back into view decodes
		// it again.
		holder.image.setImageBitmap(thumbnailLoader.decodeFile(currentFile, 4));
		// Pages are zero-based; page 0 is shown as pageLabel followed by " 1".
		holder.label.setText(pageLabel + " " + (bookmarks.get(position).page + 1));

		return convertView;

	}

	/**
	 * Caches a row's image and label views so recycled rows skip the findViewById lookups.
	 */
	class BookmarkRowHolder {
		ImageView image;
		TextView label;
	}

}
