/*
 * Shows the first image of a picker inside a zoomable layout, downloading the image first when it
 * is not yet available. bind stores the issue, picker, callback, outer pager and list, then calls
 * showImage, which reads the image's size. If that fails, an AsyncTask downloads the image and
 * calls showImage again on success, with at most five downloads in total. Once the image is shown,
 * touches are locked whenever it carries picker items, and hide and show pause or refresh the item
 * view's overlays.
 */
package com.dorvavo.magclonerreader.reader.picker;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.datamodel.v5.IssueGalleryImage;
import com.dorvavo.magclonerreader.downloaders.bitmap.GalleryImageUtils;
import com.dorvavo.magclonerreader.reader.callbacks.PickerCallback;
import com.dorvavo.magclonerreader.reader.picker.listeners.HotSpotCallback;
import com.dorvavo.magclonerreader.reader.views.PickerGalleryItemView;
import com.dorvavo.magclonerreader.reader.views.ZoomLayout;
import com.dorvavo.magclonerreader.util.Logger;

public class ZoomPickerView
		extends ZoomLayout
		implements HotSpotCallback
{
  /**
   * attemptCount is never reset, so this limit covers every download for the life of the view:
   * calls one to five of retryDownload start a download, and the sixth only logs.
   */
  private static final int MAX_ATTEMPTS = 5;
  private int attemptCount = 0;
  private PickerCallback callback;
  private Context context;
  private Issue issue;
  private ListView listView;
  private ViewPager viewPager;
  private PickerGalleryItemView zoomView;
  
  public ZoomPickerView(Context context)
  {
    super(context);
    this.context = context;
  }
  
  public ZoomPickerView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.context = context;
  }
  
  public void bind(Issue issue, Picker picker, PickerCallback callback, ViewPager viewPager, ListView listView)
  {
    this.picker = picker;
    this.issue = issue;
    this.callback = callback;
    this.listView = listView;
    this.viewPager = viewPager;
    setViewPager(viewPager);
    // The picker's image list must have at least one entry, since showImage reads index 0.
    showImage();
  }
  
  @Override
  public void onHide()
  {
    // zoomView is null until an image loads, so these calls are skipped before that.
    if (this.zoomView != null) {
      this.zoomView.pauseOverlays();
    }
  }
  
  @Override
  public void onShow()
  {
    if (this.zoomView != null) {
      this.zoomView.refreshOverlays();
    }
  }
  
  private void retryDownload()
  {
    this.attemptCount += 1;
    if (this.attemptCount > MAX_ATTEMPTS) {
      Logger.verbose("ZoomLayout", "Given up attempting to download image");
    } else {
      Logger.verbose("ZoomLayout", "Image is missing. Downloading. Attempt " + this.attemptCount);
      new ImageDownloadTask().execute(new Void[0]);
    }
  }
  
  private void showImage()
  {
    // A null result means the image size could not be read, which is handled as the image being
    // absent.
    BitmapFactory.Options options = GalleryImageUtils.getImageOptions(getContext(), this.picker.ListIssueGalleryImageAppData.get(0));
    if (options == null) {
      retryDownload();
    } else {
      // The item view takes the image's decoded pixel size, so a 1200 by 1600 image gives a 1200
      // by 1600 view before fitContent runs.
      FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(options.outWidth, options.outHeight);
      this.zoomView = new PickerGalleryItemView(getContext());
      this.zoomView.setLayoutParams(layoutParams);
      // No tracker is passed here, unlike in the list and gallery pickers, and the position is
      // always 0.
      this.zoomView.setImage(this.picker, this.picker.ListIssueGalleryImageAppData.get(0), this.issue, null, this.callback, this.viewPager, this.listView, 0);
      addView(this.zoomView);
      fitContent();
    }
  }
  
  @Override
  protected boolean isTouchLocked()
  {
    IssueGalleryImage image = this.picker.ListIssueGalleryImageAppData.get(0);
    // True when the first image has at least one picker item; a null or empty item list leaves
    // touch unlocked.
    return (image.getListGalleryPickerItems() != null) && (image.getListGalleryPickerItems().size() > 0);
  }
  
  private class ImageDownloadTask
      extends AsyncTask<Void, Void, Boolean>
  {
    ImageDownloadTask() {}
    
    @Override
    protected Boolean doInBackground(Void... params)
    {
      // Runs on a background thread, and the result is handed to onPostExecute on the main thread,
      // where showImage can add views.
      return downloadImage(params);
    }
    
    @Override
    protected void onPostExecute(Boolean success)
    {
      onDownloadResult(success);
    }
    
    protected Boolean downloadImage(Void... params)
    {
      return GalleryImageUtils.downloadImage(ZoomPickerView.this.context, ZoomPickerView.this.picker.ListIssueGalleryImageAppData.get(0));
    }
    
    protected void onDownloadResult(Boolean success)
    {
      // Success calls showImage, which reads the size again; failure counts as another attempt
      // through retryDownload.
      if (success.booleanValue()) {
        ZoomPickerView.this.showImage();
      } else {
        ZoomPickerView.this.retryDownload();
      }
    }
  }
}
