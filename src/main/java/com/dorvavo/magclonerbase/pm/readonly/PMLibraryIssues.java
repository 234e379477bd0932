/*
 * Hosts LibraryIssuesFragment in R.id.content_frame, showing either the latest issues or one
 * magazine depending on which static starter launched it. The intent extras become the fragment's
 * arguments unchanged, so the keys used here must match the ones the fragment reads. Like
 * ActivityReadOnlyHome, it owns a DownloadServiceTool that is bound while resumed and exposed
 * through DownloadStatusProvider. It also forwards issue ids from the download handler to the
 * fragment in the content frame.
 */
package com.dorvavo.magclonerbase.pm.readonly;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.callbacks.DownloadStatusProvider;
import com.dorvavo.magclonerbase.pm.ui.activities.ActivityPmHome;
import com.dorvavo.magclonerreader.animation.AnimationOptions;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.downloaders.DownloadServiceTool;
import com.dorvavo.magclonerreader.downloaders.listeners.IssueIdCallback;
import com.dorvavo.magclonerreader.downloaders.listeners.IssueIdHandler;
import com.dorvavo.magclonerreader.downloaders.listeners.PageNumberCallback;

public class PMLibraryIssues extends ActivityPmHome implements DownloadStatusProvider {

    /**
     * LibraryIssuesFragment reads its magazine argument under this same key.
     */
    private static final String MAGAZINE_EXTRA = "magazine";
    protected DownloadServiceTool downloadManager;

    public static void startLatestIssues(Context context) {
        Intent intent = new Intent(context, PMLibraryIssues.class);
        // Latest mode sends no magazine extra, and the fragment does not read one in that mode.
        intent.putExtra("keyislatestissues", true);
        context.startActivity(intent);
    }

    public static void startIssues(Context context, Magazine magazine, View transitionView) {
        Intent intent = new Intent(context, PMLibraryIssues.class);
        intent.putExtra(MAGAZINE_EXTRA, magazine);
        // Callers in this package pass null for transitionView from ActivityReadOnlyHome and
        // ReadOnlyLoginFragment, and the tapped grid cell from LibraryTitlesFragment.
        context.startActivity(intent,
                AnimationOptions.makeScaleUpBundle(transitionView));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getIssueHandler wraps issueUpdateListener in a new IssueIdHandler, and no custom issue
        // handler is supplied.
        downloadManager = new DownloadServiceTool(new DownloadServiceTool.DownloadCallback() {
            @Override
            public Handler getIssueHandler() {
                return new IssueIdHandler(issueUpdateListener);
            }

            @Override
            public Handler getCustomIssueHandler() {
                return null;
            }

            @Override
            public void onServiceReady() {

            }
        });

        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the existing one together with its saved state.
        if (savedInstanceState == null) {

            LibraryIssuesFragment fragment = new LibraryIssuesFragment();
            // Passes keyislatestissues or the magazine through as the fragment's arguments.
            fragment.setArguments(getIntent().getExtras());

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame,
                            fragment)
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (downloadManager != null) {
            // Bound while resumed and released in onPause, so each bind is paired with one unbind.
            downloadManager.bind(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (downloadManager != null) {
            downloadManager.unbind(this);
        }
    }

    @Override
    public DownloadServiceTool getDownloadStatus() {
        return downloadManager;
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {

    }

    private IssueIdCallback issueUpdateListener = new IssueIdCallback() {
        public void onIssueId(int issueId) {

            PageNumberCallback update = null;

            try {
                // Looks in R.id.content_frame. Throws if the fragment found there does not
                // implement PageNumberCallback.
                update = (PageNumberCallback) getSupportFragmentManager().findFragmentById(R.id.content_frame);
            } catch (ClassCastException e) {
                throw new ClassCastException("Fragment must implement OnHeadlineSelectedListener");
            }

            // When the content frame holds no fragment, the issue id is dropped.
            if (update != null) {
                update.onPageNumber(issueId);
            }
        }
    };
}
