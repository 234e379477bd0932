/*
 * Shows an issue's article list: it records the issue as last read, titles the action bar, then,
 * once onHomeLayoutLoaded runs, makes sure the epub is on disk before unpacking it. If no unpacked
 * copy exists, a download task runs first and its success callback calls loadEpub, so the chain is
 * download, then unzip, then onEpubLoaded on this listener. onEpubLoaded stores the parsed EPub in
 * the shared epub field, which is later passed to the article pager and search screens, then
 * builds the list adapter and fades the cover away. The views looked up in setUpToolbar must exist
 * before any of these callbacks touch them.
 */
package com.dorvavo.epubreader.ui.activities;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvavo.epubreader.core.EpubUnzipTask;
import com.dorvavo.epubreader.model.EPub;
import com.dorvavo.epubreader.model.EpubArticle;
import com.dorvavo.epubreader.ui.adapter.ArticleAdapter;
import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.animation.AnimationOptions;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.downloaders.print.EpubDownloadTask;
import com.dorvavo.magclonerreader.reader.utils.LastReadIssueStore;
import com.dorvavo.magclonerreader.util.AppHelper;
import com.dorvavo.magclonerreader.util.DeviceFeatures;
import com.dorvavo.magclonerreader.util.DeviceUtils;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.dorvavo.magclonerreader.util.Logger;
import com.dorvavo.magclonerreader.issue.options.IssueOpener;

import java.io.File;

/**
 * Activity to display the mobile view of the issue
 */
public class EpubActivityMain extends ActivityBaseEpub implements EpubUnzipTask.OnEpubLoadedListener {

    private static final String TAG = "EpubMainActivity";

    private RecyclerView recyclerView;
    private LinearLayout coverLayout;
    private ProgressBar progressBar;
    private TextView statusText;

    private MenuItem searchMenuItem;


    public static void start(Context context, Issue issue) {
        Intent intent = new Intent(context, EpubActivityMain.class);
        // The issue travels under the "issue" extra, the only data this method puts on the intent.
        intent.putExtra("issue", issue);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before setUpToolbar, because that method looks up with
        // findViewById every view used later; onUserDetailsMissing runs last and null-checks the
        // action bar it reads.
        setContentView(AppResources.LayoutIds.activityEpubMain);
        setUpToolbar();

        LastReadIssueStore.save(context, issue);
        onUserDetailsMissing();
    }

    private void onUserDetailsMissing() {
        String title = "";
        // Multi-title apps prefix the magazine title, giving "Title | Issue name"; otherwise only
        // the issue name is shown.
        if (AppHelper.isMultiTitleApp(context) && issue.getTitleName() != null) {
            title = issue.getTitleName() + " | " + issue.getName();
        } else {
            title = issue.getName();
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onHomeLayoutLoaded() {
        super.onHomeLayoutLoaded();
        // Relies on setUpToolbar having assigned progressBar and statusText, since both the
        // download and the unzip paths write to them.
        ensureDownloaded();

        // Set the progress bar colours
        if(DeviceFeatures.isTintSupported()) {
            // Tints both the determinate bar used while downloading and the indeterminate spinner
            // used while unzipping with the toolbar colour.
            progressBar.setProgressTintList(ColorStateList.valueOf(toolbarColour));
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(toolbarColour));
        }
    }


    @Override
    protected void setUpToolbar() {
        super.setUpToolbar();

        recyclerView = (RecyclerView) findViewById(AppResources.IdRes.articleList);
        coverLayout = (LinearLayout) findViewById(AppResources.IdRes.coverLayout);
        ImageView imageView = (ImageView) findViewById(AppResources.IdRes.coverImage);
        ImageLoader.getInstance(context).loadImage(issue.getLowCoverUrl() + "?epub=1", imageView);
        TextView textViewTitle = (TextView) findViewById(AppResources.IdRes.coverTitle);
        textViewTitle.setText(issue.getName());
        findViewById(AppResources.IdRes.coverDetails).setVisibility(View.INVISIBLE);

        progressBar = (ProgressBar) findViewById(AppResources.IdRes.loadingProgress);
        statusText = (TextView) findViewById(AppResources.IdRes.loadingText);
    }

    /**
     * Epub first needs to be downloaded before opening
     */
    private void ensureDownloaded() {
        // An unpacked copy skips straight to loadEpub; otherwise loadEpub is reached only through
        // onSuccess, so unzipping never starts before the download has finished.
        if (IssueFiles.hasUnpackedEpub(context, issue)) {
            loadEpub();
        } else {
            // Download the epub zip first
            EpubDownloadTask task = new EpubDownloadTask(context, issue, new EpubDownloadTask.EpubDownloadListener() {
                @Override
                public void onProgress(double progress) {
                    // Set the progress bar
                    Logger.verbose(TAG, "Epub download: " + progress);
                    progressBar.setIndeterminate(false);
                    // The listener reports a fraction, so 0.42 becomes 42 on the bar's default
                    // 0-100 scale; the int cast truncates, so 0.999 shows 99.
                    progressBar.setProgress((int) (progress * 100)); // Value range of 0-100

                }

                @Override
                public void onSuccess() {
                    loadEpub();
                    Logger.error(TAG, "Epub download complete");
                }

                @Override
                public void onFailure() {
                    Logger.error(TAG, "Epub download failed");
                    progressBar.setVisibility(View.GONE);
                    statusText.setVisibility(View.GONE);
                    Toast.makeText(context, "Error loading mobile view", Toast.LENGTH_LONG).show();
                }
            });
            // SERIAL_EXECUTOR runs this download one at a time, after any other task already
            // queued on that executor.
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            Logger.verbose(TAG, "Downloading epub");
        }
    }

    private void loadEpub() {
        statusText.setText(AppResources.StringRes.loadingEpub);
        // Switches the bar to indeterminate, replacing the download percentage, since nothing
        // feeds it progress during unzipping.
        progressBar.setIndeterminate(true);
        File targetFile = new File(IssueFiles.getEpubPath(context, issue));
        EpubUnzipTask task = new EpubUnzipTask(context, issue, targetFile, this);
        // THREAD_POOL_EXECUTOR lets the unzip run without waiting in the serial queue the download
        // used.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Logger.verbose(TAG, "Loading epub");
    }

    @Override
    public void onEpubLoaded(EPub epub) {
        Logger.verbose(TAG, "Epub load complete");
        this.epub = epub;
        // A null EPub signals failure: the field is still overwritten, and only a toast is shown.
        if (this.epub != null) {
            ArticleAdapter adapter = new ArticleAdapter(context, this.epub, issue, new ArticleAdapter.OnArticleClickListener() {
                @Override
                public void onArticleClick(EpubArticle article) {
                    ActivityArticlePager.start(context, issue, EpubActivityMain.this.epub, article, AnimationOptions.makeEnterBundle(context), toolbarColour);

                    // track this action
                    int pageClicked = EpubActivityMain.this.epub.getAllArticles().indexOf(article);
                    int updatedPageClicked = pageClicked + 1;
                    DeviceUtils.createTracker(context).trackEpubArticleTap(issue.getTitleId(), issue.getId(), updatedPageClicked, getResources().getConfiguration());

                }
            }, toolbarColour);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(adapter);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            // Fades the cover overlay from opaque to transparent over 500 ms to reveal the list
            // set up just above; the layout stays in place at alpha 0.
            ObjectAnimator animator = ObjectAnimator.ofFloat(coverLayout, "alpha", 1f, 0f);
            animator.setDuration(500);
            animator.start();

            // Search needs the loaded epub, so the item is revealed only here; it is null if the
            // options menu has not been created yet.
            if (searchMenuItem != null) {
                searchMenuItem.setVisible(true);
            }
        } else {
            progressBar.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            Toast.makeText(context, "Error loading mobile view", Toast.LENGTH_LONG).show();
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(AppResources.MenuRes.epubMain, menu);

        // Kept so that onEpubLoaded can reveal the search item once the epub is ready.
        searchMenuItem = menu.findItem(AppResources.IdRes.menuSearch);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True reports the item as handled; only unrecognised items fall back to the superclass
        // result.
        boolean input = true;

        if (item.getItemId() == android.R.id.home) {
            finish();

        } else if (item.getItemId() == AppResources.IdRes.menuSearch) {
            // Passes the current epub field, which stays null until onEpubLoaded has received a
            // parsed book.
            ActivitySearch.start(this, this.issue, this.epub, toolbarColour);

        } else if (item.getItemId() == AppResources.IdRes.menuOpenIssue) {
            IssueOpener.openIssue(this, issue, null, AnimationOptions.makeBackBundle(this), 0, "Epub", 1);

        } else {
            input = super.onOptionsItemSelected(item);
        }

        return input;
    }
}
