/*
 * Decides, page by page, whether the reader can switch to text mode, and shows a floating button
 * and a menu item that open it. At construction it wires the button, then loads article data. EPub
 * issues unpack the book, downloading it first if needed. Other issues read articles from the
 * local ArticleDatabase, or fetch them from the server and cache them. When data arrives, and on
 * each onPageChanged call, it recomputes hasArticleOnPage and the page range, which the button,
 * the menu item and the open actions all read.
 */
package com.dorvavo.magclonerreader.reader.controllers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.epubreader.core.EpubUnzipTask;
import com.dorvavo.epubreader.model.EPub;
import com.dorvavo.epubreader.model.EpubArticle;
import com.dorvavo.epubreader.model.MapPage;
import com.dorvavo.epubreader.ui.activities.ActivityArticlePager;
import com.dorvavo.epubreader.ui.activities.EpubActivityMain;
import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.datamodel.GetHomeLayout;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.v5.Article;
import com.dorvavo.magclonerreader.datamodel.v5.GetTextMode;
import com.dorvavo.magclonerreader.downloaders.print.EpubDownloadTask;
import com.dorvavo.magclonerreader.reader.utils.LayoutModeResolver;
import com.dorvavo.magclonerreader.request.ContentRequests;
import com.dorvavo.magclonerreader.textReaderUi.ArticleDatabase;
import com.dorvavo.magclonerreader.textReaderUi.TextReaderActivity;
import com.dorvavo.magclonerreader.textReaderUi.TextReaderRoot;
import com.dorvavo.magclonerreader.animation.AnimationOptions;
import com.dorvavo.magclonerreader.util.AppHelper;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.dorvavo.magclonerreader.util.Logger;

import java.io.File;
import java.util.ArrayList;

/**
 * This class reads the current page number, checks to see if the user can read
 * text at this point, and shows the fab based on that.
 * If the issue has an Epub or a V5 text mode, it will be loaded and used.
 */
public class TextModeController implements EpubUnzipTask.OnEpubLoadedListener {
	private static final String TAG = "TextAndEpubController";
	private static final int ANIMATION_DURATION_MS = 250;
	/**
	 * How long the button stays visible after it was last shown.
	 */
	private static final int ANIMATION_DISPLAY_DELAY_MS = 4000;
	private final static int DEFAULT_MODE = 0;
	private Context context;
	private Activity activity;
	private ViewPager pager;
	private Issue issue;
	private boolean hasArticleOnPage;
	/**
	 * Null until bindMenu runs; setMenuItemVisible skips it while null.
	 */
	private MenuItem menuItem;
	private ArrayList<Article> articles;
	private FloatingActionButton fab;
	private EPub epub;
	private Handler handler;
	/**
	 * startPage and endPage hold the page range last checked by onPageChanged. openArticleList and
	 * openEpubArticle reuse them.
	 */
	private int startPage;
	private int endPage;
	/**
	 * Posted by showFab and removed again on each later call, so the button stays up until four
	 * seconds pass with no new show.
	 */
	private Runnable hideFabRunnable = new Runnable() {
		@Override
		public void run() {
			hideFab();
		}
	};

	public TextModeController(Context context, Activity activity, Issue issue, ViewPager pager) {

		this.context = context;
		this.activity = activity;
		this.issue = issue;
		this.pager = pager;

		// The button is looked up first because the later calls can end in callbacks that use it.
		setupFab();
		loadTextArticles();
		applyButtonColour();
	}

	private void setupFab() {
		fab = (FloatingActionButton) activity.findViewById(AppResources.IdRes.textModeFab);
		if (fab != null) {
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (issue.getHasEPub()){
						openEpubArticle();
					} else {
						openArticleList();
					}
				}
			});
			// The button starts hidden; only onPageChanged shows it.
			fab.setVisibility(View.GONE);
		}
	}

	public void bindMenu(Menu menu) {
		this.menuItem = menu.findItem(AppResources.IdRes.textModeMenuItem);
	}

	public void updateMenuItemVisibility() {
		// For EPub issues the item also appears once the book has loaded, even on pages without an
		// article.
		setMenuItemVisible(hasArticleOnPage || (issue.getHasEPub() && epub != null));
	}

	public boolean onMenuItemSelected(MenuItem item) {
		if (item.getItemId() == AppResources.IdRes.textModeMenuItem) {
			if (issue.getHasEPub()){
				openEpubArticle();
			} else {
				openArticleList();
			}

			return true;
		}
		return false;
	}

	public void setMenuItemVisible(Boolean visible) {
		if (menuItem != null) {
			menuItem.setVisible(visible);
		}
		// This is logged even when no item is bound.
		Logger.verbose(TAG, "Setting textmode actionbar item visible: " + visible);
	}

	private void loadTextArticles() {

		if (issue.getHasEPub()) {
			// An unpacked book is loaded directly. Otherwise the book is downloaded on the serial
			// executor and loaded on success. A failed download leaves epub null, so the button
			// and the menu item stay hidden.
			if (IssueFiles.hasUnpackedEpub(context, issue)) {
				loadEpub();
			} else {
				new EpubDownloadTask(context, issue, new EpubDownloadTask.EpubDownloadListener() {
					@Override
					public void onProgress(double progress) {

					}

					@Override
					public void onSuccess() {
						loadEpub();
					}

					@Override
					public void onFailure() {

					}
				}).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			}
		} else {
			ArticleDatabase db = new ArticleDatabase(context);
			db.open();
			articles = db.getArticles(issue.getId());
			db.close();

			// Only an empty or missing local cache triggers a server fetch.
			if (articles == null || articles.size() == 0) {

				ContentRequests mVolley = ContentRequests.getInstance(context);
				mVolley.fetchTextMode(context, issue.getId(), new Response.Listener<GetTextMode>() {
					@Override
					public void onResponse(GetTextMode response) {
						Logger.verbose(TAG, "TextMode response received");
						if (response != null && response.payload != null && response.payload.articles != null && response.payload.articles.size() > 0) {
							Logger.verbose(TAG, "Received articles");
							articles = response.payload.articles;
							ArticleDatabase db = new ArticleDatabase(context);
							db.open();
							// Each fetched article is cached under the issue id, so the next open
							// finds it locally.
							for (Article article : articles) {
								db.addArticle(issue.getId(), article);
							}
							db.close();
							// Re-checks the current pager item so the button reflects the new
							// articles.
							onPageChanged(pager.getCurrentItem());
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Logger.verbose(TAG, "No text mode found");
					}
				});
			}
		}
	}

	private void loadEpub() {

		File file = new File(IssueFiles.getEpubPath(context, issue));
		new EpubUnzipTask(context, issue, file, this).execute();
	}

	@Override
	public void onEpubLoaded(EPub ePub) {
		epub = ePub;
		// Runs the same re-check once the book is ready.
		onPageChanged(pager.getCurrentItem());
	}

	public void onPageChanged(int page) {
		hasArticleOnPage = false;

		// Both ends default to the item plus one, so item 4 checks page 5 alone. In landscape
		// double-page mode startPage drops back to the item, so item 4 checks pages 4 to 5.
		startPage = page + 1;
		Logger.verbose("textreader", "checking page: " + page);
		endPage = page + 1;

		if (LayoutModeResolver.resolveLayoutMode(context) == LayoutModeResolver.LayoutMode.LANDSCAPE_DOUBLE_PAGE){

			startPage=page;

		}


		Logger.verbose(TAG, "articlestartpage: " + startPage + ", articleendpage: " + endPage);

		if (issue.getHasEPub()) {
			if (epub != null) {
				ArrayList<MapPage> mapPages = epub.getMapPages();
				for (MapPage mapPage : mapPages) {
					// EPub map pages are compared with the raw item, not with startPage or
					// endPage.
					if (mapPage.getPageNumber() == page) {
						if (mapPage.getArticleNames() != null && mapPage.getArticleNames().size() > 0) {
							hasArticleOnPage = true;
						}
					}
				}
			}
		} else {
			// With no articles the method returns before the button and the menu item are updated.
			if (articles == null || articles.size() == 0) {
				return;
			}

			Logger.verbose(TAG, "checking articles");
			for (Article article : articles) {
				Logger.verbose(TAG, "pagefrom: " + article.PageFrom + ", pageTo: " + article.PageTo);
				// An article counts if either end of the range falls inside PageFrom..PageTo. For
				// example, the range 4..5 matches an article from 5 to 8 through endPage.
				if (((startPage >= article.PageFrom && startPage <= article.PageTo)) || (endPage >= article.PageFrom && endPage <= article.PageTo)) {
					hasArticleOnPage = true;
				}
			}
		}

		if (hasArticleOnPage) {
			showFab();
		} else {
			hideFab();
		}

		updateMenuItemVisibility();
	}

	private void openEpubArticle() {

		// endPage-1 is the item last passed to onPageChanged. If no article is there, the book's
		// main screen opens instead.
		EpubArticle article = epub.getArticleByPage(endPage-1);

		if (article == null){
			EpubActivityMain.start(context, issue);
		} else {
			ActivityArticlePager.start(context, issue, epub, article, AnimationOptions.makeBackBundle(context), DEFAULT_MODE);
		}
	}

	private void openArticleList() {
		// Nothing opens while no articles are loaded.
		if (articles == null || articles.size() == 0) {
			return;
		}
		Intent intent;
		Bundle bundle = new Bundle();
		if (hasArticleOnPage) {

			// Collects the articles that overlap the current range, using the same test as
			// onPageChanged and skipping duplicates.
			ArrayList<Article> matchingArticles=new ArrayList<>();

			for (Article article : articles) {

				if (((startPage >= article.PageFrom &&  startPage <= article.PageTo)) ||  (endPage >= article.PageFrom && endPage <= article.PageTo)) {
					Logger.verbose(TAG, "adding article: "+article.PageFrom);
					if (!matchingArticles.contains(article)) matchingArticles.add(article);
				}
			}

			// With no overlap nothing opens.
			if (matchingArticles.size()==0) return;

			intent = new Intent(context, TextReaderActivity.class);
			bundle.putParcelableArrayList("article", matchingArticles);
			bundle.putInt("id", issue.getId());
		} else {
			// Without an article on the page, the full article list for the issue opens.
			intent = new Intent(context, TextReaderRoot.class);
			bundle.putInt("id", issue.getId());
		}
		intent.putExtras(bundle);
		activity.startActivityForResult(intent, 2);
	}

	private void showFab() {
		if (fab != null) {
			// The grow animation runs only when the button was hidden, but the hide timer below is
			// reset on every call.
			if (fab.getVisibility() != View.VISIBLE) {
				fab.setVisibility(View.VISIBLE);
				final AnimatorSet set = new AnimatorSet();
				set.play(ObjectAnimator.ofFloat(fab, View.SCALE_X, 0, 1)).with(ObjectAnimator.ofFloat(fab, View.SCALE_Y, 0, 1));
				set.setDuration(ANIMATION_DURATION_MS);
				set.setInterpolator(new OvershootInterpolator());
				set.setStartDelay(0L);
				set.start();
			}

			if (handler == null) {
				// Created on the first show and bound to the calling thread's looper.
				handler = new Handler();
			}
			handler.removeCallbacks(hideFabRunnable);
			handler.postDelayed(hideFabRunnable, ANIMATION_DISPLAY_DELAY_MS);
		}
	}

	private void hideFab() {
		if (fab != null) {
			if (fab.getVisibility() == View.VISIBLE) {
				final AnimatorSet set = new AnimatorSet();
				set.play(ObjectAnimator.ofFloat(fab, View.SCALE_X, 1, 0)).with(ObjectAnimator.ofFloat(fab, View.SCALE_Y, 1, 0));
				set.setDuration(ANIMATION_DURATION_MS);
				set.setInterpolator(new AccelerateInterpolator());
				// The button is set GONE only when the shrink ends or is cancelled, so it stays in
				// the layout while it shrinks.
				set.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						fab.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
						fab.setVisibility(View.GONE);
					}
				});
				set.start();
			}
		}
	}

	private void applyButtonColour() {
		// Only store apps take the button colour from the server's home layout; on an error the
		// default tint stays.
		if (AppHelper.isStoreApp(context)) {
			ContentRequests.getInstance(context).fetchHomeLayout(context, issue, new Response.Listener<GetHomeLayout>() {
				@Override
				public void onResponse(GetHomeLayout getHomeLayout) {
					if (getHomeLayout != null) {
						fab.setBackgroundTintList(ColorStateList.valueOf(getHomeLayout.value.getButtonColour()));
						fab.setRippleColor(getHomeLayout.value.getButtonColour());
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {

				}
			});
		}
	}


}
