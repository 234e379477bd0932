/*
 * Recycler adapter for collection cards, each showing three covers and a name taken from one
 * MultiTitleMagazine. Binding stores the three cover requests on the holder, so a rebind cancels
 * the old ones before new loads start through the shared ImageLoader. A tap anywhere on the card
 * reports the magazine and its first cover view to the supplied CardActionCallback.
 */
package com.dorvavo.magclonerbase.pm.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.pm.callbacks.CardActionCallback;
import com.dorvavo.magclonerreader.datamodel.v5.MultiTitleMagazine;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.loaders.volley.ImageRequestHolder.CancelableRequest;

import java.util.ArrayList;

public class CollectionAdapter extends RecyclerView.Adapter<CollectionAdapter.CollectionViewHolder> {
	

    /**
     * Kept by reference; a null list counts as empty in getItemCount.
     */
    private ArrayList<MultiTitleMagazine> magazines;
    private ImageLoader imageLoader;
    /**
     * Called from every card's click handler without a null check, so it must be supplied.
     */
    private final CardActionCallback clickListener;

    @Override
    public void onBindViewHolder(CollectionViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public CollectionViewHolder onCreateViewHolder(ViewGroup parentHolder, int viewType) {
        return inflateHolder(parentHolder, viewType);
    }


    /**
     * Only the ImageLoader singleton is taken from the context; the list is stored exactly as
     * passed.
     */
    public CollectionAdapter(Context applicationContext, ArrayList<MultiTitleMagazine> madeForYouList, final CardActionCallback clickListener) {
        magazines = madeForYouList;
        imageLoader = ImageLoader.getInstance(applicationContext);
        this.clickListener = clickListener;
    }

    /**
     * viewType is ignored; every row uses the same collection layout.
     */
    public CollectionViewHolder inflateHolder(ViewGroup parentHolder, int viewType) {
    	View view = LayoutInflater.from(parentHolder.getContext()).inflate(R.layout.card_pm_homepage_collection, parentHolder, false);
    	CollectionViewHolder holder = new CollectionViewHolder(view);
    	return holder;
    }

    public void bindHolder(CollectionViewHolder holder, int position) {
        // Captured as final so the click handler reports the magazine bound now, not whatever this
        // position holds later.
        final MultiTitleMagazine magazine = magazines.get(position);
         // Each slot's earlier request is cancelled inside loadImage and replaced with the new
         // one, or with null when the load threw.
         holder.cover1 = loadImage(magazine.getLowCoverUrl(), holder.cover1, holder.getImage1());
        holder.cover2 = loadImage(magazine.getLowCoverUrl2(), holder.cover2, holder.getImage2());
        holder.cover3 = loadImage(magazine.getLowCoverUrl3(), holder.cover3, holder.getImage3());
        holder.getTitle().setText(magazine.getName());

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onMagazineClicked(magazine, holder.getImage1(), false);
            }
        });
    }
    
	@Override
	public int getItemCount() {
		return magazines == null ? 0 : magazines.size();
	}

	/**
	 * Finds the card's views once at creation; cover1 to cover3 hold the requests for image1 to
	 * image3 so they can be cancelled on rebind.
	 */
	class CollectionViewHolder extends RecyclerView.ViewHolder {

	    private View rootView;
        private ImageView image1;
        private ImageView image2;
        private ImageView image3;
        private TextView title;

        public CollectionViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            image1 = (ImageView) itemView.findViewById(R.id.card_pm_homepage_collection_image1);
            image2 = (ImageView) itemView.findViewById(R.id.card_pm_homepage_collection_image2);
            image3 = (ImageView) itemView.findViewById(R.id.card_pm_homepage_collection_image3);
            title = (TextView) itemView.findViewById(R.id.card_pm_homepage_collection_textview);
        }

        public ImageView getImage1() {
            return image1;
        }

        public ImageView getImage2() {
            return image2;
        }

        public ImageView getImage3() {
            return image3;
        }

        public TextView getTitle() {
            return title;
        }


        public CancelableRequest cover1;
		public CancelableRequest cover2;
		public CancelableRequest cover3;
	}
	
	/**
	 * Same cancel-then-load pattern as CardAdapter but with no target size; exceptions are printed
	 * and give null.
	 */
	private CancelableRequest loadImage(String coverUrl, CancelableRequest cancelableRequest, ImageView coverImage) {

		if (cancelableRequest != null) {
			cancelableRequest.cancel();
		}

		CancelableRequest anImageContainer = null;
		try {
			anImageContainer = imageLoader.loadImage(coverUrl, coverImage);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return anImageContainer;
	}
}
