/*
 * Shows one page of a custom issue as a scaled ImageView with picker overlay views positioned on
 * top of it. setPage stores the page and calls layoutPage, which works out the page pixel size,
 * the scale factor and the margins, builds the two image matrices and loads the low-res bitmap at
 * once. startHighResLoad fetches the high-res bitmap on a background thread and swaps it in.
 * addPickers only builds the overlays once that bitmap is present; otherwise it marks them
 * pending, and the load task calls it again after showing the bitmap. highResGeneration is bumped
 * by setPage and releaseHighRes so that any load already running drops its result.
 */
package com.dorvavo.magclonerreader.reader.custombuild;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.dorvavo.magclonerreader.animation.ViewFadeAnimator;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomPage;
import com.dorvavo.magclonerreader.reader.controllers.PageBitmapLoader;
import com.dorvavo.magclonerreader.reader.enums.Quality;
import com.dorvavo.magclonerreader.reader.callbacks.OverlayLifecycle;
import com.dorvavo.magclonerreader.reader.callbacks.PickerCallback;
import com.dorvavo.magclonerreader.reader.callbacks.PickerInteractionListener;
import com.dorvavo.magclonerreader.reader.picker.GalleryPickerView;
import com.dorvavo.magclonerreader.reader.picker.PickerVideoView;
import com.dorvavo.magclonerreader.reader.picker.listeners.PickerViewFactory;
import com.dorvavo.magclonerreader.reader.picker.listeners.PickerViewHolder;
import com.dorvavo.magclonerreader.reader.picker.listeners.PickerViewVisibility;
import com.dorvavo.magclonerreader.tracking.AnalyticsTracker2;
import com.dorvavo.magclonerreader.util.DeviceUtils;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.dorvavo.magclonerreader.util.Logger;

import java.util.ArrayList;

public class CustomView extends FrameLayout implements View.OnTouchListener, PickerCallback {

  public static final int LOWRES_PORTRAIT_WIDTH = 768;
  public static final int LOWRES_PORTRAIT_HEIGHT = 1004;
  public static final int HIGHRES_PORTRAIT_WIDTH = 1536;
  public static final int HIGHRES_PORTRAIT_HEIGHT = 2008;
  public static final int SPACING_SMALL = 20;
  public static final int SPACING_LARGE = 40;
  private static final String LOG_TAG = "CustomView";
  /**
   * Set once picker views have been built for the current layout; cleared by layoutPage and
   * resetPickers so addPickers can run again.
   */
  private boolean pickersAdded;
  private boolean autoPlay;
  private CustomPage page;
  private CustomIssue issue;
  private Bitmap lowResBitmap;
  private Bitmap highResBitmap;
  private ViewPager pager;
  /**
   * Matrix used with highResBitmap; lowResMatrix is the one used while only lowResBitmap is shown.
   */
  private Matrix displayMatrix;
  private Matrix lowResMatrix;
  private int pageWidth;
  private int pageHeight;
  private int lastWidth;
  private int lastHeight;
  /**
   * Page pixels per view pixel, set in computeLayoutParams; picker coordinates are divided by it
   * to get view positions.
   */
  private float scaleFactor;
  /**
   * Offset of the ImageView inside this layout, added to every picker margin so overlays line up
   * with the image; topMargin below plays the same role vertically.
   */
  private int leftMargin;
  private ArrayList<PickerViewHolder> pickerViews;
  private ImageView imageView;
  private ListView listView;
  private int topMargin;
  private PageBitmapLoader renderer;
  private PickerInteractionListener clickListener;
  private AnalyticsTracker2 tracker;
  private GestureDetector gestureDetector;
  /**
   * Set when addPickers runs before the high-res bitmap exists; showBitmap checks it and retries
   * addPickers.
   */
  private boolean pendingPickers = false;
  /**
   * Token compared by ImageLoadTask.onPostExecute; any change after a task was created makes that
   * task discard its result.
   */
  private int highResGeneration;

  public CustomView(Context context) {
    super(context);
    gestureDetector = new GestureDetector(context, new TapGestureListener());

    setOnTouchListener(this);
  }

  /**
   * Must run before any other method that uses page, issue, pager or imageView. It replaces the
   * bitmap loader and forgets both bitmaps, then rebuilds every child view through layoutPage.
   */
  public void setPage(CustomPage _page, CustomIssue _customIssue, boolean topMargin, boolean bottonMargin, int width, int height,
                      ViewPager _interceptPager, PickerInteractionListener _clickCallback, ListView _listView, AnalyticsTracker2 tracker, boolean isPaging) {
    page = _page;
    issue = _customIssue;
    pager = _interceptPager;
    clickListener = _clickCallback;
    listView = _listView;
    this.tracker = tracker;

    renderer = new PageBitmapLoader(getContext(), issue.getIssue());
    lowResBitmap = null;
    highResBitmap = null;
    // Makes a high-res load started for the previous page ignore its result instead of showing the
    // wrong page.
    highResGeneration++;
    layoutPage(topMargin, bottonMargin, width, height);
  }

  /**
   * THREAD_POOL_EXECUTOR runs the load alongside other AsyncTasks instead of queuing on the serial
   * default executor. The task snapshots the page, loader and any live high-res bitmap here, on
   * the calling thread.
   */
  void startHighResLoad() {
    ImageLoadTask task = new ImageLoadTask();
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  void releaseHighRes() {
    try {
      // Bumped even when no high-res bitmap is held, so a load still in flight will not install
      // one after this release.
      highResGeneration++;
      if (highResBitmap != null) {
        if (lowResBitmap != null) {
          imageView.setImageBitmap(lowResBitmap);
          imageView.setImageMatrix(lowResMatrix);
        } else {
          imageView.setImageBitmap(null);
        }
        // Recycled only after the ImageView has been pointed at another bitmap, so the view never
        // draws a recycled one.
        highResBitmap.recycle();
        highResBitmap = null;
      }
    } catch (Exception ignored) {
    }
  }

  private void loadLowResPage() {
    // Loads synchronously on the calling thread, then sets the matrix before the bitmap.
    lowResBitmap = renderer.loadCustomBitmap(Quality.LOW, page.getPage());
    imageView.setImageMatrix(lowResMatrix);
    imageView.setImageBitmap(lowResBitmap);
    addVideoThumbnails();
  }

  /**
   * Picks a base page size from the screen class and the issue orientation. Each TYPE_HEIGHT
   * picker then shortens pageHeight by the gap between its TopLeftY and 768 (landscape issue) or
   * 1004 (portrait issue), doubled on high-res screens. Example: a portrait issue on a low-res
   * screen with TopLeftY 904 gives a gap of 100, so pageHeight goes from 1004 to 904; on a
   * high-res screen it goes from 2008 to 1808.
   */
  private void computePageSize() {
    if (DeviceUtils.getScreenSize(getContext()) == DeviceUtils.ScreenSize.HIGHRES) {
      pageWidth = issue.isLandscape() ? 2048 : HIGHRES_PORTRAIT_WIDTH;
      pageHeight = issue.isLandscape() ? 1496 : HIGHRES_PORTRAIT_HEIGHT;
    } else {
      pageWidth = issue.isLandscape() ? 1024 : LOWRES_PORTRAIT_WIDTH;
      pageHeight = issue.isLandscape() ? 748 : LOWRES_PORTRAIT_HEIGHT;
    }

    if (page != null && page.getPicker() != null && page.getPicker().size() > 0) {
      for (Picker picker : page.getPicker()) {
        if (picker.LinkTypeId == Picker.TYPE_HEIGHT) {
          float videoheight = 0;
          if (issue.isLandscape()) {
            videoheight = LOWRES_PORTRAIT_WIDTH - picker.TopLeftY;
          } else {
            videoheight = LOWRES_PORTRAIT_HEIGHT - picker.TopLeftY;
          }
          if (DeviceUtils.getScreenSize(getContext()) == DeviceUtils.ScreenSize.HIGHRES) {
            pageHeight -= (2 * videoheight);
          } else {
            pageHeight -= videoheight;
          }
        }
      }
    }
  }

  /**
   * The bitmap is treated as the page size divided by multiplier, and x and y are the
   * view-to-bitmap ratios per axis. Example: a 768x1004 view, a 768x1004 page and multiplier 2
   * give a 384x502 bitmap, so x = y = 2. A portrait issue on a landscape device takes the larger
   * ratio, capped at multiplier, so the page covers the view. Otherwise the smaller ratio makes
   * the whole page fit.
   */
  private Matrix buildMatrix(int width, int height, float multiplier) {
    Matrix matrix = new Matrix();
    float x = width / (pageWidth / multiplier);
    float y = height / (pageHeight / multiplier);

    if (isLandscape() && !issue.isLandscape()) {
      float scale = Math.min(multiplier, Math.max(x, y));
      matrix.setScale(scale, scale);
    } else {
      matrix.setScale(Math.min(x, y), Math.min(x, y));
    }

    Logger.verbose(LOG_TAG, "ImageMatrix: " + matrix.toString());
    return matrix;
  }

  private boolean isLandscape() {
    return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  /**
   * pickersAdded is set before the page is checked for pickers, so a page without pickers is also
   * marked as done. Holders whose pending flag is already set are skipped when views are attached.
   */
  public void addPickers() {
    if (pickersAdded) {
      Logger.verbose(LOG_TAG, "Picker already added");
      return;
    }
    Logger.verbose(LOG_TAG, "Adding mPicker");
    if (highResBitmap == null) {
      pendingPickers = true;
      return;
    }
    pickersAdded = true;

    if (page == null || page.getPicker() == null || page.getPicker().size() < 1) {
      return;
    }

    if (highResBitmap == null) {
      pendingPickers = true;
      return;
    }

    pendingPickers = false;

    pickerViews = new ArrayList<>();

    for (Picker picker : page.getPicker()) {
      PickerViewHolder pickerView = new PickerViewHolder(picker);
      pickerViews.add(pickerView);
    }

    for (PickerViewHolder pickerView : pickerViews) {
      if (!pickerView.pending) {
        addPickerView(pickerView);
      }
    }
    // Starts the overlay lifecycle of any video or overlay views that were just attached.
    playVideos(autoPlay);
  }

  /**
   * The factory may return null, in which case nothing is attached and pending stays unset. Hot
   * spots start invisible with isHotSpotVisible cleared, while other pickers fade in. Hot spots
   * are then raised above every other child.
   */
  private void addPickerView(PickerViewHolder pickerView) {
    pickerView.view = PickerViewFactory.createPickerView(pickerView.picker, getContext(), issue.getIssue(), tracker, this, listView, pager, buildPickerLayoutParams(pickerView.picker, topMargin), false);
    if (pickerView.view != null) {
      addView(pickerView.view);
      pickerView.pending = true;
    }

    if (pickerView.picker != null && pickerView.view != null) {
      if (pickerView.picker.IsHotSpot) {
        pickerView.picker.isHotSpotVisible = false;
        pickerView.view.setVisibility(View.INVISIBLE);
      } else {
        pickerView.view.setVisibility(View.VISIBLE);
        ViewFadeAnimator.fadeIn(pickerView.view);
      }
    }

    PickerViewVisibility.bringHotSpotsToFront(this);
  }

  public void refreshPickers() {
    PickerViewVisibility.updateHotSpotVisibility(this, pickerViews);
  }

  /**
   * Converts the picker rectangle from page coordinates to view pixels. Example: on a low-res
   * screen with scaleFactor 1.5, TopLeftX 150 and BottomRightX 450 give a width of 200 and a left
   * margin of 100 plus the image's leftMargin. The top offset uses the topMargin parameter, not
   * the field.
   */
  private FrameLayout.LayoutParams buildPickerLayoutParams(Picker picker, int topMargin) {

    // Layout the mPicker stored for this page; high-res pages use doubled coordinates
    int factor = (DeviceUtils.getScreenSize(getContext()) == DeviceUtils.ScreenSize.HIGHRES) ? 2 : 1;
    float w = (picker.BottomRightX - picker.TopLeftX) * factor / scaleFactor;
    float h = (picker.BottomRightY - picker.TopLeftY) * factor / scaleFactor;
    float leftMargin = picker.TopLeftX * factor / scaleFactor;
    float topMarginForPicker = picker.TopLeftY * factor / scaleFactor;

    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) w, (int) h);
    lp.setMargins((int) leftMargin + this.leftMargin, (int) topMarginForPicker + topMargin, 0, 0);
    return lp;

  }

  /**
   * A result of -100 is forwarded as a touch with no MotionEvent and the image size. A positive
   * result is forwarded as a click. Zero or any other negative value opens the picker; here page
   * is the parameter, not the field.
   */
  @Override
  public void onPickerClicked(Picker picker, int result, int page, View view) {
    if (clickListener != null) {
      if (result == -100) {
        try {
          if (clickListener != null) {
            clickListener.onPickerTouch(null, imageView.getWidth(), imageView.getHeight());
          }
        } catch (Exception ignored) {
        }
      } else if (result > 0) {
        clickListener.onPickerClick(picker, result);
      } else {
        clickListener.onPickerOpened(picker, page, view);
      }
    }
  }

  /**
   * For each circle-shaped video picker that is not a hot spot, adds a black-backed ImageView at
   * the picker rectangle with a thumbnail read from the issue folder. BitmapFactory.decodeFile
   * returns null if the file cannot be read, which leaves just the black box. These views are not
   * held in pickerViews; layoutPage's removeAllViews removes them.
   */
  private void addVideoThumbnails() {
    if (page == null || page.getPicker() == null || page.getPicker().size() < 1) {
      return;
    }

    pickerViews = new ArrayList<>();

    for (Picker picker : page.getPicker()) {
      if (picker.LinkTypeId == Picker.TYPE_VIDEO && picker.IssueHyperlinkShapeId == Picker.SHAPE_CIRCLE && !picker.IsHotSpot) {
        ImageView vid = new ImageView(getContext());
        vid.setLayoutParams(buildPickerLayoutParams(picker, topMargin));
        vid.setBackgroundColor(0xFF000000);
        String thumbpath = IssueFiles.getIssueFolder(getContext(), issue.getIssue()) + "video/" + IssueFiles.getVideoFileName(picker.Hyperlink) + ".jpg";
        vid.setImageBitmap(BitmapFactory.decodeFile(thumbpath));
        this.addView(vid);
      }
    }
  }

  /**
   * Each view is handled in its own try, so one failing overlay does not stop the rest from being
   * hidden.
   */
  public void pauseVideos() {
    if (pickerViews != null) {
      for (PickerViewHolder pickerView : pickerViews) {
        try {
          if (pickerView.view instanceof OverlayLifecycle) {
            ((OverlayLifecycle) pickerView.view).onPageHidden();
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
  }


  /**
   * Calls onPageVisible on each overlay view that implements OverlayLifecycle, catching failures
   * per view.
   */
  public void playVideos(boolean forcePlay) {
    if (pickerViews != null) {
      for (PickerViewHolder pickerView : pickerViews) {
        try {
          if (pickerView.view instanceof OverlayLifecycle) {
            ((OverlayLifecycle) pickerView.view).onPageVisible();
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  /**
   * Releases the high-res bitmap first, then tears down each view. Overlays are hidden, video
   * players are released and galleries get updateContent before removal. Clearing pickersAdded
   * lets a later addPickers build fresh views.
   */
  public void resetPickers() {
    pickersAdded = false;
    releaseHighRes();

    try {
      if (pickerViews != null && pickerViews.size() != 0) {
        for (PickerViewHolder pickerView : pickerViews) {
          try {
            if (pickerView.view != null) {
              if (pickerView.view instanceof OverlayLifecycle) {
                ((OverlayLifecycle) pickerView.view).onPageHidden();
                if (pickerView.view instanceof PickerVideoView) {
                  ((PickerVideoView) pickerView.view).releasePlayer();
                }
              } else if (pickerView.view instanceof GalleryPickerView) {
                ((GalleryPickerView) pickerView.view).updateContent();
              }
              removeView(pickerView.view);
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
        pickerViews.clear();

      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

  }


  /**
   * The order matters. computePageSize must come before computeLayoutParams and buildMatrix, which
   * read pageWidth and pageHeight. The margins and scaleFactor must be stored before
   * loadLowResPage, whose thumbnails are positioned with them.
   */
  private void layoutPage(boolean topMargin, boolean bottomMargin, int width, int height) {

    removeAllViews();
    pickersAdded = false;
    computePageSize();

    // Add the ImageView first
    imageView = new ImageView(getContext());
    imageView.setScaleType(ImageView.ScaleType.MATRIX);

    FrameLayout.LayoutParams lp = computeLayoutParams(topMargin, bottomMargin, width, height);
    this.topMargin = lp.topMargin;
    this.leftMargin = lp.leftMargin;

    imageView.setLayoutParams(lp);
    Logger.verbose(LOG_TAG, "LayoutParams: Height=" + lp.height + ", Width=" + lp.width + ", TopMargin=" + lp.topMargin + ", LeftMargin=" + lp.leftMargin);

    this.addView(imageView);

    // Scaling content
    displayMatrix = buildMatrix(width, height, 1);
    // The low-res bitmap is taken as the page size divided by 2, or by 4 on high-res screens, so
    // lowResMatrix scales it up by that much more than displayMatrix.
    float minScale = 2;

    if (DeviceUtils.getScreenSize(getContext()) == DeviceUtils.ScreenSize.HIGHRES) {
      minScale = 4;
    }
    lowResMatrix = buildMatrix(width, height, minScale);

    // Set content
    loadLowResPage();
  }

  /**
   * Normally the larger axis factor is used so the whole page fits. A portrait issue on a
   * landscape device uses the smaller factor, floored at 1, so the image is never drawn larger
   * than the page size. Example: page 768x1004 in a 1280x752 view gives factors 0.6 and 1.335, so
   * scaleFactor is 1 and the left margin is 256. Page 768x1004 in an 800x1280 portrait view gives
   * scaleFactor 0.96, an image of 800x1045 and, when a top margin is requested, (1280-1045)/2 =
   * 117.
   */
  private FrameLayout.LayoutParams computeLayoutParams(boolean topMargin, boolean bottomMargin, int width, int height) {
    int topMarginValue = 0;
    int bottomMarginValue = 0;
    int leftMarginValue;

    float xFactor = pageWidth / (float) width;
    float yFactor = pageHeight / (float) height;

    int orientation = getResources().getConfiguration().orientation;
    if (orientation == Configuration.ORIENTATION_LANDSCAPE && !issue.isLandscape()) {
      scaleFactor = Math.max(1, Math.min(xFactor, yFactor));
    } else {
      scaleFactor = Math.max(xFactor, yFactor);
    }

    int scaledWidth = (int) (pageWidth / scaleFactor);
    int scaledHeight = (int) (pageHeight / scaleFactor);

    leftMarginValue = 0;

    if (width > scaledWidth) {
      leftMarginValue = (width - scaledWidth) / 2;
    }

    if (topMargin) {
      if (orientation == Configuration.ORIENTATION_PORTRAIT && !issue.isLandscape()) {
        topMarginValue = (int) ((height - scaledHeight) / 2.);
        bottomMarginValue = (int) ((height - scaledHeight) / 2.);
      }
    }

    FrameLayout.LayoutParams imagelp = new FrameLayout.LayoutParams(scaledWidth, scaledHeight);
    imagelp.setMargins(leftMarginValue, topMarginValue, 0, bottomMarginValue);

    requestLayout();
    return imagelp;
  }


  /**
   * Every event goes to the gesture detector, and returning true consumes all touches on this
   * view.
   */
  @Override
  public boolean onTouch(View view, MotionEvent motionEvent) {
    gestureDetector.onTouchEvent(motionEvent);
    return true;
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // lastWidth and lastHeight end up holding the latest measured size on every pass.
    if (lastWidth != MeasureSpec.getSize(widthMeasureSpec) && lastHeight != MeasureSpec.getSize(heightMeasureSpec)) {
      lastWidth = MeasureSpec.getSize(widthMeasureSpec);
      lastHeight = MeasureSpec.getSize(heightMeasureSpec);
    } else {
      lastWidth = MeasureSpec.getSize(widthMeasureSpec);
      lastHeight = MeasureSpec.getSize(heightMeasureSpec);
    }
  }

  /**
   * The high-res bitmap is released through releaseHighRes, which puts the low-res bitmap back into
   * the view first.
   */
  public void releaseAll() {
    if (highResBitmap != null) {
      releaseHighRes();
    }
    resetPickers();
  }

  /**
   * Reports the pager's size, not this view's, so it needs setPage to have supplied a pager.
   */
  @Override
  public Point getViewportSize() {
    Point size = new Point();
    size.x = pager.getWidth();
    size.y = pager.getHeight();
    return size;
  }

  /**
   * onDown returns true so the detector keeps tracking the gesture. onSingleTapConfirmed fires
   * only once no second tap follows, so double taps never reach the listener.
   */
  private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onDoubleTap(MotionEvent e) {
      return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
      return true;
    }

    @Override public boolean onSingleTapConfirmed(final MotionEvent e) {
      try {
        if (clickListener != null) {
          clickListener.onPickerTouch(e, imageView.getWidth(), imageView.getHeight());
        }
      } catch (Exception ignored) {
      }
      return true;
    }
  }

  /**
   * Loads the high-res page in the background, reusing a live bitmap that was already loaded. The
   * page, loader and bitmap are captured when the task is created.
   */
  private class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
    int pageNumber;
    /**
     * Field initializers run when startHighResLoad constructs the task, so these capture the state
     * of that moment, not of when the task runs.
     */
    private final int generation = highResGeneration;
    private final CustomPage taskPage = page;
    private final PageBitmapLoader taskRenderer = renderer;
    /**
     * A recycled bitmap is not reused, which forces a fresh load.
     */
    private final Bitmap loadedBitmap = (highResBitmap != null && !highResBitmap.isRecycled()) ? highResBitmap : null;

    @Override
    protected Bitmap doInBackground(Void... params) {
      Bitmap bitmap = loadedBitmap;
      try {
        pageNumber = taskPage.getPage();

        // Loads from disk only when no live bitmap was captured; a reused bitmap also skips the
        // resizing below.
        if (bitmap == null) {
          bitmap = taskRenderer.loadCustomBitmap(Quality.HIGH, taskPage.getPage());
        }

        if (bitmap != null && bitmap != loadedBitmap && !bitmap.isRecycled()) {
          // Freshly loaded bitmaps larger than the target size are scaled down; the bitmap that was
          // replaced is not recycled.
          if (bitmap.getWidth() > desiredWidth() || bitmap.getHeight() > desiredHeight()) {
            Logger.verbose(LOG_TAG, "Resizing bitmap");
            bitmap = Bitmap.createScaledBitmap(bitmap, desiredWidth(), desiredHeight(), true);
          }
        }
      } catch (NullPointerException ex) {
        ex.printStackTrace();
      }
      return bitmap;
    }

    /**
     * Runs on the UI thread. A result from a task made before the latest setPage or releaseHighRes
     * is dropped.
     */
    @Override
    protected void onPostExecute(Bitmap bitmap) {
      if (generation != highResGeneration) {
        return;
      }
      // Stored even when null, so a failed load leaves highResBitmap null and addPickers keeps
      // deferring.
      highResBitmap = bitmap;
      showBitmap(bitmap);
    }

    /**
     * Shows highResBitmap, which onPostExecute has just set to result, with displayMatrix. Any
     * pickers deferred by addPickers are then built.
     */
    protected void showBitmap(Bitmap result) {
      if (result != null && !result.isRecycled()) {
        imageView.setImageBitmap(highResBitmap);
        imageView.setImageMatrix(displayMatrix);
        if(pendingPickers) {
          addPickers();
        }
      }

    }

    /**
     * Matches the base width chosen in computePageSize.
     */
    private int desiredWidth() {
      int desired;
      if (DeviceUtils.getScreenSize(getContext()) == DeviceUtils.ScreenSize.HIGHRES) {
        desired = issue.isLandscape() ? 2048 : HIGHRES_PORTRAIT_WIDTH;
      } else {
        desired = issue.isLandscape() ? 1024 : LOWRES_PORTRAIT_WIDTH;
      }
      Logger.verbose(LOG_TAG, "Desired width = " + desired);
      return desired;
    }

    private int desiredHeight() {
      int desired;
      if (DeviceUtils.getScreenSize(getContext()) == DeviceUtils.ScreenSize.HIGHRES) {
        desired = issue.isLandscape() ? 1496 : HIGHRES_PORTRAIT_HEIGHT;
      } else {
        // Same as the low-res page height from computePageSize (half the high-res height).
        desired = issue.isLandscape() ? 748 : LOWRES_PORTRAIT_HEIGHT;
      }
      Logger.verbose(LOG_TAG, "Desired height = " + desired);
      return desired;
    }
  }
}
