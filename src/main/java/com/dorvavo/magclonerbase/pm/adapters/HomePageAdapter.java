/*
 * Builds the home page as a list of mixed sections, where each SectionItem picks a view class by
 * its layout type and a binding path by its view type. onCreateViewHolder creates a custom view
 * for layout types 0 to 5 and wraps it in ViewHolderWrapper. onBindViewHolder casts the holder
 * back by layout type and then, except for scrolling lists, switches on view type to load content.
 * The card callback and download-service provider are handed to the list-style views so their taps
 * and popup menus reach the host.
 */
package com.dorvavo.magclonerbase.pm.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.pm.callbacks.CardActionCallback;
import com.dorvavo.magclonerbase.pm.views.FeaturedCollectionsList;
import com.dorvavo.magclonerbase.pm.views.FeaturedItemCard;
import com.dorvavo.magclonerbase.pm.views.FeaturedScrollingList;
import com.dorvavo.magclonerbase.pm.views.LatestIssueList;
import com.dorvavo.magclonerbase.pm.views.RatingCardView;
import com.dorvavo.magclonerbase.pm.views.RegisterCard;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.util.Logger;

import java.util.ArrayList;

public class HomePageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String tag = "PmHomePageRecyclerAdapter";
    private Context context;
    private ArrayList<SectionItem> items;
    private final CardActionCallback callback;
    /**
     * Passed with the card callback to the scrolling, latest-issue and collection views.
     */
    private final LatestIssueList.DownloadServiceProvider popupListener;

    /**
     * One pool shared by every layout-type-0 scrolling list, so their inner views can be reused
     * across rows instead of each list keeping its own.
     */
    private RecyclerView.RecycledViewPool viewPool;

    /**
     * The item list is kept by reference; a null list counts as empty.
     */
    public HomePageAdapter(Context context, ArrayList<SectionItem> items, final CardActionCallback callback, final LatestIssueList.DownloadServiceProvider onPopupMenuShown) {
        this.context = context;
        this.items = items;
        this.callback = callback;
        popupListener = onPopupMenuShown;
        viewPool = new RecyclerView.RecycledViewPool();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parentView, int viewType) {
        ViewHolderWrapper holder = null;
        // the layout type of a section selects the view that shows it
        switch (viewType) {
            // Example: a section whose layout type is 3 gets a LatestIssueList wired with both
            // listeners; types 1, 2 and 4 get views with no listeners set here.
            case 0:
                FeaturedScrollingList featuredList = new FeaturedScrollingList(context);
                featuredList.setListeners(callback, popupListener);
                holder = new ViewHolderWrapper<FeaturedScrollingList>(featuredList, parentView);
                break;
            case 1:
                holder = new ViewHolderWrapper<FeaturedItemCard>(new FeaturedItemCard(context),
                        parentView);
                break;
            case 2:
                holder = new ViewHolderWrapper<RegisterCard>(new RegisterCard(context),
                        parentView);
                break;
            case 3:
				LatestIssueList issueListView = new LatestIssueList(context);
                issueListView.setListeners(callback, popupListener);
				holder = new ViewHolderWrapper<LatestIssueList>(issueListView, parentView);
				break;
            case 4:
                holder = new ViewHolderWrapper<RatingCardView>(new RatingCardView(context),
                        parentView);
                break;
            case 5:
            	FeaturedCollectionsList featuredCollectionsList = new FeaturedCollectionsList(context);
            	featuredCollectionsList.setListeners(callback, popupListener);
				holder = new ViewHolderWrapper<FeaturedCollectionsList>(featuredCollectionsList, parentView);
				break;
            default:
                break;
        }
        return holder;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder bindHolder, int position) {
        // Only the wrapper for this section's layout type is assigned and the rest stay null, so
        // view types 1, 2 and 4 need layout 1, 5 needs layout 2, 7 needs 3, 8 needs 4 and 9 needs
        // 5.
        SectionItem item = items.get(position);
        ViewHolderWrapper<FeaturedScrollingList> listViewHolder = null;
        ViewHolderWrapper<FeaturedItemCard> viewHolder = null;
        ViewHolderWrapper<RegisterCard> registerViewHolder = null;
        ViewHolderWrapper<LatestIssueList> latestIssueViewHolder = null;
        ViewHolderWrapper<RatingCardView> ratingViewHolder = null;
        ViewHolderWrapper<FeaturedCollectionsList> collectionsViewHolder = null;

        try {
            // These casts check only that the holder is a ViewHolderWrapper; the wrapped view's
            // type is checked where getView() is used below, and the catch here just logs.
            switch (item.getLayoutType()) {
                case 0:
                    listViewHolder = (ViewHolderWrapper) bindHolder;
                    break;
                case 1:
                    viewHolder = (ViewHolderWrapper) bindHolder;
                    break;
                case 2:
                    registerViewHolder = (ViewHolderWrapper) bindHolder;
                    break;
                case 3:
                    latestIssueViewHolder = (ViewHolderWrapper) bindHolder;
                    break;
                case 4:
                    ratingViewHolder = (ViewHolderWrapper) bindHolder;
                    break;
                case 5:
                    collectionsViewHolder = (ViewHolderWrapper) bindHolder;
                    registerViewHolder = (ViewHolderWrapper) bindHolder;
                    break;
                default:
                    break;
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
            Logger.error(tag, "Tried to cast the wrong kind of holder");
        }


        // Layout type 0 skips the view-type switch: the scrolling list gets its card height, the
        // shared pool and the whole section.
        if (item.getLayoutType() == 0) {
            if (listViewHolder != null) {
                listViewHolder.getView().setCardHeight(context.getResources().getDimensionPixelSize(R.dimen.pm_card_home_height));
                listViewHolder.getView().setRecycledViewPool(viewPool);
                listViewHolder.getView().bind(item);
            }  else {
                Logger.error(tag, "ListViewHolder is null");
            }
        }
        else {

            // View types 3 and 6 have no case and leave the holder as it was.
            switch (item.getViewType()) {
                case 1: // banner
                    Logger.verbose(tag, "GetView Banner");
                    // Banners load the section's issue together with its category and show only a
                    // title; single magazines below also get a subtitle.
                    viewHolder.getView().loadBanner(item.getIssue(), callback, item.getCategory());
                    viewHolder.getView().setTitle(item.getTitle());
                    break;

                case 2: // single issue
                    Logger.verbose(tag, "GetView Single Issue");
                    viewHolder.getView().loadIssue((Issue) item.getItem(), callback);
                    viewHolder.getView().setTitle(item.getTitle());
                    break;

                case 4: // single magazine
                    Logger.verbose(tag, "GetView Single Issue");
                    viewHolder.getView().loadMagazine((Magazine) item.getItem(), callback);
                    viewHolder.getView().setTitle(item.getTitle(), item.getSubTitle());
                    break;

                case 5: // register card
                    // Register cards size their issues from the width of the wrapper's parent
                    // view.
                    registerViewHolder.getView().loadIssues(context, registerViewHolder.getParent().getWidth());
                    registerViewHolder.getView().setCallback(item.getRegisterListener());
                    break;
                case 7: // latest issues
                    latestIssueViewHolder.getView().bind(item);
                    latestIssueViewHolder.getView().setTitle(item.getTitle());
                    break;
                case 8: // rating card
                    // Rating cards reuse the section's register listener as their callback.
                    ratingViewHolder.getView().setCallback(item.getRegisterListener());
                    break;
                case 9: // collections
                	collectionsViewHolder.getView().bind(item);
                	collectionsViewHolder.getView().setTitle(item.getTitle());
                	break;
                default:
                    break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the layout type, not the view type, so holders are created and recycled per view
        // class.
        return items == null ? 0 : (items.get(position).getLayoutType());
    }

    /**
     * Replaces the list by reference and rebinds every section.
     */
    public void setItems(ArrayList<SectionItem> sectionItems) {
        items = sectionItems;
        notifyDataSetChanged();
    }
}
