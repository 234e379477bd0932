/*
 * Shows a picker's gallery images as horizontally swiped pages, with a circle page indicator along
 * the bottom. initViews builds the pager and indicator once. After PickerBaseView's layout step
 * calls populate, a new adapter creates one item view per page, tags it with its position and
 * opens at the start page. Page changes are reported to the tracker, and the position tags are
 * used to stop overlays on every attached page and resume them only on the selected one. Scroll
 * state changes are forwarded to the touch controller.
 */
package com.dorvavo.magclonerreader.reader.picker;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.reader.callbacks.PickerCallback;
import com.dorvavo.magclonerreader.reader.views.PickerGalleryItemView;
import com.dorvavo.magclonerreader.util.Logger;
import com.viewpagerindicator.CirclePageIndicator;

public class PickerGalleryView
  extends PickerBaseView
{
  private static final float SCROLL_SLOP = 3.0F;
  private static final String TAG = "PickerGallery";
  /**
   * Index of the selected page, updated by the pager listener set in initViews.
   */
  private int currentPage;
  private CirclePageIndicator pageIndicator;
  private boolean verticalScroll;
  private ViewPager viewPager;
  private float lastX = -1.0F;
  private float lastY = -1.0F;
  
  public PickerGalleryView(Context context)
  {
    super(context);
  }
  
  private boolean handleHorizontalScroll(MotionEvent event)
  {
    float deltaX = event.getX();
    deltaX -= this.lastX;
    this.lastX = event.getX();
    if (this.currentPage == 0)
    {
      if (deltaX < 0.0F)
      {
        setScrolling(false);
        return true;
      }
    }
    else if ((this.currentPage == this.images.size() - 1) && (deltaX > 0.0F))
    {
      setScrolling(false);
      return true;
    }
    setScrolling(true);
    return false;
  }
  
  private boolean handleVerticalScroll(MotionEvent event)
  {
    boolean yieldToParent = true;
    float deltaY = event.getY() - this.lastY;
    // The first move event only records the position
    boolean firstMove = this.lastY == -1.0F;
    this.lastY = event.getY();
    Logger.verbose("PickerGallery", "Y scroll = " + deltaY);
    if (!firstMove)
    {
      if (Math.abs(deltaY) > SCROLL_SLOP)
      {
        Logger.verbose("PickerGallery", "should scroll vertically");
        setScrolling(false);
        this.verticalScroll = true;
      }
      else
      {
        setScrolling(true);
        this.verticalScroll = false;
        Logger.verbose("PickerGallery", "gallery should take touches");
        yieldToParent = false;
      }
    }
    else
    {
      setScrolling(true);
    }
    return yieldToParent;
  }
  
  @Override
  protected void initViews()
  {
    this.viewPager = new ViewPager(this.context);
    // Keeps two pages on each side of the current one attached, so up to five item views exist at
    // once, and onPageSelected stops overlays on each of them.
    this.viewPager.setOffscreenPageLimit(2);
    this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
    {
      public void onPageScrollStateChanged(int state) {}
      
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
      
      public void onPageSelected(int position)
      {
        PickerGalleryView.this.currentPage = position;
      }
    });
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL);
    this.viewPager.setLayoutParams(layoutParams);
    this.pageIndicator = new CirclePageIndicator(this.context);
    layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.gravity = 81;
    this.pageIndicator.setLayoutParams(layoutParams);
    this.pageIndicator.setPadding(5, 5, 5, 5);
    // Semi-transparent black band behind the indicator dots, with alpha 200 out of 255.
    this.pageIndicator.setBackgroundColor(Color.argb(200, 0, 0, 0));
    addView(this.viewPager);
    addView(this.pageIndicator);
    this.viewPager.setBackgroundResource(AppResources.ColorRes.transparent_background);
  }
  
  @Override
  public void bind(Issue issue, Picker picker, PickerCallback callback, int backgroundColor, ViewPager viewPager, int startPage, ListView listView, boolean customMode)
  {
    super.bind(issue, picker, callback, backgroundColor, viewPager, startPage, listView, customMode);
    if (this.hideIndicator) {
      // Hides the dots when the picker settings ask for no controls; populate leaves them hidden
      // in that case.
      this.pageIndicator.setVisibility(View.GONE);
    }
  }
  
  @Override
  public void onHide()
  {
    this.viewPager.setAdapter(null);
  }
  
  @Override
  public void onShow()
  {
    // Pages are rebuilt only if onHide cleared the adapter, so repeated onShow calls keep the
    // existing pages and their overlay state.
    if (this.viewPager.getAdapter() == null)
    {
      populate();
    }
  }
  
  @Override
  protected void populate()
  {
    this.viewPager.setAdapter(new GalleryPagerAdapter());
    // Binding the indicator makes it listen to the pager, and the listener set on the indicator
    // below then receives the pager's page events through it.
    this.pageIndicator.setViewPager(this.viewPager);
    this.pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
    {
      public void onPageScrollStateChanged(int state)
      {
        // Any non-idle state, whether dragging or settling, marks the controller as scrolling;
        // idle clears it.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
          PickerGalleryView.this.setScrolling(false);
        } else {
          PickerGalleryView.this.setScrolling(true);
        }
      }
      
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
      {
      }
      
      public void onPageSelected(int position)
      {
        PickerGalleryView.this.tracking.trackGalleryScrolled(PickerGalleryView.this.issue.getTitleId(), PickerGalleryView.this.getResources().getConfiguration(), PickerGalleryView.this.issue.getId(), PickerGalleryView.this.picker.Id, PickerGalleryView.this.customMode);
        // Stops overlays on every attached page; if one child cannot be cast or fails to stop, the
        // exception is printed and the loop moves on to the next child.
        for (int i = 0; i < PickerGalleryView.this.viewPager.getChildCount(); i++) {
          try
          {
            PickerGalleryItemView itemView = (PickerGalleryItemView)PickerGalleryView.this.viewPager.getChildAt(i);
            if (itemView != null) {
              itemView.stopOverlays();
            }
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
        // Finds the selected page through the Integer tag set in instantiateItem; a page that is
        // not attached returns null and is skipped.
        PickerGalleryItemView itemView = (PickerGalleryItemView)PickerGalleryView.this.viewPager.findViewWithTag(Integer.valueOf(position));
        if (itemView != null) {
          itemView.resumeOverlays();
        }
      }
    });
    this.viewPager.getAdapter().notifyDataSetChanged();
    // A single image needs no dots, so the indicator is hidden; when hideIndicator is set, bind
    // has already hidden it.
    if ((this.images.size() == 1) && (!this.hideIndicator)) {
      this.pageIndicator.setVisibility(View.GONE);
    }
    // Moves to startPage through the indicator, which passes the change on to the bound pager; for
    // startPage 2 the third image is shown.
    this.pageIndicator.setCurrentItem(this.startPage);
    // Overlays on the start page are resumed here as well as in onPageSelected; if that page is
    // not attached yet, the lookup returns null and nothing happens.
    PickerGalleryItemView itemView = (PickerGalleryItemView)this.viewPager.findViewWithTag(Integer.valueOf(this.startPage));
    if (itemView != null) {
      itemView.resumeOverlays();
    }
  }
  
  private class GalleryPagerAdapter
    extends PagerAdapter
  {
    private GalleryPagerAdapter() {}
    
    /**
     * Removes the page view that instantiateItem returned for this position.
     */
    public void destroyItem(View container, int position, Object object)
    {
      ((ViewPager)container).removeView((PickerGalleryItemView)object);
    }
    
    public void finishUpdate(View container) {}
    
    public int getCount()
    {
      // populate is reached only with a non-empty list, so this is at least 1 whenever the adapter
      // exists.
      return PickerGalleryView.this.images.size();
    }
    
    public Object instantiateItem(View container, int position)
    {
      PickerGalleryItemView itemView = new PickerGalleryItemView(PickerGalleryView.this.context);
      itemView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      itemView.setImage(PickerGalleryView.this.picker, PickerGalleryView.this.images.get(position), PickerGalleryView.this.issue, PickerGalleryView.this.tracking, PickerGalleryView.this.callback, PickerGalleryView.this.touchController.getViewPager(), PickerGalleryView.this.touchController.getListView(), position);
      itemView.setBackgroundResource(AppResources.ColorRes.transparent_background);
      // onPageSelected and populate use this position tag to find a page's view.
      itemView.setTag(position);
      ((ViewPager)container).addView(itemView, 0);
      return itemView;
    }
    
    public boolean isViewFromObject(View view, Object object)
    {
      // instantiateItem returns the page view itself, so an identity check is enough to match
      // them.
      return view == object;
    }
    
    public void restoreState(Parcelable state, ClassLoader loader) {}
    
    public Parcelable saveState()
    {
      // No adapter state is kept when the pager saves its state.
      return null;
    }
    
    public void startUpdate(View container) {}
  }
  
  private View.OnTouchListener touchListener = new View.OnTouchListener()
  {
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
      try
      {
        if (PickerGalleryView.this.images.size() == 1)
        {
          PickerGalleryView.this.setScrolling(false);
          PickerGalleryView.this.verticalScroll = false;
          if (PickerGalleryView.this.picker.isNonExpandable()) {
            PickerGalleryView.this.setScrolling(false);
          }
          return false;
        }
        switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
          Logger.verbose("PickerGallery", "Action move");
          PickerGalleryView.this.handleVerticalScroll(event);
          break;
        case MotionEvent.ACTION_UP:
          Logger.verbose("PickerGallery", "Action up");
          PickerGalleryView.this.setScrolling(false);
          PickerGalleryView.this.verticalScroll = false;
          PickerGalleryView.this.lastX = -1.0F;
          PickerGalleryView.this.lastY = -1.0F;
          break;
        }
      }
      catch (Exception e)
      {
      }
      return false;
    }
  };
}
