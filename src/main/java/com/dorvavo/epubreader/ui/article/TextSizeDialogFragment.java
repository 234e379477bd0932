/*
 * Lets the reader choose one of five article text sizes with a seek bar and applies each change at
 * once. When the dialog starts, the stored size is mapped to a bar position. Every position change
 * is mapped back to a size, saved through ReaderSettings and pushed to the target ArticleFragment
 * through applyTextZoom.
 */
package com.dorvavo.epubreader.ui.article;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.dorvavo.epubreader.core.ReaderSettings;
import com.dorvavo.magclonerreader.AppResources;

/**
 * The dialog which changes the Text Size used in articles
 */
public class TextSizeDialogFragment extends DialogFragment implements SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBar;
    private ArticleFragment articleFragment;


    public static TextSizeDialogFragment newInstance() {
        return new TextSizeDialogFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The caller must set an ArticleFragment as the target fragment; another fragment type
        // fails this cast, and with no target the field is null, so changes are saved but not
        // applied live.
        this.articleFragment = (ArticleFragment) getTargetFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(AppResources.LayoutIds.dialogTextSize, container, false);
        seekBar = (SeekBar) root.findViewById(AppResources.IdRes.textSizeSeekBar);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setMax(4);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        int textSize = ReaderSettings.getTextSize(getActivity());
        // If the mapped position differs from the bar's current one, the listener fires and writes
        // the mapped size back, so an unlisted stored size such as 90 is saved as 100.
        seekBar.setProgress(textSizeToProgress(textSize));
    }


    /**
     * Converts a textsize to a seekbar progress value
     */
    public int textSizeToProgress(int textSize) {
        int progress;
        switch (textSize) {
            case 60:
                progress = 0;
                break;
            case 80:
                progress = 1;
                break;
            case 100:
                progress = 2;
                break;
            case 120:
                progress = 3;
                break;
            case 140:
                progress = 4;
                break;
            default:
                // Any size outside the five steps lands on the middle position.
                progress = 2;
        }

        return progress;
    }

    /**
     * Converts a seekbar progress value to a textsize
     */
    public int progressToTextSize(int progress) {
        int textSize;
        switch (progress) {
            case 0:
                textSize = 60;
                break;
            case 1:
                textSize = 80;
                break;
            case 2:
                textSize = 100;
                break;
            case 3:
                textSize = 120;
                break;
            case 4:
                textSize = 140;
                break;
            default:
                // Any position without a listed size gives the default 100.
                textSize = 100;
        }

        return textSize;
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int textSize = progressToTextSize(progress);
        // Saves on every change, whether from the user or from setProgress, with no confirm step;
        // applyTextZoom then re-reads the saved value.
        ReaderSettings.setTextSize(getActivity(), textSize);

        if (articleFragment != null) {
            articleFragment.applyTextZoom();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
