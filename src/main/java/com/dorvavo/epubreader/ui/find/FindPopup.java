/*
 * Find-in-page bar for a WebView, held in a popup window that drops down below an anchor view. The
 * constructor inflates the bar and wires it up: each edit of the search field starts an
 * asynchronous find on the WebView, the arrow buttons step forward or back through matches, and
 * the close button calls close. Results come back through a find listener installed on the
 * WebView, which updates the match counter and the arrow buttons. Callers use show to open the bar
 * with the keyboard, and close to clear highlights, hide the keyboard and dismiss the popup.
 */
package com.dorvavo.epubreader.ui.find;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvavo.magclonerreader.AppResources;

/**
 * Search bar shown in a focusable popup anchored under a view, driving find-in-page on the
 * given WebView.
 */
public class FindPopup
{
	/**
	 * Used for inflating the bar, reading colours and reaching the input method service.
	 */
	private final Context context;
	private PopupWindow popup;
	/**
	 * The WebView that every find call and the find listener act on; it is set once in the
	 * constructor.
	 */
	private WebView webView;
	private EditText searchField;
	private ImageButton nextButton;
	private ImageButton prevButton;
	private ImageButton closeButton;
	private TextView matchCount;
	
	public FindPopup(Context context, WebView webView)
	{
		this.context = context;
		this.webView = webView;

        // Inflates the bar and wires its listeners; the returned root becomes the popup's content.
        View v = createView();

		// The popup is focusable so the search field can take typed input, and it ignores outside
		// touches, so a tap elsewhere does not close it.
		popup = new PopupWindow();
		popup.setContentView(v);
		popup.setWidth(LayoutParams.WRAP_CONTENT);
		popup.setHeight(LayoutParams.WRAP_CONTENT);
		popup.setFocusable(true);
		popup.setOutsideTouchable(false);
	}
	
	private View createView()
	{
        View v = LayoutInflater.from(context)
                .inflate(AppResources.layout.search_bar, null);

        searchField = (EditText) v.findViewById(AppResources.id.search_field);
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
                // findAllAsync exists only from API 16, so on older devices typing starts no
                // search.
                if(Build.VERSION.SDK_INT >= 16)
                {
                    webView.findAllAsync(searchField.getText().toString());
                }
            }
        });

        matchCount = (TextView) v.findViewById(AppResources.id.match_count);

        nextButton = (ImageButton) v.findViewById(AppResources.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                webView.findNext(true);
            }
        });
        prevButton = (ImageButton) v.findViewById(AppResources.id.prev_button);
        prevButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                webView.findNext(false);
            }
        });

        closeButton = (ImageButton) v.findViewById(AppResources.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                close();
            }
        });

        // setFindListener is also API 16 and replaces any find listener already set on this
        // WebView.
        if(Build.VERSION.SDK_INT >= 16)
        {
            webView.setFindListener(new WebView.FindListener()
            {
                @Override
                public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting)
                {
                    // An empty query hides the counter instead of showing a result for nothing.
                    if(searchField.getText().toString().equals(""))
                    {
                        matchCount.setVisibility(View.GONE);
                    }
                    else
                    {
                        matchCount.setVisibility(View.VISIBLE);
                    }
                    // The reported ordinal is zero-based, so it is shown one higher when there are
                    // matches: ordinal 0 of 3 reads "1/3". With no matches the ordinal is shown as
                    // reported.
                    activeMatchOrdinal = numberOfMatches > 0 ? activeMatchOrdinal + 1 : activeMatchOrdinal;
                    String result = activeMatchOrdinal + "/" + numberOfMatches;
                    matchCount.setText(result);

                    if(numberOfMatches == 0)
                    {
                        matchCount.setTextColor(context.getResources().getColor(AppResources.color.search_no_matches));
                    }
                    else
                    {
                        matchCount.setTextColor(context.getResources().getColor(AppResources.color.search_matches));
                    }

                    // Stepping needs at least two matches, so a single match leaves both arrows
                    // disabled.
                    nextButton.setEnabled(numberOfMatches > 1);
                    prevButton.setEnabled(numberOfMatches > 1);
                }
            });
        }

        return v;
    }
	
	public boolean isShowing()
	{
		return popup.isShowing();
	}
	
	public void show(View anchor)
	{
        // Places the popup just below the anchor, then focuses the field and asks the input method
        // to show the keyboard for it.
        popup.showAsDropDown(anchor);

        searchField.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchField, 0);

        // The arrows start disabled and are enabled only by the find listener, once a search
        // reports more than one match.
        nextButton.setEnabled(false);
        prevButton.setEnabled(false);
	}
	
	public void close()
	{
		// Removes the match highlights in the WebView; the search field keeps its text.
		webView.clearMatches();

        InputMethodManager imm = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the field's window token before dismiss removes the popup
        // window.
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

        popup.dismiss();
	}

}
