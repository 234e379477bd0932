/*
 * Shows a picker's gallery images as a vertical list whose rows are each as tall as the list
 * itself, using the binding and layout flow of PickerBaseView. initViews builds the list once
 * during construction. populate attaches a fresh adapter, jumps to the start page and reports
 * touches to the touch controller as scrolling or not. Hiding drops the adapter, showing builds a
 * new one, and a row click is reported to the picker callback.
 */
package com.dorvavo.magclonerreader.reader.picker;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.dorvavo.magclonerreader.reader.views.PickerGalleryItemView;

public class ListPickerView
        extends PickerBaseView
{
    private ListView listView;

    public ListPickerView(Context context)
    {
        super(context);
    }

    @Override
    protected void initViews()
    {
        this.listView = new ListView(this.context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.listView.setLayoutParams(layoutParams);
        // Removes the list divider so consecutive full-height rows sit flush against each other.
        this.listView.setDivider(null);
        addView(this.listView);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (ListPickerView.this.callback != null) {
                    // Passes the clicked position as the selected index.
                    ListPickerView.this.callback.onPickerClicked(ListPickerView.this.picker, 0, position, view);
                }
            }
        });
        this.listView.setFastScrollEnabled(true);
    }

    @Override
    public void onHide()
    {
        // Dropping the adapter detaches all rows; onShow later builds a new adapter rather than
        // restoring this one.
        this.listView.setAdapter(null);
    }

    @Override
    public void onShow()
    {
        populate();
    }

    @Override
    protected void populate()
    {
        this.listView.setAdapter(new ListPickerAdapter());
        // startPage comes from bind, so with startPage 3 the list opens with the fourth image at
        // the top.
        this.listView.setSelection(this.startPage);
        if (this.listView != null) {
            this.listView.setOnTouchListener(new View.OnTouchListener()
            {
                public boolean onTouch(View v, MotionEvent event)
                {
                    int action = event.getAction();
                    // Down and move mark the touch controller as scrolling, while up, cancel and
                    // any other action clear it; returning false lets the list still handle the
                    // touch and scroll.
                    if ((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_MOVE)) {
                        ListPickerView.this.setScrolling(true);
                    } else {
                        ListPickerView.this.setScrolling(false);
                    }
                    return false;
                }
            });
        }
    }

    private class ListPickerAdapter
            extends BaseAdapter
    {
        private ListPickerAdapter() {}

        public int getCount()
        {
            // A picker with no image list gives zero rows instead of failing.
            return ListPickerView.this.picker.ListIssueGalleryImageAppData == null ? 0 : ListPickerView.this.picker.ListIssueGalleryImageAppData.size();
        }

        public Object getItem(int position)
        {
            return null;
        }

        public long getItemId(int position)
        {
            return 0L;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            PickerGalleryItemView itemView;
            if (convertView == null)
            {
                itemView = new PickerGalleryItemView(ListPickerView.this.context);
                // Each new row takes the list's current height, so one image fills the visible
                // area; the height is read only when a row is created, and recycled rows keep
                // theirs.
                itemView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ListPickerView.this.listView.getHeight()));
            }
            else
            {
                itemView = (PickerGalleryItemView) convertView;
            }
            // After updateContent, images refers to the same list that getCount measures, so every
            // position here is in range; a recycled row is refilled with the image for its new
            // position.
            itemView.setImage(ListPickerView.this.picker, ListPickerView.this.images.get(position), ListPickerView.this.issue, ListPickerView.this.tracking, ListPickerView.this.callback, ListPickerView.this.touchController.getViewPager(), ListPickerView.this.touchController.getListView(), position);
            // Every getView call, including one that rebinds a recycled row, records a
            // gallery-scrolled event.
            ListPickerView.this.tracking.trackGalleryScrolled(ListPickerView.this.issue.getTitleId(), ListPickerView.this.getResources().getConfiguration(), ListPickerView.this.issue.getId(), ListPickerView.this.picker.Id, ListPickerView.this.customMode);
            return itemView;
        }
    }
}
