/*
 * Single receiver for store card taps and for the results of store data loads. HomeCardAdapter
 * calls onIssueClicked and onMagazineClicked and passes the tapped cover ImageView along. The load
 * methods carry a category id next to the loaded list or the category being requested or opened.
 */
package com.dorvavo.magclonerbase.pm.callbacks;

import android.widget.ImageView;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.RecommendedTitle;
import com.dorvavo.magclonerreader.datamodel.pocketmags.StoreCategory;

import java.util.ArrayList;

public interface CardActionCallback {

	void onCategoryClicked(StoreCategory category);

	/**
	 * Called when magazine cover is clicked
	 */
	void onMagazineClicked(Magazine magazine, ImageView cover, boolean showSubscriptions);

	void onIssueClicked(Issue issue, ImageView cover);

	void onIssuesLoaded(int categoryid, ArrayList<Issue> latestIssues, String topSellingTitle);

	void onMagazinesLoaded(int categoryid, ArrayList<Magazine> magazines, String categoryTitle);

	void onRecommendedLoaded(int categoryid, ArrayList<RecommendedTitle> categories);

	void onCategoryOpened(int id, StoreCategory category);

	void onCategoryRequested(int id);

}
