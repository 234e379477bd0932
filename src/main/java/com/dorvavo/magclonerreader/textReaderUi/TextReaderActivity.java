/*
 * Renders the Articles passed in the "article" extra as a single HTML page in a WebView. The page
 * uses colours, font and WebView text size read from default preferences. The menu opens
 * TextSizeDialogFragment with the current values. Its taps come back through onSettingClicked, and
 * a Cancel comes back through onRestoreSettings. Both write the preferences and re-render the
 * whole page, so every setting change rebuilds the HTML.
 */
package com.dorvavo.magclonerreader.textReaderUi;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.datamodel.v5.Article;
import com.dorvavo.magclonerreader.ui.BaseActivity;

import java.util.ArrayList;

/**
 * Shows the text mode articles passed in the "article" extra, one after the other, with the text
 * size, font and theme chosen in TextSizeDialogFragment. The choices are kept in the preferences.
 */
public class TextReaderActivity extends BaseActivity implements TextSettingsListener {

    private static final int MENU_TEXT_SETTINGS = 1;
    private static final int MARGIN = 16;
    /**
     * BACKGROUNDS and COLOURS are indexed by the "preftheme" value. 0, 1 and 2 are the white,
     * black and sepia themes that onSettingClicked writes.
     */
    private static final String[] BACKGROUNDS = {"#ffffff", "#000000", "#f4ecd8"};
    private static final String[] COLOURS = {"#000000", "#ffffff", "#5b4636"};

    private WebView webView;
    private ArrayList<Article> articles;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_reader_activity);
        setUpToolbar();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The list is read once here and kept for every later re-render.
        articles = getIntent().getParcelableArrayListExtra("article");
        webView = (WebView) findViewById(R.id.text_reader_web_view);
        showArticles();
    }

    private void showArticles() {
        // Theme 0 is the default when nothing is stored. The same index picks both the background
        // and the text colour.
        int theme = prefs.getInt("preftheme", 0);
        StringBuilder html = new StringBuilder("<html><body style=\"background:").append(BACKGROUNDS[theme])
                .append(";color:").append(COLOURS[theme])
                .append(";font-family:").append(prefs.getInt("preffont", 0) == 0 ? "serif" : "sans-serif")
                .append(";margin:").append(MARGIN).append("px\">");
        for (Article article : articles) {
            // Each article becomes a heading with its Title, followed by its Body inserted as
            // HTML, all within one body.
            html.append("<h2>").append(article.Title).append("</h2>").append(article.Body);
        }
        html.append("</body></html>");
        // The WebView's own background is set too, so its area outside the loaded page matches the
        // theme.
        webView.setBackgroundColor(android.graphics.Color.parseColor(BACKGROUNDS[theme]));
        webView.getSettings().setTextSize(getTextSize());
        webView.loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8", null);
    }

    private WebSettings.TextSize getTextSize() {
        // The size is stored as the enum constant's name and turned back with valueOf. NORMAL is
        // used when nothing is stored.
        return WebSettings.TextSize.valueOf(prefs.getString("prefsize", WebSettings.TextSize.NORMAL.name()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_TEXT_SETTINGS, Menu.NONE, AppResources.StringRes.textSettingsTitle);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_TEXT_SETTINGS) {
            // The current theme and size are handed to the dialog so that a Cancel can restore
            // them through onRestoreSettings.
            TextSizeDialogFragment.newInstance(getTextSize(), prefs.getInt("preftheme", 0), prefs.getInt("preffont", 0), MARGIN)
                    .show(getSupportFragmentManager(), "textsettings");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSettingClicked(int viewId) {
        SharedPreferences.Editor edit = prefs.edit();
        if (viewId == AppResources.IdRes.textSizeSmallest) {
            edit.putString("prefsize", WebSettings.TextSize.SMALLEST.name());
        } else if (viewId == AppResources.IdRes.textSizeSmaller) {
            edit.putString("prefsize", WebSettings.TextSize.SMALLER.name());
        } else if (viewId == AppResources.IdRes.textSizeNormal) {
            edit.putString("prefsize", WebSettings.TextSize.NORMAL.name());
        } else if (viewId == AppResources.IdRes.textSizeLarger) {
            edit.putString("prefsize", WebSettings.TextSize.LARGER.name());
        } else if (viewId == AppResources.IdRes.textSizeLargest) {
            edit.putString("prefsize", WebSettings.TextSize.LARGEST.name());
        } else if (viewId == AppResources.IdRes.textThemeWhite) {
            edit.putInt("preftheme", 0);
        } else if (viewId == AppResources.IdRes.textThemeBlack) {
            edit.putInt("preftheme", 1);
        } else if (viewId == AppResources.IdRes.textThemeSepia) {
            edit.putInt("preftheme", 2);
        } else if (viewId == AppResources.IdRes.textFontOne) {
            edit.putInt("preffont", 0);
        } else if (viewId == AppResources.IdRes.textFontTwo) {
            edit.putInt("preffont", 1);
        }
        edit.apply();
        showArticles();
    }

    @Override
    public void onRestoreSettings(int theme, String textSize) {
        // Writes back the theme and size the dialog was opened with; the font is not part of the
        // restore.
        prefs.edit().putInt("preftheme", theme).putString("prefsize", textSize).apply();
        showArticles();
    }
}
