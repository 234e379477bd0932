/*
 * Displays one epub article in a WebView, loaded from the article's file URL for the given
 * location, and works with the hosting ActivityArticlePager to show or hide its bars. Touch and
 * scroll listeners tell taps from drags: a tap on an image opens a full-screen viewer, any other
 * tap toggles the bars, and scrolling up shows them. A search query may arrive before the page or
 * the search view is ready, so it is kept in searchQuery and replayed when the page finishes
 * loading. Text zoom is read from ReaderSettings on every resume and whenever
 * TextSizeDialogFragment changes it.
 */
package com.dorvavo.epubreader.ui.article;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dorvavo.epubreader.core.ArticleSharer;
import com.dorvavo.epubreader.core.ReaderSettings;
import com.dorvavo.epubreader.model.EpubArticle;
import com.dorvavo.epubreader.ui.activities.ActivityArticlePager;
import com.dorvavo.epubreader.ui.activities.ActivityEpubImages;
import com.dorvavo.epubreader.ui.views.ObservableWebView;
import com.dorvavo.epubreader.ui.views.WebViewSearch;
import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.ui.ActivityWebView;
import com.dorvavo.magclonerreader.util.DeviceFeatures;
import com.dorvavo.magclonerreader.util.Logger;

/**
 * The Fragment which displays an Epub Article in a WebView
 */
public class ArticleFragment extends Fragment {

    private static final String KEY_ARTICLE = "article";
    private static final String KEY_LOCATION = "location";
    private static final String KEY_COLOUR = "colour";

    private static final String KEY_SCROLL_POSITION = "scrollposition";

    private ObservableWebView webView;
    private WebViewSearch searchView;
    private ProgressBar progressBar;

    private EpubArticle article;
    private String location;

    private String searchQuery;

    private int pendingScrollY;

    private ActivityArticlePager pager;


    /**
     * Returns a new instance of this fragment, and stores the article details as arguments
     * that can be retrieved later
     */
    public static ArticleFragment newInstance(Context context, EpubArticle article, String location, int colour) {
        // Arguments survive fragment recreation, so onCreateView always reads the article,
        // location and colour from them rather than from fields.
        ArticleFragment articleFragment = new ArticleFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_ARTICLE, article);
        args.putString(KEY_LOCATION, location);
        args.putInt(KEY_COLOUR, colour);
        articleFragment.setArguments(args);

        return articleFragment;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // The cast ties this fragment to ActivityArticlePager; every scroll, touch and menu
        // handler calls methods on this reference.
        pager = (ActivityArticlePager) getActivity();

        View root = inflater.inflate(AppResources.LayoutIds.fragmentArticle, container, false);
        // initWebView must run first, because applyColour and showLoading use the progressBar and
        // webView it finds.
        initWebView(root);

        Bundle args = getArguments();
        article = (EpubArticle) args.getParcelable(KEY_ARTICLE);
        location = args.getString(KEY_LOCATION);
        // 0 means no colour, and applyColour then keeps the default tint.
        int colour = args.getInt(KEY_COLOUR, 0);
        applyColour(colour);

        webView.loadUrl(article.getFileUrl(location));
        // The WebView stays invisible behind the progress bar until onPageFinished calls
        // hideLoading.
        showLoading();

        if (savedInstanceState != null) {
            // Restores the vertical offset stored by onSaveInstanceState, or 0 if none was stored.
            int scrollPos = savedInstanceState.getInt(KEY_SCROLL_POSITION, 0);
            pendingScrollY = scrollPos;
        }


        return root;
    }


    private void initWebView(View root) {
        webView = (ObservableWebView) root.findViewById(AppResources.IdRes.articleWebView);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Replays a query set through setSearchQuery so that the search runs on the loaded
                // page content.
                if (searchQuery != null && searchView != null) {
                    searchView.show();
                    searchView.setSearchQuery(searchQuery);
                    searchView.performSearch();
                }
                if (pendingScrollY > 0) {
                    view.scrollTo(0, pendingScrollY);
                    pendingScrollY = 0;
                }
                hideLoading();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation, including links inside the article, goes to ActivityWebView,
                // and returning true keeps this WebView on the article.
                ActivityWebView.openUrl(getActivity(), url);
                return true;
            }
        });
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);

        webView.setOnScrollChangedListener(new ObservableWebView.OnScrollChangedListener() {
            private int previousY;

            @Override
            public void onScrollChanged(int x, int y) {
                // Acts only while search is hidden and the pager reports recent interaction;
                // previousY is updated only then, so each difference is measured from the last
                // handled event.
                if (!searchView.isShowing() && pager.isRecentlyInteracted()) {
                    int yDiff = y - previousY;
                    // With previousY at 100, y 85 gives -15 and shows the bars, y 125 gives 25 and
                    // calls showControls, and changes between -10 and 20 do nothing.
                    if (yDiff < -10) {
                        // Scroll up
                        pager.showBars(true);
                    } else if (yDiff > 20){
                        showControls();
                    }

                    previousY = y;
                }
            }
        });

        webView.setOnTouchListener(new View.OnTouchListener() {
            private float startY;
            private float deltaY;

            private float startX;
            private float deltaX;

            // Starts null; ACTION_DOWN only turns RELEASED into TOUCHED, and ACTION_UP treats
            // every state except DRAGGING as a click.
            private TouchState state;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        if (state == TouchState.RELEASED) {
                            state = TouchState.TOUCHED;
                        }
                        startY = event.getY();
                        startX = event.getX();
                        deltaY = 0;
                        deltaX = 0;

                        break;

                    case MotionEvent.ACTION_UP:
                        if (state != TouchState.DRAGGING) {
                            // This is a click, not a drag, so handle as a click
                            WebView.HitTestResult result = ((WebView) v).getHitTestResult();
                            handleHitTest(result);
                        }

                        state = TouchState.RELEASED;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // startY minus the current Y is negative when the finger moves down the
                        // screen; below -20, with recent interaction, the bars are shown.
                        deltaY = startY - event.getY();
                        deltaX = startX - event.getX();
                        if (deltaY < -20 && pager.isRecentlyInteracted()) {
                            // Scroll up
                            pager.showBars(true);
                        }
                        // Movement of more than 5 px on either axis since ACTION_DOWN marks a
                        // drag, so the following ACTION_UP skips the hit test.
                        if (Math.abs(deltaY) > 5 || Math.abs(deltaX) > 5) {
                            // Dragging, not a click
                            state = TouchState.DRAGGING;
                        }

                        break;

                    default:
                        // Any other action, such as a cancel or an extra pointer, resets the state
                        // to RELEASED.
                        state = TouchState.RELEASED;
                }
                // Returning false leaves every event to the WebView, so its own scrolling keeps
                // working.
                return false;
            }
        });


        // Disable long click press
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true; // Consume the event
            }
        });
        webView.setLongClickable(false);

        searchView = (WebViewSearch) root.findViewById(AppResources.IdRes.webViewSearch);
        // The search view runs its searches through this WebView, so it must be linked before
        // setSearchQuery or onPageFinished use it.
        searchView.setWebView(webView);

        progressBar = (ProgressBar) root.findViewById(AppResources.IdRes.articleProgress);
    }


    private void showControls() {
        if (!searchView.isShowing()) {
            pager.onUserDetailsMissing();
        }
    }

    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        webView.setVisibility(View.INVISIBLE);
    }

    private void hideLoading() {
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }


    /**
     * Checks if an img was clicked, and if it was, a new activity will be launched to display
     * the full-screen image
     *
     * @param result The details of the click provided by WebView
     */
    private void handleHitTest(WebView.HitTestResult result) {
        if (result != null) {
            Logger.info("HitTest", "getExtra = " + result.getExtra() + "\t\t Type=" + result.getType());
        }
        // For image hits, getExtra holds the image source, which is passed on as imageName; any
        // other hit, or no result at all, toggles the pager bars.
        if (result != null && result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
            String imageName = result.getExtra();
            ActivityEpubImages.start(getContext(), location, article, imageName, null);
        } else {
            pager.toggleBars();
        }
    }


    /**
     * @param query The search query that should be applied in the WebView
     */
    public void setSearchQuery(String query) {
        this.searchQuery = query;
        // Before onCreateView the search view is null, so the query is only stored and applied
        // later in onPageFinished.
        if (searchView != null) {
            searchView.show();
            searchView.setSearchQuery(this.searchQuery);
            searchView.performSearch();
        }
    }


    private void applyColour(int toolbarColour) {
        // Skipped for colour 0 and on devices without tint support, which leaves the default bar
        // colours.
        if (toolbarColour != 0 && DeviceFeatures.isTintSupported()) {
            progressBar.setProgressTintList(ColorStateList.valueOf(toolbarColour));
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(toolbarColour));
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the setting on every resume, so a size changed while this page was off screen
        // is applied.
        applyTextZoom();
    }

    /**
     * Changes the text zoom/size of the view to match the stored value.
     * Normally size will be a percent, such as 100.
     * This value will be increased by 20% if the enlargeText resource is set
     */
    public void applyTextZoom() {
        int size = ReaderSettings.getTextSize(getActivity());

        if (getResources().getBoolean(AppResources.BoolRes.enlargeText)) {
            // A stored 120 becomes 144.
            size = (int) (size * 1.2);
        }
        WebSettings settings = webView.getSettings();

        settings.setTextZoom(size);
    }

    public WebViewSearch getSearchView() {
        return searchView;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean input = true;
        // Runs for every menu item, before the item is matched.
        pager.showBars(false);

        if (item.getItemId() == AppResources.IdRes.menuSearch) {
            // Search
            searchView.toggle();
        } else if (item.getItemId() == AppResources.IdRes.menuShare) {
            // Share article
            ArticleSharer.share(getActivity(), article, location);
        }  else {
            input = super.onOptionsItemSelected(item);
        }

        return input;
    }


    private enum TouchState {
        TOUCHED,
        DRAGGING,
        RELEASED,
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView and passed to scrollTo.
        outState.putInt(KEY_SCROLL_POSITION, webView.getScrollY());
    }


    public boolean isScrolledDown() {
        // Offsets of up to 5 px still count as being at the top.
        return webView.getScrollY() > 5;
    }
}
