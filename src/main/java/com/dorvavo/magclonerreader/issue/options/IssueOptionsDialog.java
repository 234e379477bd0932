/*
 * Decides how an issue's reading options are offered and reports the choice through
 * OptionsListener. showOptions asks chooseMode for a mode based on the issue's custom and EPUB
 * flags, the screen size and the caller's option bits. Three modes call a listener method at once;
 * MODE_EPUB_CHOICE shows an AlertDialog whose rows come from buildChoices through OptionsAdapter.
 * Each row holds an OPTION_ constant, which both the adapter's getView and the click handler
 * switch on.
 */
package com.dorvavo.magclonerreader.issue.options;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.util.DeviceUtils;

import java.util.ArrayList;

public class IssueOptionsDialog {
    /**
     * Row identifiers stored in the choices list; getItemId returns them unchanged.
     */
    static final int OPTION_READ_CUSTOM = 0;
    static final int OPTION_DOWNLOAD_CUSTOM = 1;
    static final int OPTION_READ_EPUB = 2;
    static final int OPTION_DOWNLOAD_EPUB = 3;

    /**
     * Results of chooseMode; only MODE_EPUB_CHOICE shows the list dialog.
     */
    static final int MODE_NONE = 0;
    static final int MODE_CUSTOM_DIALOG = 1;
    static final int MODE_CUSTOM_CHOICE = 2;
    static final int MODE_EPUB_CHOICE = 3;

    /**
     * At most one method is called per showOptions call: either at once, or when a row is tapped
     * (closing the dialog without a tap calls none).
     */
    public interface OptionsListener {
        void onDownloadIssue();
        void onOpenCustom();
        void onCustomUnavailable();
        void onOpenEpub();
    }

    public static void showOptions(final Context context, final Issue issue, final int options,
            final OptionsListener listener) {
        // Any screen size other than NONE counts as large, the same test buildChoices and
        // IssueLoadTask use.
        boolean largeScreen = DeviceUtils.getScreenSize(context) != DeviceUtils.ScreenSize.NONE;
        int mode = chooseMode(issue, largeScreen, options);

        switch (mode) {
            case MODE_NONE:
                // No dialog: go straight to the download and open flow.
                listener.onDownloadIssue();
                break;
            case MODE_CUSTOM_DIALOG:
                listener.onCustomUnavailable();
                break;
            case MODE_CUSTOM_CHOICE:
                listener.onOpenCustom();
                break;
            default: {
                ArrayList<Integer> choices = buildChoices(context, issue);

                final OptionsAdapter adapter = new OptionsAdapter(context, choices);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(AppResources.StringRes.optionsDialogTitle)
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (adapter.getChoice(which)) {
                                    case OPTION_READ_CUSTOM:
                                        listener.onOpenCustom();
                                        break;
                                    case OPTION_DOWNLOAD_CUSTOM:
                                    // Both download rows lead to onDownloadIssue, which does not
                                    // tell custom and EPUB downloads apart.
                                    case OPTION_DOWNLOAD_EPUB:
                                        listener.onDownloadIssue();
                                        break;
                                    case OPTION_READ_EPUB:
                                        listener.onOpenEpub();
                                        break;
                                }
                            }
                        });
                Dialog optionsDialog = builder.create();
                optionsDialog.show();
            }
        }
    }

    /**
     * Returns an empty list for an issue that is neither custom nor has an EPUB, and also for a
     * custom issue without an EPUB on a NONE-size screen.
     */
    static ArrayList<Integer> buildChoices(final Context context, final Issue issue) {
        ArrayList<Integer> choices = new ArrayList<Integer>();

        /* Logic flow:
        If custom && device can show custom && no epub:
            add read custom, download custom
        else if custom && device can show custom && epub available:
            add read custom, download epub, read epub
        else if epub available && (not custom || device cannot show custom):
            add download epub, read epub
         */
        if (issue.isCustom() && DeviceUtils.getScreenSize(context) != DeviceUtils.ScreenSize.NONE && !issue.getHasEPub()) {
            choices.add(OPTION_READ_CUSTOM);
            choices.add(OPTION_DOWNLOAD_CUSTOM);
        } else if (issue.isCustom() && DeviceUtils.getScreenSize(context) != DeviceUtils.ScreenSize.NONE && issue.getHasEPub()) {
            choices.add(OPTION_READ_CUSTOM);
            choices.add(OPTION_DOWNLOAD_EPUB);
            choices.add(OPTION_READ_EPUB);
        } else if (issue.getHasEPub() && (!issue.isCustom() || (issue.isCustom() && DeviceUtils.getScreenSize(context) == DeviceUtils.ScreenSize.NONE))) {
            choices.add(OPTION_DOWNLOAD_EPUB);
            choices.add(OPTION_READ_EPUB);
        }

        return choices;
    }

    /**
     * Maps the issue flags, screen size and option bits to one MODE_ constant, starting from
     * MODE_NONE and raising it only when a choice can be offered.
     */
    static int chooseMode(Issue issue, boolean largeScreen, int options) {
        int mode = MODE_NONE;
        // With FLAG_SKIP_OPTIONS set the whole check is bypassed and MODE_NONE is returned.
        if ((options & IssueOpener.FLAG_SKIP_OPTIONS) != IssueOpener.FLAG_SKIP_OPTIONS) {
            //skip dialog only if option is set
            boolean optionsAvailable = issue.isCustom() || issue.getHasEPub();
            // Example: a custom issue that is not custom-only, has no EPUB and is on a small
            // screen fails every test in the second clause, so it stays MODE_NONE and goes to the
            // download flow.
            if (optionsAvailable && (!issue.isCustom() || issue.isCustomOnly() || largeScreen || issue.getHasEPub())) {
                //Don't show options for a custom issue without epub on an unsupported device, unless it is custom only

                if (!issue.isCustomOnly() || issue.getHasEPub()) {
                    //need AlertDialog.Builder if we have multiple options; custom only with epub also needs a supported device
                    if (!issue.isCustomOnly() || largeScreen) {
                        // Reached for issues that are not custom-only, or custom-only with an EPUB
                        // on a large screen; custom-only with an EPUB on a small screen stays
                        // MODE_NONE.
                        mode = MODE_EPUB_CHOICE;
                    }
                } else {
                    //not epub, but custom only. Rely on largeScreen as to which choice is shown
                    mode = largeScreen ? MODE_CUSTOM_CHOICE : MODE_CUSTOM_DIALOG;
                }
            }
        }

        // Further outcomes: a non-custom issue with an EPUB gives MODE_EPUB_CHOICE; a custom-only
        // issue without an EPUB gives MODE_CUSTOM_CHOICE on a large screen and MODE_CUSTOM_DIALOG
        // otherwise.
        return mode;
    }

    /**
     * Adapter over the list of OPTION_ constants; getItem and getItemId both return the constant
     * at a position.
     */
    private static class OptionsAdapter extends BaseAdapter {
        private ArrayList<Integer> choices;
        private LayoutInflater inflater;

        @Override
        public Object getItem(int position) {
            return getChoice(position);
        }

        public OptionsAdapter(Context context, ArrayList<Integer> items) {
            this.choices = items;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return choices.size();
        }

        public Integer getChoice(int position) {
            return choices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return choices.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on each call, with parent given for layout but not attached.
            View v = inflater.inflate(AppResources.LayoutIds.optionRow, parent, false);
            ImageView icon = (ImageView)v.findViewById(AppResources.IdRes.optionIcon);
            TextView title = (TextView)v.findViewById(AppResources.IdRes.optionTitle);
            TextView byline = (TextView)v.findViewById(AppResources.IdRes.optionSubtitle);

            // Both download rows share the download icon and differ only in their texts; any value
            // outside the four constants keeps the layout's defaults.
            switch (choices.get(position)) {
                case OPTION_READ_CUSTOM:
                    title.setText(AppResources.StringRes.readCustomTitle);
                    byline.setText(AppResources.StringRes.readCustomSubtitle);
                    icon.setImageResource(AppResources.DrawableIds.readCustomIcon);
                    break;
                case OPTION_READ_EPUB:
                    title.setText(AppResources.StringRes.readEpubTitle);
                    byline.setText(AppResources.StringRes.readEpubSubtitle);
                    icon.setImageResource(AppResources.DrawableIds.readEpubIcon);
                    break;
                case OPTION_DOWNLOAD_CUSTOM:
                    title.setText(AppResources.StringRes.downloadCustomTitle);
                    byline.setText(AppResources.StringRes.downloadCustomSubtitle);
                    icon.setImageResource(AppResources.DrawableIds.downloadIcon);
                    break;
                case OPTION_DOWNLOAD_EPUB:
                    title.setText(AppResources.StringRes.downloadEpubTitle);
                    byline.setText(AppResources.StringRes.downloadEpubSubtitle);
                    icon.setImageResource(AppResources.DrawableIds.downloadIcon);
                    break;
            }

            return v;
        }
    }
}
