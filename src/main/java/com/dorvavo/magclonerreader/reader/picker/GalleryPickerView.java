/*
 * Plays a gallery picker as a frame animation. bind posts showFrame, which loads the current image
 * in the background. When the image arrives it is shown, and nextFrame posts the next load after a
 * 100 ms delay, so each frame lasts its load time plus the delay. running is the stop flag that
 * updateContent and dispose clear.
 */
package com.dorvavo.magclonerreader.reader.picker;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.downloaders.bitmap.GalleryImageUtils;

/**
 * Animated gallery: shows the picker's gallery images in turn, in place, as the frames of an
 * animation. It loops unless the picker asks to play once.
 */
public class GalleryPickerView extends FrameLayout implements DisposablePickerView {

    private static final int FRAME_DELAY_MS = 100;
    private ImageView imageView;
    private Picker picker;
    private int frame;
    private boolean running;
    private Handler handler = new Handler();

    private Runnable showFrame = new Runnable() {
        @Override
        public void run() {
            GalleryImageUtils.downloadInBackground(getContext(), picker.ListIssueGalleryImageAppData.get(frame), new GalleryImageUtils.BitmapCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    // A load that finishes after the animation was stopped is dropped, so it
                    // neither shows its image nor restarts the chain.
                    if (running) {
                        imageView.setImageBitmap(bitmap);
                        nextFrame();
                    }
                }
            });
        }
    };

    public GalleryPickerView(Context context) {
        super(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void bind(Picker picker) {
        this.picker = picker;
        // A picker without gallery images leaves the view empty and posts nothing.
        if (picker.ListIssueGalleryImageAppData != null && picker.ListIssueGalleryImageAppData.size() > 0) {
            running = true;
            handler.post(showFrame);
        }
    }

    private void nextFrame() {
        frame++;
        // With three images, frames run 0, 1, 2 and then wrap to 0, or stop on 2 when the
        // play-once bit is set in the picker's settings.
        if (frame == picker.ListIssueGalleryImageAppData.size()) {
            if ((picker.Settings & Picker.SETTING_ANIMATION_PLAY_ONCE) != 0) {
                running = false;
                return;
            }
            frame = 0;
        }
        handler.postDelayed(showFrame, FRAME_DELAY_MS);
    }

    /**
     * Stops the animation; pages call it when they let go of their picker views.
     */
    public void updateContent() {
        running = false;
        // Removes a pending delayed frame; a load already in flight is stopped by the running
        // check instead.
        handler.removeCallbacks(showFrame);
    }

    @Override
    public void dispose() {
        updateContent();
    }
}
