/*
 * Base for a magazine's store page; subclasses supply the purchase controller through
 * createPresenter. The factories choose the Amazon version on tablets and the Google one
 * otherwise, passing the magazine and an optional issue in the arguments. Loading first fetches
 * the title's layout colours once, then lets the base class load issues. Issue and subscription
 * prices are sent to storePresenter, which is created lazily wherever it is first needed.
 * Purchases start only after a server check succeeds, and any failure shows a toast.
 */
package com.dorvavo.magclonerbase.pm.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.amazon.PricePreferences;
import com.dorvavo.magclonerbase.amazon.PurchaseController;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerbase.pm.ui.activities.ActivityPmHome;
import com.dorvavo.magclonerbase.pm.util.MagazineDeepLinks;
import com.dorvavo.magclonerbase.ui.fragments.BaseStoreIssuesFragment;
import com.dorvavo.magclonerbase.ui.navigation.NavigationDrawer;
import com.dorvavo.magclonerreader.datamodel.GetHomeLayout;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.request.ContentRequests;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.util.AppHelper;
import com.dorvavo.magclonerreader.util.AppParamPrefs;
import com.dorvavo.magclonerreader.util.DeviceUtils;
import com.dorvavo.magclonerreader.util.Logger;

import java.lang.ref.WeakReference;

public abstract class StoreFragment extends BaseStoreIssuesFragment implements PurchaseController.PurchaseListener
{


	private static final String ISSUE_KEY = "issue";
	private static final String SHOW_SUBS_KEY = "showsubs";
	private static final String COLOUR_KEY = "colour";
    private static final String COLOUR_BRAND_KEY = "colour_brand";
	private static final String LOG_TAG2 = "FragmentPocketmagsStoreTitle";

	/**
	 * Created on first need by onResume, price refreshes, purchases and subscribe-and-buy, so
	 * every path checks for null before use.
	 */
	protected PurchaseController storePresenter;
	/**
	 * Set only when the host is an ActivityPmHome; the lifecycle and colour methods use it
	 * directly.
	 */
	private ActivityPmHome activity;

	public static StoreFragment newInstanceForMagazine(Context context, Magazine magazine, boolean showSubs)
	{
		StoreFragment fragment;
		if (DeviceUtils.isTablet(context))
		{
			fragment = new AmazonStoreFragment();
		}
		else
		{
			fragment = new FragmentPmStoreTitleGoogle();
		}

		Bundle bundle = new Bundle();
		bundle.putParcelable("magazine", magazine);
		bundle.putBoolean(SHOW_SUBS_KEY, showSubs);
		fragment.setArguments(bundle);

		return fragment;
	}

	/**
	 * Builds the magazine from the issue itself. No show-subs flag is set, so it reads as false.
	 */
	public static StoreFragment newInstanceForIssue(Context context, Issue issue)
	{
		StoreFragment fragment;
		if (DeviceUtils.isTablet(context))
		{
			fragment = new AmazonStoreFragment();
		}
		else
		{
			fragment = new FragmentPmStoreTitleGoogle();
		}

		Bundle bundle = new Bundle();
		bundle.putParcelable("magazine", new Magazine(issue));
		bundle.putParcelable(ISSUE_KEY, issue);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		if (activity instanceof ActivityPmHome)
		{
			this.activity = (ActivityPmHome) activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{

		subsPriceLoaded = false;

		context = getActivity();

		View view = inflater.inflate(R.layout.fragment_home_store, container, false);

		bindViews(view);

		// Issues still in memory are shown at once. Otherwise a first creation reads the arguments
		// and loads without forcing a refresh, and a recreation restores the saved magazine and
		// colours.
		if (issues != null)
		{
			loadingScreen.setVisibility(View.GONE);

			onIssuesReady();


		}
		else
		{
			loadingScreen.setVisibility(View.VISIBLE);

			if (savedInstanceState == null)
			{
				boolean forceRefresh = false;

				magazine = getArguments().getParcelable("magazine");
				pendingIssue = getArguments().getParcelable(ISSUE_KEY);
				// The show-subs argument is stored as pendingRefresh.
				pendingRefresh = getArguments().getBoolean(SHOW_SUBS_KEY, false);

				refreshData(forceRefresh);

			}
			else
			{
				restoreState(savedInstanceState);

			}
		}


		((BaseActivity) getActivity()).getSupportActionBar().setTitle(magazine.getName());
		((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		return view;
	}




	@Override
	protected void loadIssuesFromServer(final boolean forceServerReload, final boolean showError)
	{
		// Runs in two passes: with the toolbar not enabled and no colour yet, the layout is
		// fetched, toolbarEnabled is set and this method is called again, so the second pass goes
		// to the base loader. A colour restored from saved state skips the fetch.
		if (!toolbarEnabled && toolbarColour == 0)
		{
			// The response holds only a weak reference. If the fragment is gone or not visible,
			// the response is dropped and issue loading does not continue.
			final WeakReference<StoreFragment> weakReference = new WeakReference<>(this);
			ContentRequests.getInstance(context).fetchHomeLayout(context, magazine, new Response.Listener<GetHomeLayout>()
			{
				@Override
				public void onResponse(GetHomeLayout getHomeLayout) {

					StoreFragment frag = weakReference.get();
					if (frag != null && frag.isVisible())
					{
						if (getHomeLayout != null && getHomeLayout.value != null)
						{
							activity.applyBackgroundColor(getHomeLayout.value.getTitleColour(), true);
							toolbarColour = getHomeLayout.value.getTitleColour();
							accentColour = getHomeLayout.value.getButtonColour();
							applyBrandTint();
							AppParamPrefs.saveParams(context, getHomeLayout.value.AppParams);
						}
						toolbarEnabled = true;
						loadIssuesFromServer(forceServerReload, showError);
					}
				}
			}, new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError volleyError)
				{
					// Layout errors still go on to load issues, keeping the default colours.
					toolbarEnabled = true;
					loadIssuesFromServer(forceServerReload, showError);
				}
			});

		}
		else
		{
			super.loadIssuesFromServer(forceServerReload, showError);
		}

	}

	@Override
	protected void refreshIssuePrices()
	{
		super.refreshIssuePrices();


		// Special editions use only the base price refresh and never contact the presenter.
		if (!AppHelper.isSpecialEdition(context))
		{
			Logger.verbose(LOG_TAG2, "Starting get issue prices");

			if (storePresenter == null)
			{
				storePresenter = createPresenter();
			}

			storePresenter.onIssuesLoaded(issues);
		}

	}


	@Override
	protected void refreshSubscriptionPrices()
	{
		if (subscriptions != null)
		{
			// see if we have sub prices saved locally
			try
			{
				// Cached prices are shown before the presenter's lookup finishes. Price micros are
				// keyed by issue count, the other values by subscription id.
				for (SubsInfoAppData subsObject : subscriptions.getSubsInfoAppData())
				{
					subsObject.setHumanPrice(PricePreferences.loadSubHumanPrice(context, subsObject.getSubscriptionId()));
					subsObject.setPriceMicros(PricePreferences.loadSubPriceMicros(context, subsObject.getNumberOfIssues()));
					subsObject.setCurrencyLocale(PricePreferences.loadSubCurrencyLocale(context, subsObject.getSubscriptionId()));
				}

				updateSubscriptionUi();

			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			// Runs even if reading cached prices threw, so the presenter still gets the
			// subscription list.
			if (storePresenter == null){
				storePresenter = createPresenter();
			}

			storePresenter.onSubsListLoaded(subscriptions.getSubsInfoAppData());
		}
	}

	protected abstract PurchaseController createPresenter();

	@Override
	public void launchSubscriptionPurchase(final SubsInfoAppData sub)
	{
		// Asks the server first; only a success response leads to the purchase, and an
		// unsuccessful response or a network error both end in showPurchaseError.
		MagazineStoreApi.getInstance(context).checkServer(context, new Response.Listener<BaseJsonResponse>()
		{
			@Override
			public void onResponse(BaseJsonResponse baseJsonResponse)
			{
				if (baseJsonResponse.success)
				{
					if (storePresenter == null)
					{
						storePresenter = createPresenter();
					}

					// Auto-renewing subscriptions and fixed-issue subscriptions go to different
					// presenter entry points; only the latter gets the magazine.
					if (sub.isAutorenewable())
					{
						storePresenter.onSubsInfoLoaded(sub);
					}
					else
					{
						storePresenter.onMagazineSubsLoaded(sub, magazine);
					}
				}
				else
				{
					showPurchaseError();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError volleyError)
			{
				showPurchaseError();
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (storePresenter == null)
		{
			storePresenter = createPresenter();
		}

		activity.selectDestination(NavigationDrawer.Destination.OTHER);

	}

	@Override
	public void launchIssuePurchase(final Issue issue)
	{
		MagazineStoreApi.getInstance(context).checkServer(context, new Response.Listener<BaseJsonResponse>()
		{
			@Override
			public void onResponse(BaseJsonResponse baseJsonResponse)
			{
				if (baseJsonResponse.success)
				{
					if (storePresenter == null) {
						storePresenter = createPresenter();
					}

					// The presenter gets the issue's Android in-app purchase string as the product
					// id.
					storePresenter.purchaseIssue(context, issue, issue.getAndroidInAppPurchaseString());
				}
				else
				{
					showPurchaseError();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError volleyError)
			{
				showPurchaseError();
			}
		});
	}

	private void showPurchaseError() {
		Toast.makeText(context, "Problem starting purchase, please try again", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onPurchaseFailed() {
		showPurchaseError();
	}

	@Override
	protected void launchSubscribeAndBuy(Issue issue)
	{

		if (storePresenter == null)
		{
			storePresenter = createPresenter();
		}
		// Passes true with the issue to redeemIssueCredit.
		storePresenter.redeemIssueCredit(true, issue);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		MenuItem item;
		item = menu.findItem(R.id.menu_title_info);
		item.setVisible(true);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		if (item.getItemId() == android.R.id.home)
		{
			// Up finishes the whole activity rather than going back through fragments.
			getActivity().finish();
			result = true;
		}
		else if (item.getItemId() == R.id.menu_title_info)
		{
			((ActivityPmHome) getActivity()).showTitleInfo(magazine, toolbarColour);
			result = true;
		}
		else
		{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public IssueDownloadService2 getDownloadService() {
		return null;
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The magazine and both colours are saved so restoreState can rebuild the toolbar without
		// refetching the layout.
		outState.putParcelable("magazine", magazine);
		outState.putInt(COLOUR_KEY, toolbarColour);
        outState.putInt(COLOUR_BRAND_KEY, accentColour);
	}

	@Override
	public void restoreState(Bundle savedInstanceState)
	{
		magazine = savedInstanceState.getParcelable("magazine");
		toolbarColour = savedInstanceState.getInt(COLOUR_KEY, 0);
        accentColour = savedInstanceState.getInt(COLOUR_BRAND_KEY, 0);

		// The restored colour is applied to the activity before the base restore runs.
		activity.applyBackgroundColor(toolbarColour, false);

		super.restoreState(savedInstanceState);
	}

	/**
	 * Returns the current magazine and changes nothing.
	 */
	public Magazine updateListPadding()
	{
		return magazine;
	}




	@Override
	public void onStart()
	{
		super.onStart();
		// The magazine is indexed as a deep link on start, and its link indexing is sent again on
		// stop.
		MagazineDeepLinks.indexMagazine(activity.getGoogleApiClient(), activity, magazine);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		MagazineDeepLinks.indexMagazineLink(activity.getGoogleApiClient(), activity, magazine);
	}

	@Override
	protected void applyBrandTint() {
		super.applyBrandTint();
		// Every brand tint also recolours the host activity with toolbarColour.
		activity.applyBackgroundColor(toolbarColour, false);
	}

	@Override
	protected void applyDefaultToolbarColour() {
		// do nothing
	}

	/**
	 * Redraws the latest issue, the issue lists and the subscription UI in that order; the Amazon
	 * version calls it after applying new prices.
	 */
	protected void computeScrollOffset()
	{
		bindLatestIssue();
		setupIssueLists();
		updateSubscriptionUi();
	}


}
