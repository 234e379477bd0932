/*
 * Binds rows of the cursor built by SearchHistory.buildSuggestionCursor to suggestion item views.
 * newView inflates the layout once per recycled view and caches its title and icon views in a
 * ViewHolder tag. bindView then fills those views for the current row: history rows get a drawable
 * resource and other rows get a cover image loaded by URL. The holder also keeps the pending image
 * request, so a recycled view can drop it before it shows a new row.
 */
package com.dorvavo.magclonerbase.pm.search;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.loaders.volley.ImageRequestHolder;

public class SearchSuggestionAdapter extends CursorAdapter {

    /**
     * One loader, obtained in the constructor, serves every cover image.
     */
    protected ImageLoader imageLoader;

    public SearchSuggestionAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        imageLoader = ImageLoader.getInstance(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View view = LayoutInflater.from(context).inflate(R.layout.search_suggestions_item, viewGroup, false);
        ViewHolder holder = new ViewHolder();
        holder.titleView = (TextView) view.findViewById(R.id.search_suggestions_text);
        holder.iconView = (ImageView) view.findViewById(R.id.search_suggestions_icon);
        view.setTag(holder);
        return view;

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        holder.titleView.setText(getTitle(cursor));
        // Views are recycled, so an image still loading for an earlier row is cancelled before
        // this row is shown.
        if(holder.imageTask != null){
            holder.imageTask.cancel();
        }

        if(getSearchType(cursor) == SearchHistory.TYPE_HISTORY){
            holder.iconView.setImageResource(getIconId(cursor));
        }else{
            // Clears the previous row's image while the new cover loads.
            holder.iconView.setImageBitmap(null);
            holder.imageTask = imageLoader.loadImage(getImageUrl(cursor), holder.iconView);
        }

    }

    class ViewHolder {
        public TextView titleView;
        public ImageView iconView;
        public ImageRequestHolder.CancelableRequest imageTask;
    }

    /**
     * Column indexes are looked up by name on every call, so these getters depend on the column
     * names defined in SearchHistory.
     */
    public String getTitle(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(SearchHistory.COLUMN_TITLE_NAME));
    }

    private int getIconId(Cursor cursor) {

        return cursor.getInt(cursor.getColumnIndex(SearchHistory.COLUMN_ICON_ID));

    }

    public int getSearchType(Cursor cursor) {

        int type = cursor.getInt(cursor.getColumnIndex(SearchHistory.COLUMN_SEARCH_TYPE));

        return type;
    }

    private String getImageUrl(Cursor cursor) {

        return cursor.getString(cursor.getColumnIndex(SearchHistory.COLUMN_IMAGE_URL));

    }
}
