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

/**
 * Base for picker views: stores the bind arguments, applies background and indicator settings, and
 * loads images after the first layout.
 */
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
  
  public PickerBaseView(Context paramContext)
  {
    super(paramContext);
    this.context = paramContext;
    this.tracking = DeviceUtils.createTracker(paramContext);
    // initViews runs from this constructor, before subclass field initialisers, so subclasses must
    // not rely on their own initialised fields inside it.
    initViews();
  }
  
  public void bind(Issue paramIssue, Picker paramPicker, PickerCallback paramPickerCallback, int paramInt1, ViewPager paramViewPager, int paramInt2, ListView paramListView, boolean paramBoolean)
  {
    this.issue = paramIssue;
    this.picker = paramPicker;
    this.callback = paramPickerCallback;
    this.backgroundColor = paramInt1;
    this.startPage = paramInt2;
    this.customMode = paramBoolean;
    this.touchController = new PickerTouchController();
    this.touchController.setListView(paramListView);
    this.touchController.setViewPager(paramViewPager);
    if (!paramPicker.isTransparentBackground()) {
      setBackgroundColor(this.backgroundColor);
    } else {
      setBackgroundResource(AppResources.ColorRes.transparent_background);
    }
    // Settings flag 0x800 hides the page indicator
    if ((paramPicker.Settings & Picker.SETTING_NO_CONTOLS) != 0) {
      this.hideIndicator = true;
    }
    final FrameLayout localFrameLayout = this;
    // Image loading waits for the first layout so width and height are known; the listener removes
    // itself so it runs once.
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
  
  /**
   * touchController is created in bind, so this must not be called before bind.
   */
  protected void setScrolling(boolean paramBoolean)
  {
    this.touchController.setScrolling(paramBoolean);
  }
  
  private void updateContent()
  {
    // A null list hides the view and an empty list sets it GONE; both end with no populate call.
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
