/*
 * Sign-up prompt card showing a row of complimentary issue covers, with register, remind-me and
 * dismiss buttons. loadIssues runs once: it fetches the complimentary issues and dismisses the
 * card through the callback on an empty list, an error or an exception. Otherwise it updates the
 * subtext, shuffles the issues and starts loading every cover. Each cover answer goes through
 * addBitmap, which counts answers and, once enough are in, triggers showBitmaps a single time to
 * fill up to maxColumns image views. Every button and cover tap calls notifyClicked, which fires
 * onDismiss; register and cover taps then also fire onAccept.
 */
package com.dorvavo.magclonerbase.pm.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetIssueMagazine;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.loaders.volley.ImageRequestHolder;
import com.dorvavo.magclonerreader.preferences.AppPreferences;
import com.dorvavo.magclonerreader.util.Logger;

import java.util.ArrayList;
import java.util.Collections;

public class RegisterCard extends BaseCard implements View.OnClickListener {
	private static final String TAG = "PMRegisterCard";

	private static final int DEFAULT_ISSUE_COUNT = 10;

	private TextView subtext;
	private ProgressBar progressBar;

	protected ArrayList<Issue> issues;

	private ArrayList<Bitmap> bitmaps;
	/**
	 * Guards loadIssues so a repeated call does not start a second fetch.
	 */
	private boolean started;

	private LinearLayout issuesRoot;

	private int maxColumns;
	/**
	 * loadedCount counts distinct bitmaps kept and respondedCount counts every final answer,
	 * success or failure; loadBitmaps resets both.
	 */
	private int loadedCount = 0;
	private int respondedCount = 0;

	/**
	 * Set by showBitmaps so that answers arriving after the covers are shown add nothing.
	 */
	private boolean finished;

	/**
	 * Next child to overwrite once the row already holds maxColumns images; it wraps back to 0.
	 */
	private int nextChildIndex = 0;

	public RegisterCard(Context context) {
		super(context);
		setupViews(context);
	}

	private void setupViews(final Context context) {
		// In the layout editor nothing is inflated, so every view field stays null.
		if (isInEditMode()) {
			return;
		}

		LayoutInflater.from(context).inflate(R.layout.pm_card_register, this,
				true);

		issuesRoot = (LinearLayout) findViewById(R.id.pm_card_register_issues_root);
		subtext = (TextView) findViewById(R.id.pm_card_register_subtext);
		progressBar = (ProgressBar) findViewById(R.id.pm_card_register_progress_bar);

		setupButtons(context);

		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
	}

	private void setupButtons(final Context context) {

		final Button register = (Button) findViewById(R.id.pm_card_register_btn_register);
		register.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Register fires both callbacks: onDismiss through notifyClicked first, then
				// onAccept.
				notifyClicked();

				if (callback != null) {
					callback.onAccept();
				}
			}
		});

		final Button remindMe = (Button) findViewById(R.id.pm_card_register_btn_remind);
		remindMe.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				notifyClicked();
				// Remind-me and dismiss only record a preference after dismissing; neither fires
				// onAccept.
				AppPreferences.recordPressedRemindMe(context);
			}
		});

		final Button dismiss = (Button) findViewById(R.id.pm_card_register_dismiss);
		dismiss.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				notifyClicked();
				AppPreferences.setDismissedSignupScreen(context);
			}
		});
	}

	public void loadIssues(final Context context, int parentWidth) {
		if (started) {
			return;
		}

		started = true;

		// The 20 matches the 10-pixel left and right margins added in addImageView. For example, a
		// 1080-pixel parent and 200-pixel covers give 1080 / 220 = 4 columns. A parent narrower
		// than one column gives 0, and then no covers are added.
		maxColumns = parentWidth
				/ (getResources().getDimensionPixelSize(
						R.dimen.pm_register_notification_issue_width) + 20);

		MagazineStoreApi.getInstance(context).fetchComplimentaryIssues(context,
				new Response.Listener<GetIssueMagazine>() {

					@Override
					public void onResponse(GetIssueMagazine response) {
						try {
							issues = response.value;

							// A null list throws here and is caught below, which dismisses the
							// card.
							if (issues.size() == 0) {
								// callback to let the view holder know we have
								// nothing for it to display, so the view can be
								// hidden
								if (callback != null) {
									callback.onDismiss();
								}

							} else {
								subtext.setText(context
										.getResources()
										.getString(
												R.string.pm_register_notification_no_free_issues,
												response.value.size()));

								// shuffle and display the issues
								Collections.shuffle(issues);

								// Covers are requested in the shuffled order.
								loadBitmaps();
							}

						} catch (Exception ex) {
							ex.printStackTrace();
							if (callback != null) {
								callback.onDismiss();
							}
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// add callback so view holder knows it can be hidden
						if (callback != null) {
							callback.onDismiss();
						}
					}
				});
	}

	private void loadBitmaps() {
		// Fresh counters and a fresh list for this batch; addBitmap compares the counters against
		// issues.size().
		loadedCount = 0;
		respondedCount = 0;
		bitmaps = new ArrayList<>();

		ImageLoader loader = ImageLoader.getInstance(getContext());
		for (final Issue issue : issues) {
			Logger.verbose(TAG, "Downloading bitmap for issue: " + issue.getTitleName() + "|" + issue.getName());

			// The synchronous answer without a bitmap (isImmediate) only means "not cached yet",
			// so it is not counted; each cover then answers exactly once.
			loader.loadImageWithListener(issue.getLowCoverUrl(),
					new ImageRequestHolder.ImageListener() {

						@Override
						public void onResponse(ImageRequestHolder.CancelableRequest response, boolean isImmediate) {
							if (response.getBitmap() != null) {
								addBitmap(response.getBitmap(), issue);
							} else if (!isImmediate) {
								addBitmap(null, null);
							}
						}

						@Override
						public void onErrorResponse(VolleyError error) {
							addBitmap(null, null);
						}
					});
		}

	}

	/**
	 * Synchronized on the card so counter updates, the threshold check and the display happen
	 * together.
	 */
	private synchronized void addBitmap(Bitmap bitmap, Issue issue) {
		if (issue != null) {
			Logger.verbose(TAG, "Adding bitmap for issue: " + issue.getTitleName() + "|" + issue.getName());
		}

		respondedCount++;
		// A bitmap that the list already contains counts as an answer but not as a new load.
		if (bitmap != null && !bitmaps.contains(bitmap)) {
			bitmaps.add(bitmap);
			loadedCount++;
		}

		// Shows once all but one cover have loaded, so a single failed download does not block
		// display, or once every download has answered, so further failures do not block it.
		if (loadedCount >= issues.size() - 1 || respondedCount >= issues.size()) {
			// With five issues the covers show after four loads or five answers, whichever comes
			// first; with a single issue the first answer, even a failure, meets loadedCount >= 0.
			progressBar.setVisibility(View.GONE);
			showBitmaps();
		}
	}

	private synchronized void showBitmaps() {
		if (finished) {
			return;
		}

		finished = true;

		// Only as many bitmaps as fit in maxColumns become image views; the rest are dropped.
		for (int i = 0; i < bitmaps.size(); i++) {
			if (issuesRoot.getChildCount() < maxColumns) {
				addImageView(bitmaps.get(i));
			}
		}

	}

	private synchronized void addImageView(Bitmap bitmap) {
		ImageView image;

		if (issuesRoot.getChildCount() < maxColumns) {
			image = new ImageView(getContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					getResources().getDimensionPixelSize(
							R.dimen.pm_register_notification_issue_width),
					getResources().getDimensionPixelSize(
							R.dimen.pm_register_notification_issue_height));
			// Margins are raw pixels, not scaled dimensions.
			lp.setMargins(10, 0, 10, 0);
			image.setLayoutParams(lp);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Each cover uses this card as its click listener, so tapping a cover acts like
			// register.
			image.setOnClickListener(this);
			issuesRoot.addView(image);

		} else {
			// Once the row is full, bitmaps replace existing images in rotation, starting from the
			// first child.
			image = (ImageView) issuesRoot.getChildAt(nextChildIndex);
			nextChildIndex++;

			if (nextChildIndex == maxColumns) {
				nextChildIndex = 0;
			}
		}

		if (image != null) {
			image.setImageBitmap(bitmap);
		}

	}

	@Override
	public void onClick(View v) {
		notifyClicked();

		if (callback != null) {
			callback.onAccept();
		}
	}
}
