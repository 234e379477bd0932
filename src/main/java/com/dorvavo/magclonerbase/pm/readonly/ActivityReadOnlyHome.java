/*
 * Acts as the entry activity for the read-only flow. On a fresh start it shows the login fragment
 * when no account is logged in. Otherwise a tablet goes straight to the issues activity and this
 * one finishes, and a phone shows the titles fragment. It owns a DownloadServiceTool that is bound
 * in onResume, unbound in onPause and handed to fragments through DownloadStatusProvider. Issue
 * ids from the download handler are passed as page numbers to whatever fragment is in the content
 * view.
 */
package com.dorvavo.magclonerbase.pm.readonly;

import android.os.Bundle;
import android.os.Handler;

import com.dorvavo.magclonerbase.callbacks.DownloadStatusProvider;
import com.dorvavo.magclonerbase.pm.ui.activities.ActivityPmHome;
import com.dorvavo.magclonerreader.account.AccountManager2;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.downloaders.DownloadServiceTool;
import com.dorvavo.magclonerreader.downloaders.listeners.IssueIdCallback;
import com.dorvavo.magclonerreader.downloaders.listeners.IssueIdHandler;
import com.dorvavo.magclonerreader.downloaders.listeners.PageNumberCallback;
import com.dorvavo.magclonerreader.util.AppHelper;

public class ActivityReadOnlyHome extends ActivityPmHome implements
    DownloadStatusProvider {

  protected DownloadServiceTool downloadManager;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getSupportActionBar();

    // Each call to getIssueHandler builds a new IssueIdHandler around the shared
    // issueUpdateListener, and no custom issue handler is supplied.
    downloadManager = new DownloadServiceTool(new DownloadServiceTool.DownloadCallback() {
      @Override public Handler getIssueHandler() {
        return new IssueIdHandler(issueUpdateListener);
      }

      @Override public Handler getCustomIssueHandler() {
        return null;
      }

      @Override public void onServiceReady() {

      }
    });

    // Runs only on a fresh creation, because after recreation the fragment manager restores the
    // earlier fragment and a new transaction would replace it.
    if (savedInstanceState == null) {
      if (!AccountManager2.getAccountDetails(this).isLoggedIn()) {
        ReadOnlyLoginFragment readOnlyLogin = ReadOnlyLoginFragment.setupSuggestions();

        getSupportFragmentManager().beginTransaction()
            .replace(android.R.id.content,
                readOnlyLogin)
            .commit();
      } else if (AppHelper.isTablet(this)) {
        // Tablets skip the titles list: a magazine built from the app itself opens in
        // PMLibraryIssues, and finish() removes this activity, which has no fragment in this
        // branch.
        Magazine magazine = AppHelper.createMagazine(this);
        PMLibraryIssues.startIssues(this, magazine, null);
        finish();
      } else {
        LibraryTitlesFragment fragment = LibraryTitlesFragment.newInstance();
        // The launch intent's extras are passed through as the fragment's arguments and may be
        // null.
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction()
            .replace(android.R.id.content,
                fragment)
            .commit();
      }
    }
  }

  @Override protected void onResume() {
    super.onResume();

    if (downloadManager != null) {
      // Binding here and unbinding in onPause pairs each resume with exactly one release.
      downloadManager.bind(this);
    }
  }

  @Override protected void onPause() {
    super.onPause();

    if (downloadManager != null) {
      downloadManager.unbind(this);
    }
  }

  @Override public DownloadServiceTool getDownloadStatus() {
    return downloadManager;
  }

  @Override protected void initViews() {

  }

  @Override protected void initData() {

  }

    @Override
    public void restoreState(Bundle savedInstanceState) {

    }

    /**
     * Looks up the fragment in android.R.id.content and passes the issue id to it as a page
     * number. A fragment that is not a PageNumberCallback causes a ClassCastException to be
     * rethrown, and when no fragment is present the id is dropped.
     */
    private IssueIdCallback issueUpdateListener = new IssueIdCallback() {
        public void onIssueId(int issueId) {

            PageNumberCallback update = null;

            try {
                update = (PageNumberCallback) getSupportFragmentManager().findFragmentById(android.R.id.content);
            } catch (ClassCastException e) {
                throw new ClassCastException("Fragment must implement OnHeadlineSelectedListener");
            }

            if (update != null) {
                update.onPageNumber(issueId);
            }
        }
    };
}
