/*
 * Popup activity that shows a custom issue's cover and download percentage, then opens the reader
 * once the percentage reaches READY_PROGRESS. It is launched through start with the Issue as a
 * parcelable extra, and onCreate builds the CustomIssue from it. onCreate also creates a download
 * service tool whose issue handler forwards every message to updateProgress. The tool is bound in
 * onResume and unbound in onPause, so progress messages arrive only while the popup is in front.
 * updateProgress reads the percentage from the issue files rather than from the message.
 */
package com.dorvavo.magclonerreader.reader.custombuild;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.animation.AnimationOptions;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.downloaders.DownloadServiceTool;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.request.CustomIssueBuilder;
import com.dorvavo.magclonerreader.reader.activities.ReadMagazineCustom;
import com.dorvavo.magclonerreader.ui.PopupBase;
import com.dorvavo.magclonerreader.util.IssueFiles;

import java.lang.ref.WeakReference;

public class PopupCustomDownloading extends PopupBase {

    private static final String ISSUE_EXTRA = "issue";
    /**
     * The reader opens at this percentage, well before the download completes: e.g. 10 opens it, 9
     * keeps waiting.
     */
    public static final int READY_PROGRESS = 10;
    private DownloadServiceTool downloader;
    private Issue issue;
    private TextView progressText;
    private Context context;
    private ImageView coverImage;
    private CustomIssue customIssue;

    /**
     * Does nothing when context or issue is null; the extra is read back in onCreate.
     */
    public static void start(Context context, Issue issue) {
        if ( context != null && issue != null ) {
            Intent i = new Intent(context, PopupCustomDownloading.class);
            i.putExtra(ISSUE_EXTRA, issue);
            context.startActivity(i);
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.popup_custom_downloading);
        setLargeDialogLayout();
        context = this;
        issue = getIntent().getParcelableExtra(ISSUE_EXTRA);
        // Must precede bindViews and the downloader, which both rely on the issue fields.
        customIssue = new CustomIssueBuilder(context).build(issue, false);

        bindViews();

        setUpToolbar();

        final PopupCustomDownloading downloading = this;
        downloader = new DownloadServiceTool(new DownloadServiceTool.DownloadCallback() {
            // Returns a fresh weakly referencing handler on each call.
            @Override public Handler getIssueHandler() {
                return new ProgressHandler(downloading);
            }

            @Override public Handler getCustomIssueHandler() {
                // Messages about the custom issue are dropped.
                return new NoopHandler(downloading);
            }

            @Override public void onServiceReady() {

            }
        });
    }

    private void bindViews() {
        progressText = (TextView) findViewById(AppResources.id.custom_download_progress);
        coverImage = (ImageView) findViewById(AppResources.id.custom_download_cover);

        ImageLoader.getInstance(context).loadImage(issue.getMidCoverUrl(), coverImage);
    }

    @Override public void onResume() {
        super.onResume();
        if ( downloader != null ) downloader.bind(context);
        // Refreshes at once so progress made while paused shows, and opens the reader if already
        // past the threshold.
        updateProgress();
    }

    @Override public void onPause() {
        super.onPause();
        if ( downloader != null ) downloader.unbind(context);
    }

    protected void updateProgress() {
        try {
            // The percentage comes from files on disk, so any message merely triggers a fresh
            // read.
            int progress = IssueFiles.getCustomDownloadPercent(context, customIssue);
            progressText.setText(progress + "%");

            // Also runs on every progress message, so the reader can be opened from a handler as
            // soon as the threshold is crossed; once it is opened the closing popup opens no other.
            if ( progress >= READY_PROGRESS && !isFinishing() ) {
                openReader();
            }
        }
        catch (Exception e) {
            // A failed read is printed and leaves the shown percentage unchanged.
            e.printStackTrace();
        }
    }

    private void openReader() {
        // The reader opens with a scale-up animation from the cover view.
        ReadMagazineCustom.start(
                context,
                customIssue,
                AnimationOptions.makeScaleUpBundle(coverImage)
        );
        finish();
    }

    /**
     * Drops every message it receives.
     */
    private static class NoopHandler extends Handler {
        private WeakReference<PopupCustomDownloading> dialogRef;

        private NoopHandler(PopupCustomDownloading _customDownloadDialog) {
            dialogRef = new WeakReference<PopupCustomDownloading>(_customDownloadDialog);
        }

        @Override public void handleMessage(Message msg) {

        }
    }

    /**
     * The weak reference lets the popup be collected while messages are still queued; a collected
     * popup makes messages no-ops.
     */
    private static class ProgressHandler extends Handler {
        private WeakReference<PopupCustomDownloading> dialogRef;

        private ProgressHandler(PopupCustomDownloading _customDownloadDialog) {
            dialogRef = new WeakReference<PopupCustomDownloading>(_customDownloadDialog);
        }

        @Override public void handleMessage(Message msg) {
            if ( dialogRef != null ) {
                PopupCustomDownloading dialog = dialogRef.get();

                if ( dialog != null ) {
                    dialog.updateProgress();
                }
            }
        }
    }
}
