/*
 * Binds issues to home-screen cards and indexes them into sections by content subcategory. Each
 * card shows a cover, a name, a price or download progress, an overflow menu, a pin type icon, and
 * grayscale styling when the issue is archived. Next to the issue list it keeps a matching list of
 * built custom issues, filled by a background loader that starts at construction and again on each
 * filter. Pins read both lists by position. A loader's result is kept only if the issue list it
 * started for is still current.
 */
package com.dorvavo.magclonerbase.ui.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.ColorInt;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.archive.ArchiveManager;
import com.dorvavo.magclonerbase.ui.listeners.IssueMagazineClickListener;
import com.dorvavo.magclonerbase.ui.viewholders.CardViewHolder;
import com.dorvavo.magclonerbase.views.IssuePinProgress;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.request.CustomIssueBuilder;
import com.dorvavo.magclonerreader.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HomeIssueAdapter extends BaseIssueAdapter<Issue> implements SectionIndexer {

	@ColorInt
	int colour;
	private LayoutInflater inflater2;
	private String tag = "HomePageIssueAdapter";

	private ArrayList<CustomIssue> customIssues;

	// class constructor
	public HomeIssueAdapter(Context context, ArrayList<Issue> issues, IssueMagazineClickListener onPopupMenuCalled) {
		super(context, context.getResources().getColor(R.color.app_brand_colour));
		initialize(context, issues, onPopupMenuCalled, context.getResources().getColor(R.color.app_brand_colour));
	}

	// class constructor
	public HomeIssueAdapter(Context context, ArrayList<Issue> issues, IssueMagazineClickListener onPopupMenuCalled, @ColorInt int colour) {
		super(context, colour);
		initialize(context, issues, onPopupMenuCalled, (colour == 0) ? context.getResources().getColor(R.color.app_brand_colour) : colour);
	}

	private void initialize(Context context, ArrayList<Issue> issues, IssueMagazineClickListener onPopupMenuCalled, @ColorInt int colour) {
		this.context = context;
		this.issues = issues;
		this.colour = colour;
		inflater2 = LayoutInflater.from(context);
		downloader = ImageLoader.getInstance(context);
		popupListener = onPopupMenuCalled;
		CustomIssueLoader customIssueLoader = new CustomIssueLoader();
		// Custom issues load off the main thread; customIssues stays null until the task has
		// filled it.
		customIssueLoader.execute();
		createGrayscalePaint();
	}

	@Override
	public void applyFilter(ArrayList<Issue> filteredIssues) {
		super.applyFilter(filteredIssues);
		if (filteredIssues != null) {
			issues = filteredIssues;
			// The old custom list is dropped so pins never pair new positions with entries built
			// for the previous list; they get null until the new loader finishes.
			customIssues = null;
			new CustomIssueLoader().execute();
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return (issues != null) ? issues.size() : 0;
	}

	@Override
	public Object getItem(int i) {
		return issues.get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup viewGroup) {

		Issue issue = issues.get(position);
		CardViewHolder holder;

		if (convertView == null) {
			convertView = inflater2.inflate(R.layout.card_issue_home, viewGroup, false);
			holder = new CardViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (CardViewHolder) convertView.getTag();
		}

		Logger.verbose(tag, "Load image for position " + position);

		bindCover(holder, issue);

		holder.primaryText.setText(issue.getName());
		holder.progressBar.setColour(colour);

		// Owned issues show progress and the overflow menu. Unowned ones show a price and hide
		// both: the free label for free issues, otherwise the human price, or blank when that is
		// null.
		if (issue.isOwned()) {
			holder.priceText.setVisibility(View.INVISIBLE);
			holder.progressBar.setIssue(issue);
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.overflowButton.setVisibility(View.VISIBLE);

		} else {
			if (issue.isFree()) {
				holder.priceText.setVisibility(View.VISIBLE);
				holder.priceText.setText(R.string.store_free);
				holder.progressBar.setVisibility(View.INVISIBLE);
				holder.overflowButton.setVisibility(View.INVISIBLE);
			} else {
				holder.priceText.setVisibility(View.VISIBLE);
				if (issue.getHumanPrice() != null)
					holder.priceText.setText(issue.getHumanPrice());
				else
					holder.priceText.setText("");
				holder.progressBar.setVisibility(View.INVISIBLE);
				holder.overflowButton.setVisibility(View.INVISIBLE);
			}
		}

		// A checked card hides its overflow button even when ownership made it visible above;
		// unchecked or unmapped positions keep that earlier state.
		if (checkedStates.get(position) != null && checkedStates.get(position) == true)
			holder.overflowButton.setVisibility(View.GONE);

		bindPopupMenu(holder.overflowButton, position);

        bindPin(position, holder.progressBar);

        // Grayscale style for archived issue
        if (ArchiveManager.isIssueArchived(context, issues.get(position))) {
            convertView.setLayerType(View.LAYER_TYPE_HARDWARE, grayscalePaint);
        } else {
            // The layer is reset for non-archived issues because a recycled view may still carry
            // the grayscale layer from an archived issue.
            convertView.setLayerType(View.LAYER_TYPE_NONE, null);
        }

		bindPinStyle(holder, issue.getHasEPub(), issue.isCustom());

		return convertView;
	}

	private void bindCover(CardViewHolder holder, Issue issue) {

		// The current image is kept when the holder's last request was for the same cover URL and
		// the view already shows a drawable, so rebinding the same card does not reload it.
		// Otherwise the old request is cancelled and the image cleared before the new load starts.
		if (holder.menuListener != null && holder.menuListener.getUrl() != null) {
			if (holder.menuListener.getUrl().equals(issue.getLowCoverUrl()) && holder.coverImage.getDrawable() != null) {
				Logger.verbose(tag, "Image url is the same, don't reload");
				return;
			} else {
				// cancel request and reset image view
				Logger.verbose(tag, "Image url is different, cancel existing request");
				holder.menuListener.cancel();
				holder.coverImage.setImageBitmap(null);
			}
		}

		Logger.verbose(tag, "Load image: " + issue.getId());
		holder.menuListener = downloader.loadImage(issue.getLowCoverUrl(), holder.coverImage, false);
	}

	@Override
	public void updatePinProgress(int position, IssuePinProgress pinProgress) {
		bindPin(position, pinProgress);
	}

	/**
	 * Each list is read by position with a size check. While custom issues are still loading, or
	 * for a position past either list, the pin gets null for that part.
	 */
	private void bindPin(int position, IssuePinProgress pin) {
		Issue issue = null;
		CustomIssue customIssue = null;

		if (issues != null && issues.size() > position)
			issue = issues.get(position);
		if (customIssues != null && customIssues.size() > position)
			customIssue = customIssues.get(position);

		pin.setIssue(issue, customIssue);
	}

    /**
     * Adds a section each time the subcategory name differs from the previous issue's, so names A,
     * A, B, B, C give sections A, B, C. The list is rebuilt on every call.
     */
    @Override
    public Object[] getSections() {
        // note: This works fine, but it's O(n). Could improve performance, but not essential.
        String lastString = "";
        List<String> sections = new ArrayList<>();
        for (Issue issue : issues) {
            if (!issue.getContentSubCategoryName().equals(lastString)) {
                lastString = issue.getContentSubCategoryName();
                sections.add(lastString);
            }
        }
        return sections.toArray();
    }

    /**
     * Returns the index of the first issue whose subcategory equals the name of section i; with A,
     * A, B, B, C, section 1 (B) maps to position 2. A section index past the end, or no match,
     * gives 0.
     */
    @Override
    public int getPositionForSection(int i) {

        if (i < getSections().length) {
            String lastString = (String) getSections()[i];
            int j = 0;
            for (Issue issue : issues) {
                if (!issue.getContentSubCategoryName().equals(lastString))
                    j++;
                else
                    return j;
            }
            return 0;
        } else {
            return 0;
        }
    }

    /**
     * Returns the index of the first section named like the subcategory of the issue at position
     * i; with A, A, B, B, C, position 3 (B) maps to section 1. Positions past the list give 0. The
     * array copy turns getSections' Object array into Strings for the comparison.
     */
    @Override
    public int getSectionForPosition(int i) {

        if (i < issues.size()) {

            String lastString = issues.get(i).getContentSubCategoryName();
            int j = 0;
            for (String string : Arrays.copyOf(getSections(), getSections().length, String[].class)) {
                if (string.equals(lastString))
                    return j;
                else
                    j++;
            }
            return 0;

        } else {
            return 0;
        }
    }

	/**
	 * Builds a CustomIssue for each owned custom issue off the main thread, then hands the
	 * finished list to the adapter.
	 */
	private class CustomIssueLoader extends AsyncTask<Void, Void, Void> {

		/**
		 * Holds one entry per source issue, in the same order, so its indices match the issue
		 * positions.
		 */
		private ArrayList<CustomIssue> loaded;
		// The list this loader was started for; applyFilter may replace the field meanwhile.
		private final ArrayList<Issue> source = issues;

		@Override
		protected Void doInBackground(Void... params) {
			// Filled here and handed to the field on the main thread once complete.
			loaded = new ArrayList<CustomIssue>();
			for (int i = 0; i < source.size(); i++) {
				CustomIssue custom = null;
				try {
					// Only owned custom issues are built; other issues, and any whose build
					// throws, add a null entry so the list stays aligned with positions.
					if (source.get(i).isCustom() && source.get(i).isOwned()) {
						CustomIssueBuilder data = new CustomIssueBuilder(context);
						custom = data.build(source.get(i), false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				loaded.add(custom);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// Refresh once loaded so the pins show custom progress; a loader for a list that has
			// since been replaced hands over nothing.
			if (source == issues) {
				customIssues = loaded;
				notifyDataSetChanged();
			}
		}
	}

}
