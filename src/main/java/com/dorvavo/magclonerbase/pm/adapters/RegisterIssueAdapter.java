/*
 * List adapter that shows a fixed list of issues as cards with cover, title name, synopsis, issue
 * name and country flag. Views are found once per inflated row and kept in a holder tagged on the
 * row. Each bind cancels the holder's previous cover request before starting a new load through
 * the shared ImageLoader.
 */
package com.dorvavo.magclonerbase.pm.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.pm.util.CountryViews;
import com.dorvavo.magclonerbase.ui.adapters.IssueDownloadHolder;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;

import java.util.ArrayList;

public class RegisterIssueAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<Issue> issues;
	private ImageLoader imageLoader;

	/**
	 * Simple adapter listing issues as cards
	 * @param applicationContext Context
	 * @param issueList Arraylist of issues
	 */
	public RegisterIssueAdapter(Context applicationContext, ArrayList<Issue> issueList) {
		super();
		context = applicationContext;
		issues = issueList;
		inflater = LayoutInflater.from(context);
		imageLoader = ImageLoader.getInstance(context);
	}

	/**
	 * The list must not be null, since size() is called on it directly.
	 */
	@Override
	public int getCount() {
		return issues.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IssueCardHolder holder;
		// Only a newly inflated row looks up its child views; recycled rows take them from the
		// tag.
		if (convertView == null) {
			holder = new IssueCardHolder();
			convertView = inflater.inflate(R.layout.pm_register_issue_select_card, parent, false);
			holder.image = (ImageView) convertView.findViewById(R.id.pm_register_issue_select_card_image);
			holder.titleName = (TextView) convertView.findViewById(R.id.pm_register_issue_select_card_titlename);
			holder.synopsis = (TextView) convertView.findViewById(R.id.pm_register_issue_select_card_titlesynopsis);
			holder.issueName = (TextView) convertView.findViewById(R.id.pm_register_issue_select_card_issuename);
			holder.flag = (ImageView) convertView.findViewById(R.id.pm_register_issue_select_card_flag);
			convertView.setTag(holder);
		}
		else {
			holder = (IssueCardHolder) convertView.getTag();
		}
		// A recycled row may still be loading the cover of its previous issue; cancelling keeps
		// that image from landing on this row.
		if (holder.downloadState != null) {
			holder.downloadState.cancel();
		}
		holder.downloadState = imageLoader.loadImage(issues.get(position).getLowCoverUrl(), holder.image);
		holder.titleName.setText(issues.get(position).getTitleName());
		holder.synopsis.setText(issues.get(position).getTitleSynopsis());
		holder.issueName.setText(issues.get(position).getName());
		// The flag image is chosen from the issue's country code.
		CountryViews.loadFlag(context, issues.get(position).CountryCode, holder.flag);
		return convertView;
	}

	/**
	 * downloadState, used in getView, comes from IssueDownloadHolder; the other fields are filled
	 * once when the row is inflated.
	 */
	private class IssueCardHolder extends IssueDownloadHolder {
		ImageView image;
		TextView titleName;
		TextView synopsis;
		TextView issueName;
		ImageView flag;
	}

}
