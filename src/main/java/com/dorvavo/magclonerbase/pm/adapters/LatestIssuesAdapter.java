/*
 * Recycler adapter for the latest issues, each card showing cover, name, pin progress, overflow
 * button and overlay. The constructor passes the list to ArchiveManager.removeArchivedIssues, sets
 * the cover size limits and starts a background task that builds a CustomIssue for each owned
 * custom issue. When the task ends it publishes a list aligned index for index with issues and
 * rebinds, so setPinProgress can pair issue i with custom issue i. Taps on a card go to the
 * feature callback, and taps on the overflow button go to the popup listener with the position.
 */
package com.dorvavo.magclonerbase.pm.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.archive.ArchiveManager;
import com.dorvavo.magclonerbase.pm.callbacks.CardActionCallback;
import com.dorvavo.magclonerbase.ui.listeners.IssueMagazineClickListener;
import com.dorvavo.magclonerbase.ui.viewholders.CardViewHolder;
import com.dorvavo.magclonerbase.views.IssuePinProgress;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.request.CustomIssueBuilder;

import java.util.ArrayList;

public class LatestIssuesAdapter extends CoverAdapter{

	protected ArrayList<Issue> issues;
	/**
	 * Null until the background task completes; then entry i belongs to issues entry i, and it is
	 * null when that issue has no built custom version.
	 */
	private ArrayList<CustomIssue> customIssues;
	protected IssueMagazineClickListener popupListener;
    private Context context;
    private final CardActionCallback featureClickListener;

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


    /**
	 * Create a new cover adapter (inflate etc)
	 *
	 * @param applicationContext
	 * @param onPopupMenuCalled
     *
	 */
	public LatestIssuesAdapter(Context applicationContext, ArrayList<Issue> latestIssues, IssueMagazineClickListener onPopupMenuCalled, final CardActionCallback onFeatureItemClick){
		super(applicationContext, 0);
        context = applicationContext;
        issues = latestIssues;
		popupListener = onPopupMenuCalled;
        featureClickListener = onFeatureItemClick;

        // Done before the task starts, so the task walks the list in the state this call leaves
        // it.
        ArchiveManager.removeArchivedIssues(context, issues);

        setMaxWidth(context.getResources().getDimensionPixelSize(R.dimen.pm_home_latest_issues_width));
        setMaxHeight(context.getResources().getDimensionPixelSize(R.dimen.pm_home_latest_issues_image_height));

        // Custom issues are built off the main thread; until onPostExecute runs, pins are updated
        // with a null custom issue.
        new LoadCustomIssuesTask().execute();
	}
	
	public CardViewHolder createHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_pm_latestissue_item, parent, false);
		CardViewHolder holder = new CardViewHolder(view);
		return holder;
	}

	public void bindHolder(CardViewHolder holder, int position) {
		Issue i = issues.get(position);
		// The returned request is kept in menuListener so the next bind of this holder passes it
		// back for cancelling.
		holder.menuListener = loadImage(i.getLowCoverUrl(), holder.menuListener, holder.coverImage);

		holder.primaryText.setText(i.getName());
		holder.progressBar.setIssue(i);

		// Runs after setIssue so the pin already knows its issue when it gets the matching custom
		// issue.
		setPinProgress(position, holder.progressBar);

		setPopupMenu(holder.overflowButton, position);

        bindFeatureClick(holder, position);

        bindOverlay(holder, i.getHasEPub(), i.isCustom());
	}

	@Override
	public int getItemCount() {
		return issues == null ? 0 : issues.size();
	}

	/**
	 * Adds the popupmenu call to an overflow button in a view
	 * 
	 *
	 */
	public void setPopupMenu(final ImageButton popupMenuBtn, final int position) {
		// With no popup listener the overflow button gets no click handler from this adapter.
		if (popupListener != null) {
			popupMenuBtn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					// Reports the clicked view and the position captured at bind time, not the
					// issue itself.
					popupListener.onIssueClicked(v, position);
				}
			});
		}
	}

    private void bindFeatureClick(final CardViewHolder holder, final int position) {
        holder.getItemView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The issue is looked up from the list by the bound position when the tap happens.
                featureClickListener.onIssueClicked(issues.get(position), holder.coverImage);
            }
        });
    }

	private void setPinProgress(int position, IssuePinProgress pin) {
		Issue i = null;
		CustomIssue c = null;
		// Both lookups are bounds-checked, so a shorter or not-yet-loaded custom list gives null
		// instead of an exception; for example, with five issues and customIssues null, position 3
		// pairs issue 3 with null.
		if (issues != null && issues.size() > position) {
			i = issues.get(position);
		}
		if (customIssues != null && customIssues.size() > position) {
			c = customIssues.get(position);
		}
		pin.updateProgress(i, c);
	}
	
	/**
	 * Public entry point for refreshing a single pin without rebinding the whole card.
	 */
	public void updatePinProgress(int position, IssuePinProgress pin) {
		setPinProgress(position, pin);
	}

	private class LoadCustomIssuesTask extends AsyncTask<Void, Void, Void> {

		private ArrayList<CustomIssue> loaded;



		@Override
		protected Void doInBackground(Void... params) {
			// The list is filled here and handed to the field on the main thread once complete.
			loaded = new ArrayList<CustomIssue>();
			for (int i = 0; i < issues.size(); i++) {
				CustomIssue custom = null;
				try {
					// Only issues that are both custom and owned are built; a build that throws is
					// printed and leaves that slot null.
					if (issues.get(i).isCustom() && issues.get(i).isOwned()) {
						CustomIssueBuilder data = new CustomIssueBuilder(context);
						custom = data.build(issues.get(i), false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A null is added for non-custom or unowned issues, or when building fails, so
				// indexes stay aligned with the issues list.
				loaded.add(custom);

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Assigned on the main thread, then a full rebind pushes the custom issues into every
			// pin.
			customIssues = loaded;
			notifyDataSetChanged();
		}
	};

}
