/*
 * Builds two kinds of outbound link: a title link made from the app's title id and a referrer, and
 * a UTM query string with a fixed medium.
 */
package com.dorvavo.magclonerreader.links;

import android.content.Context;
import android.net.Uri;

import com.dorvavo.magclonerreader.util.AppHelper;

public class LinkBuilder {

	/**
	 * Builds a url to link to the title
	 */
	public static String buildTitleLink(Context context, String referralUrl){

		return "https://www.newsstand.example/titlelink.aspx?titleid="
			+ AppHelper.getTitleId(context)
			+ "&referrer="
			+ referralUrl;
	}

	public static String buildUtmParams(String utm_source, String campaign){
		String utm_medium = "android_app";
		// Source and campaign are percent-encoded, but buildTitleLink appends its referrer as
		// given.
		String encodedUtmSource = Uri.encode(utm_source);
		String encodedUtmCampaign = Uri.encode(campaign);

		return String.format("utm_source=%s&utm_medium=%s&utm_campaign=%s",
				encodedUtmSource,
				utm_medium,
				encodedUtmCampaign);
	}

}
