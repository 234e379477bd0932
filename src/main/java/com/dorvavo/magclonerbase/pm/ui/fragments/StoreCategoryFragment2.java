/*
 * Lists the subcategories of one store category as a vertical column of buttons and opens the
 * chosen subcategory in the hosting ActivityPmHome. The category arrives as a Parcelable argument.
 * A RecyclerView built in code uses an inner adapter whose clicks report only a position. The
 * fragment maps that position back into the same SubCategories list it gave the adapter, so the
 * two must stay in step.
 */
package com.dorvavo.magclonerbase.pm.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.pm.ui.activities.ActivityPmHome;
import com.dorvavo.magclonerbase.ui.listeners.PositionSelectedListener;
import com.dorvavo.magclonerreader.datamodel.pocketmags.StoreCategory;
import com.dorvavo.magclonerreader.datamodel.pocketmags.StoreSubCategory;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link StoreCategoryFragment2#newInstance} factory method to
 * create an instance of this fragment.
 */
public class StoreCategoryFragment2 extends PmBaseFragment {
    private Context context4;
    /**
     * Captured in onAttach; it receives the openSubCategory calls.
     */
    private ActivityPmHome activity;

    public StoreCategoryFragment2() {
        // Required empty public constructor
    }

    /**
     * Bundle key under which newInstance stores the category and onCreateView reads it back.
     */
    private static final String ARG_CATEGORY = "category";

    private StoreCategory category;


    /**
     * Attach to the parent Activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Hosts other than ActivityPmHome make this cast throw.
        this.activity = (ActivityPmHome) activity;
    }


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment StoreCategoryFragment2.
     */
    public static StoreCategoryFragment2 newInstance(StoreCategory storeCategory) {
        StoreCategoryFragment2 fragment = new StoreCategoryFragment2();
        Bundle args = new Bundle();
        args.putParcelable(ARG_CATEGORY, storeCategory);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Expects the arguments set by newInstance; a null category or a null SubCategories list
        // would fail when the adapter is built.
        category = getArguments().getParcelable(ARG_CATEGORY);
        context4 = getActivity();
        // The RecyclerView is the whole fragment view, so no layout is inflated.
        RecyclerView rv = new RecyclerView(getActivity());
        rv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        lm.setOrientation(LinearLayoutManager.VERTICAL);

        rv.setLayoutManager(lm);
        // Declares that item changes do not resize the view, which lets RecyclerView skip some
        // layout passes.
        rv.setHasFixedSize(true);
        rv.setAdapter(new SubCategoryAdapter(category.SubCategories, new PositionSelectedListener() {
            @Override
            public void onPositionSelected(int position) {
                // Looks the position up in category.SubCategories, the same list the adapter
                // displays, so position 2 opens the third button's subcategory.
                StoreSubCategory cat = category.SubCategories.get(position);
                activity.openSubCategory(cat);
            }
        }));


        return rv;
    }

    /**
     * Holds the list by reference; changes to it are not shown unless the adapter is notified.
     */
    private class SubCategoryAdapter extends RecyclerView.Adapter<SubCategoryAdapter.SubCategoryViewHolder> {
        public ArrayList<StoreSubCategory> subCategories;
        public PositionSelectedListener listener;

        public SubCategoryAdapter(ArrayList<StoreSubCategory> subCategories, PositionSelectedListener listener) {
            this.subCategories = subCategories;
            this.listener = listener;
        }

        @Override
        public SubCategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.pm_drawer_categories_list_item, viewGroup, false);
            SubCategoryViewHolder vh = new SubCategoryViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(SubCategoryViewHolder viewHolder, final int position) {
            // The listener captures the bound position, which is reset each time the holder is
            // rebound, so a recycled button reports the position it currently shows.
            viewHolder.categoryButton.setText(subCategories.get(position).Name);
            viewHolder.categoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onPositionSelected(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            // An empty SubCategories list yields no rows.
            return subCategories.size();
        }

        public class SubCategoryViewHolder extends RecyclerView.ViewHolder {
            public Button categoryButton;
            public SubCategoryViewHolder(View v){
                super(v);
                // Each row's button must have the id categories_button in the item layout, or
                // categoryButton is null at bind time.
                categoryButton = (Button)v.findViewById(R.id.categories_button);
            }
        }
    }
}
