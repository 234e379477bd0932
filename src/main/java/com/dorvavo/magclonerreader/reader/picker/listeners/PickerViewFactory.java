package com.dorvavo.magclonerreader.reader.picker.listeners;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.reader.callbacks.PickerCallback;
import com.dorvavo.magclonerreader.reader.picker.GalleryPickerView;
import com.dorvavo.magclonerreader.reader.picker.ListPickerView;
import com.dorvavo.magclonerreader.reader.picker.PickerBaseView;
import com.dorvavo.magclonerreader.reader.picker.PickerGalleryView;
import com.dorvavo.magclonerreader.reader.picker.PickerHotspotView;
import com.dorvavo.magclonerreader.reader.picker.PickerImageFlipper;
import com.dorvavo.magclonerreader.reader.picker.PickerVideoView;
import com.dorvavo.magclonerreader.reader.picker.PickerWebView;
import com.dorvavo.magclonerreader.reader.picker.ZoomPickerView;
import com.dorvavo.magclonerreader.reader.utils.LayoutModeResolver;
import com.dorvavo.magclonerreader.tracking.AnalyticsTracker2;

/**
 * Builds the view that shows a picker on a page. Galleries pick their view from the gallery bits of
 * the shape id; inline text and HTML get a web view, auto-start videos a video view. pageDrawsLinks
 * is set by the page-edition overlay, which draws every other link itself and hit-tests it, so no
 * view is made for those; elsewhere they get a tappable hot spot view.
 */
public class PickerViewFactory {

    public static View createPickerView(Picker picker, Context context, Issue issue, AnalyticsTracker2 tracker,
                                        PickerCallback callback, ListView listView, ViewPager viewPager,
                                        FrameLayout.LayoutParams layoutParams, boolean pageDrawsLinks) {
        View view = createView(picker, context, issue, tracker, callback, listView, viewPager, pageDrawsLinks);
        if (view != null) {
            view.setLayoutParams(layoutParams);
        }
        return view;
    }

    /**
     * Picker coordinates are fractions of the shown page (or gallery image) of the given size and
     * offset. In a two-page spread a right-hand page's picker moves one page width across.
     */
    public static View createPickerViewAtBounds(Picker picker, Context context, Issue issue, AnalyticsTracker2 tracker,
                                                PickerCallback callback, ListView listView, ViewPager viewPager,
                                                int width, int height, int offsetX, int offsetY,
                                                boolean isRight, boolean pageDrawsLinks) {
        if (isRight && LayoutModeResolver.resolveLayoutMode(context) == LayoutModeResolver.LayoutMode.LANDSCAPE_DOUBLE_PAGE) {
            offsetX += width;
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                (int) ((picker.BottomRightX - picker.TopLeftX) * width),
                (int) ((picker.BottomRightY - picker.TopLeftY) * height));
        lp.setMargins(offsetX + (int) (picker.TopLeftX * width), offsetY + (int) (picker.TopLeftY * height), 0, 0);
        return createPickerView(picker, context, issue, tracker, callback, listView, viewPager, lp, pageDrawsLinks);
    }

    private static View createView(Picker picker, Context context, Issue issue, AnalyticsTracker2 tracker,
                                   PickerCallback callback, ListView listView, ViewPager viewPager, boolean pageDrawsLinks) {
        if (picker.LinkTypeId == Picker.TYPE_GALLERY) {
            int shape = picker.IssueHyperlinkShapeId;
            if ((shape & Picker.GALLERY_ANIMATED) != 0) {
                GalleryPickerView animated = new GalleryPickerView(context);
                animated.bind(picker);
                return animated;
            }
            if ((shape & Picker.GALLERY_PAN) != 0) {
                ZoomPickerView zoom = new ZoomPickerView(context);
                zoom.bind(issue, picker, callback, viewPager, listView);
                return zoom;
            }
            PickerBaseView gallery;
            if ((shape & Picker.GALLERY_VERTICAL) != 0) {
                gallery = new ListPickerView(context);
            } else if ((shape & Picker.GALLERY_FLIP) != 0) {
                gallery = new PickerImageFlipper(context);
            } else {
                gallery = new PickerGalleryView(context);
            }
            gallery.bind(issue, picker, callback, Color.WHITE, viewPager, 0, listView, !pageDrawsLinks);
            return gallery;
        }
        if (picker.LinkTypeId == Picker.TYPE_TEXTBLOCK || picker.LinkTypeId == Picker.TYPE_EMBEDDED_HTML) {
            PickerWebView web = new PickerWebView(context);
            web.load(picker, issue);
            web.setInterceptListView(listView);
            return web;
        }
        if (picker.LinkTypeId == Picker.TYPE_VIDEO && picker.isAutoStartVideo()) {
            PickerVideoView video = new PickerVideoView(context, !pageDrawsLinks);
            video.bind(picker, issue, context, callback, tracker, !pageDrawsLinks);
            return video;
        }
        // Height pickers only shorten a custom page; they are not links.
        if (pageDrawsLinks || picker.LinkTypeId == Picker.TYPE_HEIGHT) {
            return null;
        }
        PickerHotspotView hotSpot = new PickerHotspotView(context);
        hotSpot.setup(picker, callback);
        return hotSpot;
    }
}
