/*
 * Inline find-in-page bar for a WebView, laid out as a frame that inflates the search bar layout
 * into itself. Any change to the search field runs performSearch, which starts an asynchronous
 * find on the attached WebView. Results arrive through the find listener that setWebView installs,
 * and they update the match counter and arrow buttons. show and hide switch the bar's visibility
 * along with keyboard focus, and toggle picks between them. setWebView must be called before the
 * arrows, the close button or hide are used, since they call the WebView without a null check.
 */
package com.dorvavo.epubreader.ui.views;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorvavo.magclonerreader.AppResources;

public class WebViewSearch extends FrameLayout
{
    /**
     * Kept apart from getContext() and used to reach the input method service.
     */
    private Context context;
	private WebView webView;
	private EditText searchField;
	private ImageButton nextButton;
	private ImageButton prevButton;
	private ImageButton closeButton;
	private TextView matchCount;

    public WebViewSearch(Context context)
    {
        super(context);
        this.context = context;
        initViews();
    }

    public WebViewSearch(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public WebViewSearch(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    private void initViews()
    {
        // Attaches the layout to this frame, so the widgets below are found on this view itself.
        LayoutInflater.from(getContext())
                .inflate(AppResources.layout.search_bar, this, true);

        searchField = (EditText) findViewById(AppResources.id.search_field);
        searchField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Runs on every edit, including text set by setSearchQuery and the clearing done
                // in hide.
                performSearch();
            }

        });

        matchCount = (TextView) findViewById(AppResources.id.match_count);

        nextButton = (ImageButton) findViewById(AppResources.id.next_button);
        nextButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                webView.findNext(true);
            }
        });
        prevButton = (ImageButton) findViewById(AppResources.id.prev_button);
        prevButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                webView.findNext(false);
            }

        });

        closeButton = (ImageButton) findViewById(AppResources.id.close_button);
        closeButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                hide();
            }
        });

    }

    /**
     * Stores the WebView and, on API 16 and later, installs the find listener that fills in the
     * counter; passing a different WebView later leaves the earlier one's listener in place.
     */
    public void setWebView(WebView webView)
    {
        this.webView = webView;

        if(Build.VERSION.SDK_INT >= 16)
        {
            this.webView.setFindListener(new WebView.FindListener()
            {
                @Override
                public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting)
                {
                    // With an empty query the counter is hidden.
                    if(searchField.getText().toString().equals(""))
                    {
                        matchCount.setVisibility(View.GONE);
                    }
                    else
                    {
                        matchCount.setVisibility(View.VISIBLE);
                    }
                    // The ordinal is zero-based and is shown one higher when there are matches, so
                    // ordinal 2 of 5 reads "3/5"; with no matches it is shown as reported.
                    activeMatchOrdinal = numberOfMatches > 0 ? activeMatchOrdinal + 1 : activeMatchOrdinal;
                    String result = activeMatchOrdinal + "/" + numberOfMatches;
                    matchCount.setText(result);

                    // The counter colour marks whether the query matched anything.
                    if(numberOfMatches == 0)
                    {
                        matchCount.setTextColor(getResources().getColor(AppResources.color.search_no_matches));
                    }
                    else
                    {
                        matchCount.setTextColor(getResources().getColor(AppResources.color.search_matches));
                    }

                    // The arrows stay disabled for zero or one match.
                    nextButton.setEnabled(numberOfMatches > 1);
                    prevButton.setEnabled(numberOfMatches > 1);
                }

            });

        }
    }

    public void show()
    {
        searchField.setVisibility(View.VISIBLE);
        searchField.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchField, 0);

        // The arrows and counter are reset here and come back only when the find listener reports
        // results for a query.
        nextButton.setEnabled(false);
        prevButton.setEnabled(false);
        matchCount.setVisibility(View.GONE);

        setVisibility(View.VISIBLE);
    }

    public void hide()
    {
        // Clearing the text fires the watcher, which searches for an empty string; clearMatches
        // then removes any highlights that remain.
        searchField.setText("");
        searchField.clearFocus();
        webView.clearMatches();

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the field's window token before the bar is set to GONE.
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

        setVisibility(View.GONE);
    }

    public void toggle()
    {
        // Chooses by the current visibility, so a bar set to INVISIBLE counts as hidden and is
        // shown.
        if(getVisibility() == View.VISIBLE)
        {
            hide();
        }
        else
        {
            show();
        }
    }

    public boolean isShowing()
    {
        return getVisibility() == View.VISIBLE;
    }

    public void setSearchQuery(String searchQuery)
    {
        // Setting the text fires the watcher, so the query is searched at once when a WebView is
        // attached and the device runs API 16 or later.
        searchField.setText(searchQuery);
    }

    public void performSearch()
    {
        // findAllAsync requires API 16
        if(Build.VERSION.SDK_INT >= 16)
        {
            // Skips the search when no WebView has been attached yet.
            if(webView != null && searchField != null)
            {
                webView.findAllAsync(searchField.getText().toString());
            }
        }
    }
}
