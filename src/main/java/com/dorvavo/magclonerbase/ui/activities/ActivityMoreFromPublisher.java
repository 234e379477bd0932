/*
 * Lists this publisher's other apps in a grid. onCreate lays out the views through setUpToolbar,
 * then onUserDetailsMissing requests the publisher's titles by the app's guid string.
 * showPublisherTitles drops entries without an app link, and the entry for this app's own title
 * id, before handing the rest to PublisherAdapter. Empty or failed responses replace the grid with
 * a message. On phones, tapping a title opens its store listing with referral parameters, and a
 * header with a button appears when more than one title remains.
 */
package com.dorvavo.magclonerbase.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.analytics.AnalyticsTracker;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerbase.ui.adapters.IssueDownloadHolder;
import com.dorvavo.magclonerbase.ui.navigation.NavigationDrawer;
import com.dorvavo.magclonerbase.ui.navigation.NavigationListener;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetPublisherTitles;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.links.LinkBuilder;
import com.dorvavo.magclonerreader.util.AppHelper;
import com.dorvavo.magclonerreader.util.DeviceUtils;
import com.dorvavo.magclonerreader.ui.BaseActivity;

import java.util.ArrayList;

/**
 * Lists the other titles of this app's publisher. A Publisher can be thought of as a group of magazines
 * under a single entity.
 */
public class ActivityMoreFromPublisher extends BaseActivity implements NavigationListener {
    /**
     * Stays null until titles load. The click listener indexes it by grid position, which works
     * because the adapter is given this same list instance.
     */
    private ArrayList<Magazine> publisherMagazines;
    /**
     * Builds one card per magazine from the list it was given. A null list counts as zero items.
     */
    private static class PublisherAdapter extends BaseAdapter {
        private ImageLoader imageLoader;
        private ArrayList<Magazine> magazines;
        private LayoutInflater inflater;

        public PublisherAdapter(Context context, ArrayList<Magazine> pubList) {
            magazines = pubList;
            imageLoader = ImageLoader.getInstance(context);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return magazines == null ? 0 : magazines.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        /**
         * Rows are recycled through a holder kept in the view's tag. Any earlier image load on the
         * holder is cancelled first, so a reused row cannot receive a cover from the row it showed
         * before.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.card_more_from_pub, parent, false);
                holder = new ViewHolder();

                holder.coverImage = (ImageView) convertView.findViewById(R.id.moreFromPubRowImage);
                holder.titleText = (TextView) convertView.findViewById(R.id.moreFromPubRowTitleText);
                holder.descriptionText = (TextView) convertView.findViewById(R.id.moreFromPubRowDescriptionText);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if(holder.downloadState != null) {
                holder.downloadState.cancel();
            }
            holder.downloadState = imageLoader.loadImage(magazines.get(position).getLowCoverUrl(), holder.coverImage, false);

            holder.titleText.setText(magazines.get(position).getName());
            holder.descriptionText.setText(magazines.get(position).getTitleSynopsis());

            return convertView;
        }

        /**
         * downloadState is not declared here; it comes from IssueDownloadHolder and tracks the
         * row's current image load.
         */
        class ViewHolder extends IssueDownloadHolder {
            ImageView coverImage;
            TextView titleText;
            TextView descriptionText;
        }
    }

    /**
     * May be absent from the layout, so showHeader and hideHeader check for null before changing
     * it.
     */
    private View pocketMagsHeader;

    private GridView gridView;
    private TextView messageText;
    private Context appContext;

    public static void start(Context context) {
        Intent intent = new Intent(context, ActivityMoreFromPublisher.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come first because setUpToolbar looks up the views, and those views
        // must exist before the request whose callbacks update them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_from_pub);
        appContext = this;
        setUpToolbar();
        onUserDetailsMissing();
        AnalyticsTracker.getInstance(appContext).trackScreen("More From This Publisher");
    }

    @Override
    protected void setUpToolbar() {
        super.setUpToolbar();
        gridView = (GridView) findViewById(R.id.moreFromPubGridView);
        gridView.setEmptyView(findViewById(R.id.moreFromPubProgress));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // On tablets a tap does nothing. Failures while opening the listing are printed
                // and otherwise ignored.
                if(!DeviceUtils.isTablet(appContext)) {
                    try {
                        AppHelper.openStoreListingWithReferral(appContext,
                                publisherMagazines.get(position).getAppLink(appContext),
                                LinkBuilder.buildUtmParams("android_morefrompub",
                                getString(R.string.app_name)));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        messageText = (TextView) findViewById(R.id.moreFromPubText);
        pocketMagsHeader = findViewById(R.id.more_from_pub_pocketmags_header);
        Button buttonPocketmags = (Button) findViewById(R.id.more_from_pub_button_pm);
        buttonPocketmags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.openPocketmagsListing(appContext, LinkBuilder.buildUtmParams("android_morefrompub",getString(R.string.app_name)));
            }
        });
        // Shows the up arrow; onOptionsItemSelected closes the screen when it is tapped.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * A null response, or a Volley error, shows the loading error. A response with a null value or
     * an empty title list shows the no-more-apps message instead.
     */
    private void onUserDetailsMissing() {
        MagazineStoreApi.getInstance(appContext).fetchPublisherTitles(appContext, getString(R.string.guid), new Response.Listener<GetPublisherTitles>() {

            @Override
            public void onResponse(GetPublisherTitles response) {
                if(response != null) {
                    if (response.value != null) {
                        if (response.value.PublisherTitlesInfo != null && response.value.PublisherTitlesInfo.size() > 0) {
                            showPublisherTitles(response);
                        } else {
                            showError(R.string.error_no_more_apps_available);
                        }
                    } else {
                        showError(R.string.error_no_more_apps_available);
                    }
                } else {
                    showError(R.string.error_loading_apps);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError arg0) {
                showError(R.string.error_loading_apps);
            }
        });
    }

    /**
     * Entries are collected first and removed after the loop, because removing during the for-each
     * would break the iteration. If checking an entry throws, it stays in the list. For example,
     * with three titles where one is this app and one has no link, one title remains and the
     * header stays hidden.
     */
    private void showPublisherTitles(GetPublisherTitles response) {

        ArrayList<Magazine> magsToRemove = new ArrayList<Magazine>();
        for(Magazine pubTitleInfo : response.value.PublisherTitlesInfo) {
            try {
                if(pubTitleInfo.getAppLink(appContext) == null){
                    magsToRemove.add(pubTitleInfo);
                } else if(pubTitleInfo.getTitleId() == Integer.valueOf(getString(R.string.title_id)).intValue()) {
                    // Remove the app that this is. It's not "more" from this publisher
                    magsToRemove.add(pubTitleInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        response.value.PublisherTitlesInfo.removeAll(magsToRemove);

        // Filtering can empty a non-empty response, which is then treated the same as no titles.
        if(response.value.PublisherTitlesInfo.size() == 0) {
            showError(R.string.error_no_more_apps_available);
        } else {
            publisherMagazines = response.value.PublisherTitlesInfo;
            gridView.setAdapter(new PublisherAdapter(appContext, publisherMagazines));
            if (hasMultipleTitles()) {
                showHeader();
            } else {
                hideHeader();
            }
        }
    }

    private void showHeader(){
        if(pocketMagsHeader != null) {
            pocketMagsHeader.setVisibility(View.VISIBLE);
        }
    }

    private void hideHeader(){
        if(pocketMagsHeader != null) {
            pocketMagsHeader.setVisibility(View.GONE);
        }
    }

    /**
     * Always false on tablets. On phones it is true from two titles up, for example 2 remaining
     * titles shows the header.
     */
    private boolean hasMultipleTitles(){
        return DeviceUtils.isTablet(appContext)? false : publisherMagazines.size() > 1;
    }

    /**
     * The progress view is hidden explicitly because it is the grid's empty view and would
     * otherwise stay visible next to the message.
     */
    private void showError(int errorMessage) {
        gridView.setVisibility(View.GONE);
        messageText.setText(errorMessage);
        messageText.setVisibility(View.VISIBLE);
        findViewById(R.id.moreFromPubProgress).setVisibility(View.GONE);
    }

    /**
     * No drawer destination is handled by this screen.
     */
    @Override
    public boolean navigate(NavigationDrawer.Destination navigationItem) {
        return false;
    }

    /**
     * Up finishes the activity; any other item goes to the superclass, and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }
}
