/*
 * Holds the state and lifecycle shared by picker views. Construction creates the tracker and calls
 * the subclass's initViews. bind stores the issue, picker, callback and start page and wraps the
 * outer pager and list in a new touch controller. The first layout after bind fills the content.
 * Subclasses supply initViews and populate; populate runs only when the picker's image list is
 * non-empty, and setScrolling forwards to the controller created in bind.
 */
package com.dorvavo.magclonerreader.reader.picker;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.datamodel.v5.IssueGalleryImage;
import com.dorvavo.magclonerreader.reader.callbacks.PickerCallback;
import com.dorvavo.magclonerreader.reader.picker.listeners.HotSpotCallback;
import com.dorvavo.magclonerreader.tracking.AnalyticsTracker2;
import com.dorvavo.magclonerreader.util.DeviceUtils;

import java.util.ArrayList;

public abstract class PickerBaseView
		extends FrameLayout
		implements HotSpotCallback
{
  protected int backgroundColor;
  protected PickerCallback callback;
  protected Context context;
  protected boolean customMode;
  protected boolean hideIndicator;
  protected Issue issue;
  protected ArrayList<IssueGalleryImage> images;
  protected Picker picker;
  protected int startPage = 0;
  protected AnalyticsTracker2 tracking;
  protected PickerTouchController touchController;
  protected int viewHeight;
  protected int viewWidth;
  
  public PickerBaseView(Context context)
  {
    super(context);
    this.context = context;
    this.tracking = DeviceUtils.createTracker(context);
    // initViews runs inside this constructor, after context is set but before subclass field
    // initializers run; any subclass field assigned there must have no initializer of its own, or
    // the initializer would overwrite it.
    initViews();
  }
  
  public void bind(Issue issue, Picker picker, PickerCallback callback, int backgroundColor, ViewPager viewPager, int startPage, ListView listView, boolean customMode)
  {
    this.issue = issue;
    this.picker = picker;
    this.callback = callback;
    this.backgroundColor = backgroundColor;
    this.startPage = startPage;
    this.customMode = customMode;
    // A new controller is created on each bind, so setScrolling can only be used after bind has
    // been called.
    this.touchController = new PickerTouchController();
    this.touchController.setListView(listView);
    this.touchController.setViewPager(viewPager);
    if (!picker.isTransparentBackground()) {
      setBackgroundColor(this.backgroundColor);
    } else {
      setBackgroundResource(AppResources.ColorRes.transparent_background);
    }
    // Settings flag 0x800 hides the page indicator
    if ((picker.Settings & Picker.SETTING_NO_CONTOLS) != 0) {
      this.hideIndicator = true;
    }
    final FrameLayout localFrameLayout = this;
    // Content waits for a layout pass so the view has a real size; the listener records width and
    // height, fills the content, then removes itself so it runs once per bind.
    localFrameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    {
      public void onGlobalLayout()
      {
        PickerBaseView.this.viewWidth = localFrameLayout.getWidth();
        PickerBaseView.this.viewHeight = localFrameLayout.getHeight();
        PickerBaseView.this.updateContent();
        localFrameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
    });
  }
  
  private void hide()
  {
    setVisibility(View.GONE);
  }
  
  protected abstract void initViews();
  
  protected abstract void populate();
  
  protected void setScrolling(boolean scrolling)
  {
    this.touchController.setScrolling(scrolling);
  }
  
  private void updateContent()
  {
    // images refers to the picker's own list. A null list hides the view, an empty list also sets
    // it to GONE, and only a non-empty list reaches populate.
    this.images = this.picker.ListIssueGalleryImageAppData;

    if(this.images != null)
    {
        if(this.images.size() ==0)
        {
            setVisibility(View.GONE);

        }
        else
        {
            populate();
        }
    }
    else
        hide();


  }
}
