/*
 * Lets the reader pick a web text size, one of two fonts and a theme, and reports each pick to the
 * hosting activity as it happens. newInstance packs the starting values into the arguments.
 * onCreateDialog reads them into textSize and fontStyle, binds the option views and highlights the
 * current choices. Each click updates that state, redraws the highlights and forwards the clicked
 * view id to the listener, so Done only has to close the dialog. Cancel instead replays the
 * starting values from the arguments so the activity can undo what was already applied.
 */
package com.dorvavo.magclonerreader.textReaderUi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.TextView;

import com.dorvavo.magclonerreader.AppResources;

public class TextSizeDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Current size selection; starts from the "prefsize" argument, changes on each size click and
     * decides which size option is highlighted.
     */
    WebSettings.TextSize textSize;
    /**
     * 0 highlights the first font option; any other value highlights the second.
     */
    private int fontStyle;
    /**
     * Activity that receives each pick; stays null when the activity does not implement the
     * interface.
     */
    private TextSettingsListener listener;
    
    TextView smallestButton;
    TextView smallerButton;
    TextView normalButton;
    TextView largerButton;
    TextView largestButton;

    TextView fontOneButton;
    TextView fontTwoButton;



    /**
     * The size is stored as a string so readArguments can turn it back with valueOf; the theme is
     * read back only by notifyListener.
     */
    public static TextSizeDialogFragment newInstance(WebSettings.TextSize size, int theme, int font, int margin) {
        TextSizeDialogFragment dialog = new TextSizeDialogFragment();
        Bundle args = new Bundle();
        args.putString("prefsize", size.toString());
        args.putInt("preftheme", theme);
        args.putInt("preffont", font);
        args.putInt("prefmargin", margin);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the activity does not implement
        // TextSettingsListener; it is caught, so the dialog still works but reports nothing.
        try {
            this.listener = (TextSettingsListener) this.getActivity();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(AppResources.StringRes.textSettingsTitle)
                .setPositiveButton(AppResources.StringRes.textSettingsDone, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // No settings are sent here because each click has already been reported.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(AppResources.StringRes.textSettingsCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Restores the values the dialog opened with before it closes.
                        notifyListener();
                        dialog.dismiss();
                    }
                });

        View view = getActivity().getLayoutInflater().inflate(AppResources.LayoutIds.dialogTextSettings, null);

        // readArguments and bindViews must both run before updateBackgrounds, which needs the
        // state and the bound views; calling it earlier would hit null fields.
        readArguments();
        bindViews(view);
        updateBackgrounds();

        builder.setView(view);

        return builder.create();
    }

    private void bindViews(View v) {
        smallestButton = (TextView) v.findViewById(AppResources.IdRes.textSizeSmallest);
        smallerButton = (TextView) v.findViewById(AppResources.IdRes.textSizeSmaller);
        normalButton = (TextView) v.findViewById(AppResources.IdRes.textSizeNormal);
        largerButton = (TextView) v.findViewById(AppResources.IdRes.textSizeLarger);
        largestButton = (TextView) v.findViewById(AppResources.IdRes.textSizeLargest);

        smallestButton.setOnClickListener(this);
        smallerButton.setOnClickListener(this);
        normalButton.setOnClickListener(this);
        largerButton.setOnClickListener(this);
        largestButton.setOnClickListener(this);

        // Theme options are only wired to onClick; none is kept as a field because no theme
        // highlight is drawn.
        TextView textThemeWhite = (TextView) v.findViewById(AppResources.IdRes.textThemeWhite);
        TextView textThemeBlack = (TextView) v.findViewById(AppResources.IdRes.textThemeBlack);
        TextView textThemeSepia = (TextView) v.findViewById(AppResources.IdRes.textThemeSepia);

        textThemeBlack.setOnClickListener(this);
        textThemeWhite.setOnClickListener(this);
        textThemeSepia.setOnClickListener(this);

        fontOneButton = (TextView) v.findViewById(AppResources.IdRes.textFontOne);
        fontTwoButton = (TextView) v.findViewById(AppResources.IdRes.textFontTwo);
        fontOneButton.setOnClickListener(this);
        fontTwoButton.setOnClickListener(this);

    }

    private void readArguments() {
        Bundle args = getArguments();
        // valueOf throws IllegalArgumentException if the stored string is not a TextSize constant
        // name.
        textSize = WebSettings.TextSize.valueOf(args.getString("prefsize"));
        fontStyle = args.getInt("preffont");
    }
    
    /**
     * Every option is reset first so at most one size option and one font option stay highlighted;
     * if textSize matches no branch, no size option is highlighted.
     */
    private void updateBackgrounds() {
        // Backgrounds
        smallestButton.setBackgroundResource(AppResources.DrawableIds.optionBackground);
        smallerButton.setBackgroundResource(AppResources.DrawableIds.optionBackground);
        normalButton.setBackgroundResource(AppResources.DrawableIds.optionBackground);
        largerButton.setBackgroundResource(AppResources.DrawableIds.optionBackground);
        largestButton.setBackgroundResource(AppResources.DrawableIds.optionBackground);
        
        if (textSize == WebSettings.TextSize.SMALLEST) {
            smallestButton.setBackgroundResource(AppResources.DrawableIds.optionBackgroundSelected);
        } else if (textSize == WebSettings.TextSize.SMALLER) {
            smallerButton.setBackgroundResource(AppResources.DrawableIds.optionBackgroundSelected);
        } else if (textSize == WebSettings.TextSize.NORMAL) {
            normalButton.setBackgroundResource(AppResources.DrawableIds.optionBackgroundSelected);
        } else if (textSize == WebSettings.TextSize.LARGER) {
            largerButton.setBackgroundResource(AppResources.DrawableIds.optionBackgroundSelected);
        } else if (textSize == WebSettings.TextSize.LARGEST) {
            largestButton.setBackgroundResource(AppResources.DrawableIds.optionBackgroundSelected);
        }
        

        fontOneButton.setBackgroundResource(AppResources.DrawableIds.optionBackground);
        fontTwoButton.setBackgroundResource(AppResources.DrawableIds.optionBackground);
        // Example: fontStyle 0 highlights fontOneButton; 1, or any other non-zero value,
        // highlights fontTwoButton.
        if (this.fontStyle == 0) {
            fontOneButton.setBackgroundResource(AppResources.DrawableIds.optionBackgroundSelected);
        } else {
            fontTwoButton.setBackgroundResource(AppResources.DrawableIds.optionBackgroundSelected);
        }
        
    }
    
    // Hands the settings the dialog was opened with back to the listener
    private void notifyListener() {
        if (listener != null) {
            Bundle args = this.getArguments();
            // The theme falls back to 0 if the argument is missing.
            int theme = args.getInt("preftheme", 0);
            String textSize = args.getString("prefsize");
            listener.onRestoreSettings(theme, textSize);
            int font = args.getInt("preffont");
            // The original font is replayed as if its option had been clicked, since
            // onRestoreSettings takes only the theme and the size.
            listener.onSettingClicked(font == 0 ? AppResources.IdRes.textFontOne : AppResources.IdRes.textFontTwo);
        }
    }

    @Override
    public void onClick(View v) {
        // A size id sets textSize and a font id sets fontStyle; a theme id matches neither chain
        // and changes no local state.
        if (v.getId() == AppResources.IdRes.textSizeSmallest) {
            textSize = WebSettings.TextSize.SMALLEST;
        } else if (v.getId() == AppResources.IdRes.textSizeSmaller) {
            textSize = WebSettings.TextSize.SMALLER;
        } else if (v.getId() == AppResources.IdRes.textSizeNormal) {
            textSize = WebSettings.TextSize.NORMAL;
        } else if (v.getId() == AppResources.IdRes.textSizeLarger) {
            textSize = WebSettings.TextSize.LARGER;
        } else if (v.getId() == AppResources.IdRes.textSizeLargest) {
            textSize = WebSettings.TextSize.LARGEST;
        }

        if (v.getId() == AppResources.IdRes.textFontOne) {
            fontStyle = 0;
        } else if (v.getId() == AppResources.IdRes.textFontTwo) {
            fontStyle = 1;
        }

        // Highlights are redrawn on every click, even theme clicks where nothing local changed.
        updateBackgrounds();

        if (listener != null) {
            // The raw view id is forwarded, so the activity decides which option was chosen and
            // applies it straight away.
            listener.onSettingClicked(v.getId());
        }

    }

}
