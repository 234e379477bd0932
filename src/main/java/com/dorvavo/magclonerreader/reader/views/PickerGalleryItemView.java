/*
 * Shows one gallery image scaled to fit and centred in this view. The image is cut into tiles of
 * at most 2048 px per side that are decoded separately, and picker overlays are placed on top.
 * setImage stores the image and its wiring and tries to load. If the view has no size yet, a
 * one-shot layout listener retries after layout. RegionPlanTask reads the image size, computes the
 * shared scale and offsets, and lists the tiles; on the main thread it starts one RegionDecodeTask
 * per tile and creates the overlays. Hotspot clicks toggle overlay visibility inside this view,
 * and other clicks go to the callback. Each task compares image ids and drops its result if the
 * image has been replaced.
 */
package com.dorvavo.magclonerreader.reader.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.datamodel.v5.IssueGalleryImage;
import com.dorvavo.magclonerreader.downloaders.bitmap.BitmapDecoder;
import com.dorvavo.magclonerreader.downloaders.bitmap.GalleryImageUtils;
import com.dorvavo.magclonerreader.reader.callbacks.OverlayLifecycle;
import com.dorvavo.magclonerreader.reader.callbacks.PickerCallback;
import com.dorvavo.magclonerreader.reader.picker.PickerActivity;
import com.dorvavo.magclonerreader.reader.picker.activities.VideoPlayer;
import com.dorvavo.magclonerreader.reader.picker.listeners.PickerViewFactory;
import com.dorvavo.magclonerreader.reader.picker.listeners.PickerViewHolder;
import com.dorvavo.magclonerreader.reader.picker.listeners.PickerViewVisibility;
import com.dorvavo.magclonerreader.tracking.AnalyticsTracker2;
import com.dorvavo.magclonerreader.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Gallery Item View. Computes a region plan and initiates asynctask for each gallery image region
 *
 * The image regions are loaded to individual image views.
 *
 */
public class PickerGalleryItemView extends FrameLayout implements PickerCallback {

    /**
     * Tile edge in source pixels. It is a double so the divisions keep their fraction before ceil.
     */
    private static final double REGION_SIZE = 2048;
    private static final String TAG = "ViewPickerGalleryItem";
    private static final int MAX_ITEMS = 5;
    private static final int DELAY_MS = 200;
    private final Context context;

    /**
     * Source-to-view scale, set by computeScale and used to size and place both the tiles and the
     * overlays.
     */
    private float scaleFactor;
    /**
     * Margins that centre the scaled image inside the view.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Set when a plan task starts. While it is true, loadImage starts another task only if
     * imageChanged is set.
     */
    private boolean loading = false;
    private int scaledWidth;
    private int scaledHeight;

    private IssueGalleryImage galleryImage;

    private int pageIndex = 0;
    private ArrayList<PickerViewHolder> pickerViews;
    private Picker picker;
    private boolean imageChanged;
    /**
     * Remembers a resumeOverlays call made before any children existed, so addOverlays can replay
     * it.
     */
    private boolean pendingStart;
    private PickerCallback callback;
    private ViewPager viewPager;
    private Issue issue;
    private ListView listView;
    private AnalyticsTracker2 tracker;

    public PickerGalleryItemView(Context context) {
        super(context);
        this.context = context;
    }

    public void setImage(Picker picker, IssueGalleryImage galleryImage, Issue issue, final AnalyticsTracker2 tracker, PickerCallback callback, ViewPager viewPager, ListView listView, final int position){
        // True only when an earlier image existed and its id differs; on the first call it stays
        // false, and the loading flag alone decides.
        imageChanged = this.galleryImage != null && this.galleryImage.getId() != galleryImage.getId();
        this.galleryImage = galleryImage;
        this.issue = issue;
        this.tracker = tracker;
        this.callback = callback;
        this.picker = picker;
        this.viewPager = viewPager;
        this.listView = listView;
        // If the view is not laid out yet, the loadImage call below does nothing. This listener
        // calls loadImage again after layout and removes itself, so it fires once.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(16)
            @Override
            public void onGlobalLayout() {
                loadImage();
                getViewTreeObserver().removeOnGlobalLayoutListener(this);

            }
        });
        // The direct call covers a view that is already sized.
        loadImage();
        // Link type 8 with shape 1 makes the whole item clickable
        if (picker.LinkTypeId == Picker.TYPE_GALLERY && picker.IssueHyperlinkShapeId == Picker.GALLERY_NORMAL) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPageRequest(position);
                }
            });
        }
    }





    /**
     * Runs only when the view has a non-zero size. Removing all children first clears the tiles
     * and overlays of the previous image.
     */
    private void loadImage() {
        Logger.verbose(TAG,"Load Gallery Image");
        if(getHeight() != 0 && getWidth() != 0 ) {
            if(!loading || imageChanged) {
                loading = true;
                imageChanged = false;
                removeAllViews();
                new RegionPlanTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Overlays are placed from scaledWidth, scaledHeight and the offsets, so this must run after
     * computeScale. An overlay whose creation throws is skipped. Hotspot overlays start invisible
     * until an activator toggles them.
     */
    private void addOverlays(){
        if(galleryImage.getListGalleryPickerItems() != null) {
            pickerViews = new ArrayList<>();
            for(Picker overlayPicker:galleryImage.getListGalleryPickerItems()) {
                try {
                    View v = PickerViewFactory.createPickerViewAtBounds(overlayPicker, getContext(), issue, tracker, this, listView, viewPager, scaledWidth, scaledHeight, offsetX, offsetY, false, false);
                    if(v != null) {
                        if(overlayPicker.IsHotSpot)
                            v.setVisibility(INVISIBLE);
                        addView(v);
                        pickerViews.add(new PickerViewHolder(overlayPicker, v));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Hotspots are raised to the front first, then their visibility flags are applied.
            PickerViewVisibility.bringHotSpotsToFront(this);
            PickerViewVisibility.updateHotSpotVisibility(this,pickerViews);
            // Replays a resume that arrived before the overlays existed.
            if(pendingStart)
                resumeOverlays();
        }
    }





    /**
     * Activator pickers change isHotSpotVisible flags on this item's overlays and then reapply
     * visibility; any other click goes to the callback. pickerViews must already be built by
     * addOverlays.
     */
    @Override
    public void onPickerClicked(Picker picker, int pageIndex, int totalPages, View overlay) {
        //Hotspot controller
        if(picker.IsHotSpotActivator()) {
            switch (picker.LinkTypeId) {
                // The linked overlay either toggles or, if it is full-screen, opens as a video or
                // gallery activity; every other overlay is hidden. For example, with A shown,
                // clicking B's activator shows B and hides A.
                case Picker.TYPE_HOTSPOT: // toggle a single hotspot
                    for(PickerViewHolder view:pickerViews) {
                        if(view.picker.Id == picker.PickerElementId) { //Open or toggle the linked hotspot
                            if(view.picker.IsFullScreenHotSpot()){
                                if(view.picker.LinkTypeId == Picker.TYPE_VIDEO)
                                    VideoPlayer.startVideoAtPosition(getContext(), issue, view.picker, 0);
                                else if(view.picker.LinkTypeId == Picker.TYPE_360_GALLERY || view.picker.LinkTypeId == Picker.TYPE_GALLERY)
                                    PickerActivity.startWithTransition(getContext(), issue, view.picker, 0, true, overlay);
                            }else {
                                view.picker.isHotSpotVisible = !view.picker.isHotSpotVisible;
                            }
                        } else
                            view.picker.isHotSpotVisible = false; //Reset hotspots
                    }
                    break;
                // Each listed overlay flips its own flag, and overlays not in the list keep
                // theirs.
                case Picker.TYPE_MULTI_HOTSPOT: // toggle a group of overlay items
                    for(Integer item:picker.ListOverlayItems) {
                        int itemId = item;

                        for(PickerViewHolder view:pickerViews) {
                            if(view.picker.Id == itemId)
                                view.picker.isHotSpotVisible = !view.picker.isHotSpotVisible;
                        }
                    }
                    break;
                // Looks up the parent by OverlayParentId. A hotspot parent hides the
                // PickerElementId overlay, and a multi-hotspot parent hides every item in its
                // list.
                case Picker.TYPE_CLOSE_BUTTON: // hide what the parent hotspot opened
                    Picker linkedPicker = null;
                    for(PickerViewHolder view:pickerViews) {
                        if(view.picker.Id == picker.OverlayParentId) {
                            linkedPicker = view.picker;
                            break;
                        }
                    }
                    if(linkedPicker != null) {
                        if(linkedPicker.LinkTypeId == Picker.TYPE_HOTSPOT )
                        {
                            for(PickerViewHolder view:pickerViews){
                                if(view.picker.Id == picker.PickerElementId){   //Set invisible
                                    view.picker.isHotSpotVisible = false;
                                }
                            }
                        } else
                        if(linkedPicker.LinkTypeId == Picker.TYPE_MULTI_HOTSPOT ) {
                            for(Integer item:linkedPicker.ListOverlayItems) {
                                int itemId = item;

                                for(PickerViewHolder view:pickerViews) {
                                    if(view.picker.Id == itemId)
                                        view.picker.isHotSpotVisible = false;
                                }
                            }
                        }
                    }
                    break;
            }
            PickerViewVisibility.updateHotSpotVisibility(this,pickerViews);
        } else {
            if(callback != null)
                callback.onPickerClicked(picker,pageIndex,totalPages, overlay);
        }
    }

    @Override
    public Point getViewportSize() {
        // Requires a callback to have been set by setImage.
        return callback.getViewportSize();
    }

    public void refreshOverlays() {
        PickerViewVisibility.bringHotSpotsToFront(this);
    }

    /**
     * pauseOverlays and stopOverlays both send onPageHidden to every child that implements
     * OverlayLifecycle.
     */
    public void pauseOverlays() {
        int count = getChildCount();
        for(int i = 0; i < count; i++) {
            View v = getChildAt(i);
            if(v instanceof OverlayLifecycle )
                ((OverlayLifecycle)v).onPageHidden();
        }
    }
    public void stopOverlays() {
        int childCount = getChildCount();
            for(int i = 0; i < childCount; i++) {
                View v = getChildAt(i);
                if(v instanceof OverlayLifecycle )
                    ((OverlayLifecycle)v).onPageHidden();
            }
    }

    public void resumeOverlays() {
        int childCount = getChildCount();
        // With no children yet, pendingStart records the request so addOverlays can resume the
        // overlays once they exist.
        pendingStart = childCount == 0;
        for(int i = 0; i < childCount; i++) {
            View v = getChildAt(i);
            if(v instanceof OverlayLifecycle )
                ((OverlayLifecycle)v).onPageVisible();
        }
    }

    /**
     * Passes pageIndex 0 and puts the list position in the totalPages slot, with this view as the
     * overlay.
     */
    public void onPageRequest(int position){
        if(callback != null)
            callback.onPickerClicked(picker, 0, position,this);
    }


    /**
     * Computes the region plan for the current gallery image in background
     */
    private class RegionPlanTask extends AsyncTask<Void,Void,List<ImageRegion>> {

        /**
         * Captured when the task is created, so onPostExecute can tell whether galleryImage has
         * changed since.
         */
        private final IssueGalleryImage image = galleryImage;

        @Override
        protected List<ImageRegion> doInBackground(Void... params) {

            List<ImageRegion> fileImageRegions = new ArrayList<>();

            try {
                // outWidth and outHeight give the image size. Null options make the task return
                // null, so nothing is decoded or overlaid.
                BitmapFactory.Options options = GalleryImageUtils.getImageOptions(context, galleryImage);

                if (options == null) {
                    fileImageRegions = null;
                }else{

                    int h = options.outHeight;
                    int w = options.outWidth;

                    // Sets the fields that RegionDecodeTask and addOverlays later read for
                    // placement.
                    computeScale(options);

                    // For a 5000×3000 image, rw = ceil(2.44) = 3 and rh = ceil(1.46) = 2, which
                    // gives six tiles.
                    double rw = Math.ceil(w / REGION_SIZE);
                    double rh = Math.ceil(h / REGION_SIZE);

                    File f = GalleryImageUtils.getCacheFile(context, galleryImage);
                    int ow = 0;
                    int oh = 0;
                    for (int x = 0; x < rw; x++) {
                        for (int y = 0; y < rh; y++) {
                            if (x == 0)
                                ow = 0;
                            if (y == 0)
                                oh = 0;
                            int left = (int) (x * REGION_SIZE);
                            int top = (int) (y * REGION_SIZE);
                            // Edge tiles are trimmed: at x = 2 the left edge is 4096, so the width
                            // is min(2048, 5000 − 4096) = 904.
                            ow = Math.min((int) REGION_SIZE, w - left);
                            oh = Math.min((int) REGION_SIZE, h - top);
                            Logger.verbose("GalleryRegion", "Left: " + left + ", RegionWidth: " + ow + ", Top: " + top + ", RegionHeight: " + oh);

                            Rect r = new Rect(left, top, left + ow, top + oh);
                            fileImageRegions.add(new ImageRegion(f, r));
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // If an exception was caught, this returns the tiles listed before the failure,
            // possibly none.
            return fileImageRegions;
        }

        @Override
        protected void onPostExecute(List<ImageRegion> regions) {
            // Results for a replaced image are dropped. Tiles decode in parallel on the thread
            // pool and may appear in any order.
            if(regions != null && image.getId() == galleryImage.getId()) {
                for(ImageRegion region:regions)
                    new RegionDecodeTask(region).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                addOverlays();
            }
        }

        /**
         * Computes the scale from the gallery image size to the view size
         *
         * @param options options holding the image dimensions
         */
        private void computeScale(BitmapFactory.Options options){
            int viewWidth = getWidth();
            int viewHeight = getHeight();

            float vScale;
            float hScale;

            // The smaller ratio wins so the whole image fits. For a 1000×800 view and a 5000×3000
            // image the ratios are 0.2 and 0.267, so the scale is 0.2, the image becomes 1000×600,
            // offsetX is 0 and offsetY is 100.
            vScale = (float)viewWidth/(float)options.outWidth;
            hScale = (float)viewHeight/(float)options.outHeight;
            scaleFactor = Math.min(hScale,vScale);
            scaledWidth = (int)(options.outWidth * scaleFactor);
            scaledHeight = (int)(options.outHeight * scaleFactor);

            offsetX = (int) ((viewWidth - scaledWidth ) / 2D);
            offsetY = (int) ((viewHeight - scaledHeight ) / 2D);

            Logger.verbose(TAG, "mScaleFactor: " + scaleFactor);
        }

    }





    /**
     * Decodes one region of the gallery image and adds it as an image view
     *
     */
    private class RegionDecodeTask extends AsyncTask<Void,Void,Bitmap> {

        private File file;
        private Rect bounds;
        private final IssueGalleryImage image = galleryImage;

        public RegionDecodeTask(ImageRegion region) {
            this.file = region.file;
            this.bounds = region.bounds;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;
            try {
                // Every tile task reads the whole file, then decodes only its own bounds.
                byte[] fileBytes = new BitmapDecoder().readFileBytes(file);
                if(fileBytes != null) {
                    BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(fileBytes, 0, fileBytes.length, false);
                    BitmapFactory.Options ops = new BitmapFactory.Options();
                    ops.inPurgeable = true;
                    ops.inInputShareable = true;
                    // Bytes 2 and 3 of a PNG signature are 'N' and 'G'. PNGs keep alpha with
                    // ARGB_8888, and other files use RGB_565, which takes half the memory but has
                    // no alpha.
                    if (fileBytes[2] == 'N' && fileBytes[3] == 'G') {
                        ops.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    } else {
                        ops.inPreferredConfig = Bitmap.Config.RGB_565;
                    }
                    bitmap = decoder.decodeRegion(bounds, ops);
                    // Each decoder serves a single region and is recycled right after.
                    decoder.recycle();
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Skips tiles from an image that has since been replaced.
            if (image.getId() != galleryImage.getId())
                return;
            ImageView image = new ImageView(context);
            // Size and position are scaled from source pixels: with scale 0.2, a tile at left 2048
            // and 904 px wide gets a left margin of 409 plus offsetX and a width of 180.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int)(bounds.width() * scaleFactor), (int)(bounds.height() * scaleFactor), Gravity.CENTER_HORIZONTAL);
            lp.setMargins((int)(bounds.left * scaleFactor) + offsetX, (int)(bounds.top * scaleFactor) + offsetY,0,0);
            // NO_GRAVITY makes the margins measure from the top-left corner.
            lp.gravity = Gravity.NO_GRAVITY;
            image.setLayoutParams(lp);
            image.setImageBitmap(bitmap);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Index 0 keeps tiles below the overlays and any tiles added earlier.
            addView(image,0);
        }
    }


    /**
     * Pairs the source file with one tile's bounds in source pixels.
     */
    private class ImageRegion {

        public File file;
        public Rect bounds;

        public ImageRegion(File file, Rect rect){
            this.file = file;
            this.bounds = rect;

        }
    }
}
