/*
 * Feeds a list with the issue's contents entries, one two-line platform row each: the title on the
 * first line and the description on the second. The list passed in is used directly, so the count
 * and the rows follow it.
 */
package com.dorvavo.magclonerreader.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorvavo.magclonerreader.datamodel.Contents;
import com.dorvavo.magclonerreader.datamodel.Issue;

import java.util.ArrayList;

/**
 * Rows of the issue contents: the title over its description.
 */
public class ContentsAdapter extends BaseAdapter {

    private ArrayList<Contents> contents;
    private LayoutInflater inflater;

    public ContentsAdapter(ArrayList<Contents> contents, Context context, Issue issue) {
        this.contents = contents;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return contents.size();
    }

    @Override
    public Object getItem(int position) {
        return contents.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names the same entry only while the list keeps
        // its order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; only new rows are inflated, without attaching them
        // to the parent, since the list adds them itself.
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        Contents item = contents.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.Title);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(item.Description);
        return convertView;
    }
}
