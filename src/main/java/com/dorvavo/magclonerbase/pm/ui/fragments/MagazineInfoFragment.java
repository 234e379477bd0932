/*
 * Shows the details of one magazine, passed in as an argument, with its name, synopsis, country
 * flag, language label and a header cover image. Unless remote mode is enabled, it also fetches
 * the publisher's other titles and similar magazines, and for each non-empty response it appends a
 * horizontal MagazineListView to a shared container. The lists appear in the order their responses
 * arrive. The toolbar colour comes from the arguments and is reapplied to the hosting
 * ActivityPmHome whenever the default colour is requested.
 */
package com.dorvavo.magclonerbase.pm.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.analytics.AnalyticsTracker;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerbase.pm.ui.activities.ActivityPmHome;
import com.dorvavo.magclonerbase.pm.util.CountryViews;
import com.dorvavo.magclonerbase.pm.util.LayoutUtils;
import com.dorvavo.magclonerbase.pm.util.ListUtils;
import com.dorvavo.magclonerbase.pm.views.MagazineListView;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetMagazines;
import com.dorvavo.magclonerreader.datamodel.v5.GetPublisherTitles;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.util.AppHelper;

import java.util.ArrayList;

public class MagazineInfoFragment extends PmBaseFragment{

    /**
     * Bundle key for the Parcelable magazine read back in onCreateView.
     */
    private static final String ARG_MAGAZINE = "keymagazine";
    private Magazine magazine;
    private ArrayList<Magazine> publisherTitles;
    private ArrayList<Magazine> similarMagazines;
    private Context context5;
    private ImageView headerImage;
    private TextView titleText;
    private TextView synopsisText;
    private LinearLayout listContainer;
    private ImageView countryImage;
    private TextView languageText;
    private static final String ARG_TOOLBAR_COLOUR = "toolbar_colour";
    private ActivityPmHome activity;
    /**
     * Read from the arguments in onCreateView, defaulting to 0, and written to the saved state
     * bundle.
     */
    private int toolbarColour2;

    public MagazineInfoFragment() {
        // Required empty public constructor
    }

    /**
     * Only this factory sets the arguments; the plain constructor leaves getArguments() null,
     * which onCreateView would dereference.
     */
    public static MagazineInfoFragment newInstance(Magazine magazine, int toolbarColour) {
        MagazineInfoFragment fragment = new MagazineInfoFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_MAGAZINE, magazine);
        args.putInt(ARG_TOOLBAR_COLOUR, toolbarColour);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Attach to the parent Activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an ActivityPmHome; any other activity makes this cast throw.
        this.activity = (ActivityPmHome) activity;
    }

    @Override
    protected void applyDefaultToolbarColour(){
        // Reuses the colour captured in onCreateView, so calling it before that point applies 0.
        activity.applyBackgroundColor(toolbarColour2, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_pm_title_info, container, false);
        // Must be set before bindViews, which builds the header ImageView with this context.
        context5 = getActivity();
        magazine = getArguments().getParcelable(ARG_MAGAZINE);
        bindViews(v);
        showMagazineDetails();
        // Both suggestion lists are fetched only when remote mode is off.
        if(!AppHelper.isRemoteEnabled(context5)) {
            loadSimilarMagazines();
            loadPublisherTitles();
        }
        AnalyticsTracker.getInstance(context5).trackScreenWithMagazine("Magazine Info", magazine);

        // Applied after the suggestion requests are started, but the callbacks run later, so the
        // colour is set before any list is added.
        toolbarColour2 = getArguments().getInt(ARG_TOOLBAR_COLOUR, 0);
        activity.applyBackgroundColor(toolbarColour2, false);

        return v;
    }

    private void bindViews(View v){
        titleText = (TextView) v.findViewById(R.id.pm_publisher_info_title_text);
        synopsisText = (TextView) v.findViewById(R.id.pm_publisher_info_synopsis);
        countryImage = (ImageView) v.findViewById(R.id.pm_publisher_info_image_country);
        languageText = (TextView) v.findViewById(R.id.pm_publisher_info_text_language_value);
        listContainer = (LinearLayout) v.findViewById(R.id.pm_publisher_info_linlayout);
        FrameLayout header = (FrameLayout) v.findViewById(R.id.pm_publisher_info_fl);
        // Scales the cover to the view's width while keeping its aspect ratio, anchored at the
        // top-left. For example, a 1080-pixel-wide frame with a 540-pixel-wide drawable gives a
        // factor of 2.0, so a 700-pixel-tall image becomes 1400 tall and anything below the frame
        // is cut off.
        headerImage = new ImageView(context5){
            @Override
            protected boolean setFrame(int l, int t, int r, int b){
                // better check!
                if (getDrawable() != null){
                    Matrix matrix = getImageMatrix();

                    // Scale the image to fill the view's width
                    float scaleFactor = (float) (r - l) / (float) getDrawable().getIntrinsicWidth();
                    matrix.setScale(scaleFactor, scaleFactor, 0, 0);
                    setImageMatrix(matrix);
                }

                return super.setFrame(l, t, r, b);
            }
        };

        // MATRIX scale type is required so the image matrix set in setFrame is actually used.
        headerImage.setScaleType(ImageView.ScaleType.MATRIX);
        headerImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        header.addView(headerImage);

        // Up navigation is enabled only when the activity has a support action bar.
        if(((BaseActivity)getActivity()).getSupportActionBar() != null) {
            ((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((BaseActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
         }
    }

    private void showMagazineDetails(){
        if(magazine != null){
            ((BaseActivity)getActivity()).getSupportActionBar().setTitle(magazine.getName());
            titleText.setText(magazine.getName());
            synopsisText.setText(magazine.getTitleSynopsis());
            CountryViews.loadFlag(context5, magazine.CountryCode, countryImage);
            CountryViews.setCountryLabel(magazine.CountryCode, magazine.LanguageCode, languageText);

            ImageLoader loader = ImageLoader.getInstance(context5);
            // The cover is loaded only for a non-null URL beginning with "http"; otherwise the
            // header stays empty.
            if(magazine.getMidCoverUrl() != null && magazine.getMidCoverUrl().startsWith("http")) {
                loader.loadImage(magazine.getMidCoverUrl(), headerImage, true, false);
            }
        }
    }

    private void loadPublisherTitles(){
        if(magazine != null){
            MagazineStoreApi api = MagazineStoreApi.getInstance(context5);

            api.fetchPublisherTitles(context5, magazine.getTitleGuid(), new Response.Listener<GetPublisherTitles>() {
                @Override
                public void onResponse(GetPublisherTitles response) {
                    if(response != null && response.value != null
                            && response.value.PublisherTitlesInfo != null
                            && response.value.PublisherTitlesInfo.size() > 0) {
                        publisherTitles = response.value.PublisherTitlesInfo;

                        // Titles are matched by title id, and only the first match is removed, so
                        // the current magazine does not suggest itself.
                        Magazine toRemove = null;
                        for(Magazine m : publisherTitles){
                            if(m.getTitleId() == magazine.getTitleId()){
                                toRemove = m;
                                break;
                            }
                        }
                        if(toRemove != null){
                            publisherTitles.remove(toRemove);
                        }

                        // A publisher whose only title is this magazine adds no list.
                        if(publisherTitles.size() == 0) return;

                        ListUtils.sortMagazinesByCountry(publisherTitles);
                        setupSuggestions();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
        }
    }

    /**
     * Adds a horizontal list of the publisher's other titles.
     */
    protected void setupSuggestions() {
        try{
            MagazineListView list = new MagazineListView(context5, MagazineInfoFragment.this);
            list.setWidth(listContainer.getWidth());
            list.setMagazines(publisherTitles, false, 4);
            list.setTitle(getString(R.string.menu_more_from_publisher));
            listContainer.addView(list);
        }catch(Exception e){

        }
    }

    private void loadSimilarMagazines() {
        if(magazine != null){
            MagazineStoreApi api = MagazineStoreApi.getInstance(context5);
            api.fetchCrossPromotions(context5, magazine, new Response.Listener<GetMagazines>() {
                @Override
                public void onResponse(GetMagazines response) {
                    // Null or empty responses add nothing; otherwise the list is sorted by country
                    // before display.
                    if(response != null && response.value != null && response.value.size() > 0) {
                        similarMagazines = response.value;

                        ListUtils.sortMagazinesByCountry(similarMagazines);
                        loadMagazinesForPrefix();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            },false);
        }
    }

    /**
     * Builds the similar-magazines list in the same way as setupSuggestions, and also swallows any
     * exception.
     */
    protected void loadMagazinesForPrefix() {
        try{
            MagazineListView list = new MagazineListView(context5, MagazineInfoFragment.this);
            list.setWidth(listContainer.getWidth());
            list.setMagazines(similarMagazines, false, 4);
            list.setTitle(getString(R.string.pm_store_similar_magazines));
            listContainer.addView(list);
        }catch(Exception e){

        }
    }

    @Override
    public void onMagazinesLoaded(int type, ArrayList<Magazine> magazines, String title){
        // Loaded magazines are forwarded to the activity only when the connection check passes;
        // otherwise they are dropped.
        if(LayoutUtils.checkConnection(context5)) {
            activity.onMagazinesLoaded(type, magazines, title);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the argument key, but onCreateView reads the colour from getArguments(), not
        // from this bundle.
        outState.putInt(ARG_TOOLBAR_COLOUR, toolbarColour2);
    }
}
