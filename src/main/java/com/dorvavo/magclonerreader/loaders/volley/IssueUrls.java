/*
 * Builds the request URL for an issue's hyperlinks through RequestUrlBuilder, using the issue's
 * title GUID and id, the account's user id and a custom-build flag.
 */
package com.dorvavo.magclonerreader.loaders.volley;

import android.content.Context;

import com.dorvavo.magclonerreader.account.AccountManager2.AccountDetails;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.request.RequestUrlBuilder;

/**
 * Builds web service urls for issues
 */
public class IssueUrls {

	private static final String HYPERLINKS_PATH = "/GetIssueHyperlinks/GetIssueHyperlinks";

	public static String buildHyperlinksUrl(Context context, Issue issue, boolean customBuild, AccountDetails accountDetails) {
		return new RequestUrlBuilder(context, HYPERLINKS_PATH)
				.withTitleGuid(issue.getTitleGuid())
				.withIssueId(issue.getId())
				.withUserGuid(accountDetails.getUserId())
				.withCustomBuild(customBuild)
				.build();
	}


}
