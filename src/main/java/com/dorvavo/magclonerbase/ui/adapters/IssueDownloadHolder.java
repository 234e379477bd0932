package com.dorvavo.magclonerbase.ui.adapters;

import com.dorvavo.magclonerreader.loaders.volley.ImageRequestHolder.CancelableRequest;

/**
 * Holds the download state of an issue (pin progress)
 *
 */
public class IssueDownloadHolder {
	/**
	 * Null when no download is being tracked.
	 */
	public CancelableRequest downloadState;
}
