/*
 * Shows an epub's articles one per page in a swipeable pager, opened at the article passed in the
 * intent and optionally with a search query applied to that first page. showArticle turns the
 * requested article into a flat index across all sections, rebuilds the adapter and jumps there.
 * The adapter keeps its live fragments by index, so toolbar hiding, text-size refresh and
 * find-in-page can reach them. Page changes drive shared state: the toolbar title and visibility,
 * and the reading-time record in currentArticle and readStartTime, which is also closed out on
 * pause. A popup seek bar maps five steps to stored text sizes and reapplies the chosen size to
 * loaded pages.
 */
package com.dorvavo.epubreader.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.dorvavo.epubreader.core.ReaderSettings;
import com.dorvavo.epubreader.model.EPub;
import com.dorvavo.epubreader.model.EpubArticle;
import com.dorvavo.epubreader.model.MapPage;
import com.dorvavo.epubreader.model.Section;
import com.dorvavo.epubreader.ui.article.ArticleFragment;
import com.dorvavo.epubreader.ui.views.WebViewSearch;
import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.animation.AnimationOptions;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.util.Logger;
import com.dorvavo.magclonerreader.util.DeviceUtils;
import com.dorvavo.magclonerreader.issue.options.IssueOpener;

/**
 * ViewPager that displays the articles of the epub
 */
public class ActivityArticlePager extends ActivityBaseEpub {

    private static final String ARTICLE_KEY = "article";
    private static final String SEARCH_KEY = "search";

    /**
     * Same as startWithSearch with a null query, so no search is applied on the opened page.
     */
    public static void start(Context context, Issue issue, EPub epub, EpubArticle article, Bundle options, int toolbarColour) {
        startWithSearch(context, issue, epub, article, null, options, toolbarColour);
    }

    /**
     * Start the activity
     *
     * @param issue          with details of the issue requested
     * @param epubPackage    with details of the epub ie articles
     * @param article        to display initially
     * @param searchQuery    to search for
     * @param options        animations
     */
    public static void startWithSearch(Context context, Issue issue, EPub epubPackage, EpubArticle article,
                                       String searchQuery, Bundle options, int toolbarColour) {
        // The extras are read back by ActivityBaseEpub.onCreate (issue, epub) and showArticle
        // (article, search); a null searchQuery is stored as it is and means no search.
        Intent starter = new Intent(context, ActivityArticlePager.class);
        starter.putExtra(ISSUE_KEY, issue);
        starter.putExtra(EPUB_KEY, epubPackage);
        starter.putExtra(ARTICLE_KEY, article);
        starter.putExtra(SEARCH_KEY, searchQuery);
        starter.putExtra("toolbarcolour", toolbarColour);
        context.startActivity(starter, options);
    }

    private ViewPager pager;
    private ArticlePagerAdapter adapter;
    private String searchQuery;
    /**
     * Flat index of the requested article across all sections; getItem compares against it to
     * decide which fragment receives the search query.
     */
    private int matchPosition;

    private PopupWindow textSizePopup;
    private SeekBar textSizeSeekBar;

    /**
     * Every show and hide path checks this first, so an animation is not restarted when the
     * toolbar is already in that state.
     */
    private boolean barsVisible;
    /**
     * Time of the last show or hide, in milliseconds.
     */
    private long lastInteraction = 0;
    /**
     * Delay before hideBarsRunnable fires after showBars(true).
     */
    private long autoHideDelayMs = 3000;
    /**
     * Created with the activity on the main thread, so posted hide runnables run there and may
     * touch the toolbar.
     */
    private Handler handler = new Handler();

    private EpubArticle currentArticle;
    private int currentPosition;
    /**
     * Zero means nothing is being timed yet, which makes saveReadingTime skip reporting on its
     * first call.
     */
    private long readStartTime = 0;
    /**
     * Visits shorter than this many whole seconds are not reported.
     */
    private long minReadSeconds = 2;

    private Toolbar.OnMenuItemClickListener menuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.d_article_pager);
        setUpToolbar();
        noopSetup();
        setupTextSizePopup();

        // Must follow setUpToolbar, which finds the pager that showArticle fills.
        showArticle(getIntent());

        // The toolbar starts on screen, so the first hide request animates it away instead of
        // being ignored.
        barsVisible = true;
    }

    //ANDROID STUFF --------------------------------------------------------------------------------
    @Override
    protected void setUpToolbar() {
        // Runs from onCreate after the base class has read epub and issue, which the page listener
        // below relies on.
        super.setUpToolbar();
        pager = (ViewPager) findViewById(R.id.epub_articlepager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            // Each selection retitles the toolbar with the article's section name, shows the bars
            // with any pending auto-hide cancelled, then closes the timing record and starts a new
            // one for the selected page.
            @Override
            public void onPageSelected(int i) {
                EpubArticle articleAt = epub.getArticleAt(i);
                getSupportActionBar().setTitle(articleAt.getSectionName());

                //show the bars
                showBars(false);

                //save timing data
                saveReadingTime(i);

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

    }

    /**
     * Closes the running timing record and opens a new one for the article at position; called on
     * every page change and on pause.
     */
    private void saveReadingTime(int position) {
        //Actually want to do the 'current' record now
        //using the previous start time

        EpubArticle nextArticle = epub.getArticleAt(position);

        // Skipped on the very first call, when no article has been timed yet.
        if (currentArticle != null && readStartTime > 0) {
            //get the difference
            long diff = System.currentTimeMillis() - readStartTime;
            // Integer division truncates: 2,999 ms becomes 2 seconds and is reported, while 1,999
            // ms becomes 1 and is dropped.
            long seconds = diff / 1000L;
            if (seconds >= minReadSeconds) {
                //save it
                DeviceUtils.createTracker(context).trackEpubArticleReadTime(
                        issue.getTitleId(),
                        issue.getId(),
                        currentPosition + 1,
                        getResources().getConfiguration(),
                        seconds
                );
            }
        }

        //set up for next
        currentArticle = nextArticle;
        currentPosition = position;
        // Restarting the clock here means the next call measures only the time since this one.
        readStartTime = System.currentTimeMillis();

    }

    private void noopSetup() {
    }


    /**
     * Reached when the running activity is started again; the pager is rebuilt for the new article
     * and query.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showArticle(intent);
    }

    /**
     * Expects the intent to carry an article, since its file name is compared below; the search
     * query may be null.
     */
    private void showArticle(Intent intent) {
        EpubArticle articleToShow = intent.getParcelableExtra(ARTICLE_KEY);
        searchQuery = intent.getStringExtra(SEARCH_KEY);

        // A fresh adapter drops the old fragment map and resets searchApplied, so a new query can
        // be applied once.
        initAdapter();

        //find in pages
        matchPosition = 0;

        // Counts articles section by section until the file name matches, so the index relies on
        // getArticleAt following the same section-then-article order. Example: sections of 3 and 4
        // articles with the target second in the second section gives 3 + 1 = 4. With no match the
        // count ends at the total number of articles.
        boolean breakNow = false;
        for (Section section : epub.getSections()) {

            for (EpubArticle a : section.getArticles()) {
                if (a.getFileName().equals(articleToShow.getFileName())) {
                    breakNow = true;
                    break;
                }
                matchPosition++;
            }

            if (breakNow) {
                break;
            }
        }
        pager.setCurrentItem(matchPosition);
        getSupportActionBar().setTitle(articleToShow.getSectionName());

    }


    private void initAdapter() {
        adapter = new ArticlePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
    }

    /**
     * Creates one ArticleFragment per article index and records each live fragment by index, so
     * the activity can reach the page on screen and its neighbours.
     */
    private class ArticlePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Returns null for any index whose fragment is not currently instantiated, including
         * negative indices.
         */
        public ArticleFragment getFragment(int page) {
            return fragments.get(page);
        }

        private final SparseArray<ArticleFragment> fragments = new SparseArray<ArticleFragment>();
        /**
         * Set once the fragment at matchPosition has been given the query, so a later recreation
         * of that page does not apply it again.
         */
        private boolean searchApplied = false;

        public ArticlePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            EpubArticle articleAt = epub.getArticleAt(i);
            ArticleFragment frag = ArticleFragment.newInstance(context, articleAt, epub.getOpsPath(), toolbarColour);

            // Only the page the activity was opened on receives the search query.
            if (i == matchPosition) {
                if (searchQuery != null) {
                    if (!searchApplied) {
                        frag.setSearchQuery(searchQuery);
                        searchApplied = true;
                    }
                }
            }

            fragments.put(i, frag);
            return frag;
        }

        @Override
        public int getCount() {
            return epub.getArticleCount();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Keeps the map in step with the pager, so getFragment does not hand out a destroyed
            // fragment.
            fragments.remove(position);
        }
    }

    //OPTIONS  -------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.m_epub_reader, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Every toolbar item first brings the bars back without scheduling an auto-hide; handled items
     * return true and the rest go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toReturn = true;

        showBars(false);

        if (item.getItemId() == android.R.id.home) {

            // Up opens the issue's main epub screen and closes this one, instead of only popping
            // back.
            EpubActivityMain.start(context, issue);
            this.finish();
        } else if (item.getItemId() == R.id.action_text_size) {

            // Hides an open search bar on the current page before the text size popup appears.
            findInPage();
            //font size
            View anchor = findViewById(R.id.action_text_size);

            // The item may sit in the overflow menu, in which case its view is looked up under the
            // overflow id.
            if (anchor == null) {
                anchor = findViewById(R.id.action_text_size_overflow);
            }
            showTextSizePopup(anchor);

        } else if (item.getItemId() == R.id.action_sections) {
            //contents
            EpubArticle articleAt = epub.getArticleAt(pager.getCurrentItem());
            // Opens the issue at the page number that the epub's map gives for the current
            // article.
            MapPage mapPage = epub.getMapPage(articleAt);

            IssueOpener.openIssue(this, issue, null, AnimationOptions.makeBackBundle(this), mapPage.getPageNumber(), "Epub", 1);

        } else {
            toReturn = super.onOptionsItemSelected(item);
        }
        return toReturn;
    }


    //Toolbar show hide    -------------------------------------------------------------------------

    public void onUserDetailsMissing() {

        // Hides the toolbar only while it is shown, and only if the current page is scrolled down
        // or its fragment is not in the map; otherwise nothing happens, so the bar stays at the
        // top of an article.
        if (barsVisible) {
            ArticleFragment articleFragment = adapter.getFragment(pager.getCurrentItem());
            if (articleFragment == null || articleFragment.isScrolledDown()) {
                // Slides the toolbar up by its own height, so it ends just off the top edge.
                toolbar
                        .animate()
                        .translationY(-toolbar.getHeight())
                        .setInterpolator(new AccelerateInterpolator(2))
                        .start();
                lastInteraction = System.currentTimeMillis();
                barsVisible = false;
            }
        }
    }

    /**
     * Returns true once more than one second has passed since the last show or hide.
     */
    public boolean isRecentlyInteracted() {

        if (System.currentTimeMillis() - lastInteraction > 1000) {
            return true;
        }
        return false;

    }

    /**
     * Shows the toolbar if hidden and always cancels any pending auto-hide; with hideAfterwards
     * true it schedules a new hide after autoHideDelayMs. Example: a tap while hidden calls
     * showBars(true), the bar slides in, and 3000 ms later hideBarsRunnable hides it again if the
     * page is scrolled down.
     */
    public void showBars(boolean hideAfterwards) {

        if (barsVisible == false) {
            //show it, then set it to hide after

            toolbar
                    .animate()
                    .translationY(0)
                    .setInterpolator(new DecelerateInterpolator(2))
                    .start();

            barsVisible = true;
        }


        lastInteraction = System.currentTimeMillis();

        //clear anything else
        handler.removeCallbacks(hideBarsRunnable);
        // The preceding removeCallbacks keeps at most one hide pending, so repeated calls restart
        // the countdown instead of stacking hides.
        if (hideAfterwards) {
            handler.postDelayed(hideBarsRunnable, autoHideDelayMs);
        }
    }

    private Runnable hideBarsRunnable = new Runnable() {
        @Override
        public void run() {

            onUserDetailsMissing();

        }
    };

    /**
     * Switches between the two states; showing through this path always schedules an auto-hide.
     */
    public void toggleBars() {

        if (barsVisible) {
            onUserDetailsMissing();
        } else {
            showBars(true);
        }
    }

    //TEXT SIZE STUFF  -----------------------------------------------------------------------------

    private void setupTextSizePopup() {
        // Builds the popup once in onCreate; showTextSizePopup reuses it each time.
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.popup_textsize, null);
        textSizeSeekBar = (SeekBar) view.findViewById(R.id.epub_externaltext);

        textSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {

                // Ignores programmatic changes such as the setProgress in showTextSizePopup, so
                // opening the popup does not rewrite the stored size.
                if (fromUser == false) {
                    return;
                }

                // Example: dragging to step 3 stores 120, then reapplies the zoom to the loaded
                // pages.
                int newSize = progressToTextSize(i);
                ReaderSettings.setTextSize(context, newSize);
                refreshTextSize();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Five steps, 0 to 4, matching the five sizes in the two conversion methods.
        textSizeSeekBar.setMax(4);

        textSizePopup = new PopupWindow();
        textSizePopup.setContentView(view);
        int width = getResources().getDimensionPixelSize(R.dimen.popup_textsize_width);
        textSizePopup.setWidth(width);
        textSizePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        textSizePopup.setBackgroundDrawable(new BitmapDrawable());
        textSizePopup.setOutsideTouchable(true);
        textSizePopup.setFocusable(true);
    }

    private void showTextSizePopup(View anchor) {


        // The popup is shown first, then the seek bar is synced to the stored size.
        textSizePopup.showAsDropDown(anchor);

        int textSize = ReaderSettings.getTextSize(this);
        int progress = textSizeToProgress(textSize);
        textSizeSeekBar.setProgress(progress);
    }

    /**
     * Maps a stored size to a seek bar step: 60, 80, 100, 120 and 140 become 0 to 4, and any other
     * value falls to the middle step 2.
     */
    private int textSizeToProgress(int textSize) {
        int toReturn;

        switch (textSize) {
            case 60:
                toReturn = 0;
                break;
            case 80:
                toReturn = 1;
                break;
            case 100:
                toReturn = 2;
                break;
            case 120:
                toReturn = 3;
                break;
            case 140:
                toReturn = 4;
                break;

            default:
                toReturn = 2;
                break;
        }

        return toReturn;
    }

    /**
     * Inverse of textSizeToProgress; any step outside 0 to 4 gives 100, so the five sizes survive
     * a round trip.
     */
    private int progressToTextSize(int i) {
        int toReturn;
        switch (i) {
            case 0:
                toReturn = 60;
                break;
            case 1:
                toReturn = 80;
                break;

            case 3:
                toReturn = 120;
                break;
            case 4:
                toReturn = 140;
                break;
            case 2:
            default:
                toReturn = 100;
                break;
        }
        return toReturn;
    }

    //Apply the changes
    private void refreshTextSize() {

        // Reapplies the zoom to every page the pager may hold: the current one and
        // offscreenPageLimit pages on each side. Example: page 0 with a limit of 1 visits -1, 0
        // and 1, and the absent -1 yields null and is skipped.
        int myPage = pager.getCurrentItem();
        int limit = pager.getOffscreenPageLimit();

        for (int i = myPage - limit; i <= myPage + limit; i++) {


            Logger.verbose("ArticlePager", "Changing text on page : " + i);

            ArticleFragment articleFragment = adapter.getFragment(i);

            if (articleFragment != null) {
                articleFragment.applyTextZoom();
            }

        }
    }

    /**
     * Closes the search bar of the article on screen if it is showing; relies on that page's
     * fragment being in the adapter map.
     */
    private void findInPage() {

        int myPage = pager.getCurrentItem();

        ArticleFragment articleFragment = adapter.getFragment(myPage);
        if (articleFragment == null) {
            return;
        }
        WebViewSearch searchView = articleFragment.getSearchView();
        if (searchView.isShowing()) {
            searchView.hide();
        }

    }

    //ANDROID ACTIVITY LIFTYCLES -------------------------------------------------------------------
    @Override
    protected void onPause() {
        // Closes the timing record for the page on screen, so the time spent before leaving is
        // reported.
        super.onPause();

        //save reading time
        saveReadingTime(pager.getCurrentItem());
    }

    @Override
    protected void onResume() {
        super.onResume();
        readStartTime = System.currentTimeMillis();
    }


    @Override
    public void finish() {
        super.finish();
        // Comes after super.finish to replace the default exit animation.
        overridePendingTransition(R.anim.toolbar_backup_in_from_right, R.anim.toolbar_backup_out_to_left);
    }

}
