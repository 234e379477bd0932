/*
 * setup rebuilds the whole page on every call. It clears the old children, then stacks the cover,
 * a "magazine - issue" title line, a buy button and, optionally, a subscribe button in a centred
 * column. Button taps are only forwarded to the ActionListener; the view itself starts no
 * purchase.
 */
package com.dorvavo.magclonerbase.views;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;

/**
 * Last page of the issue preview: the cover, the title and a buy button showing the issue price,
 * plus a subscribe button when subscriptions are offered.
 */
public class PurchasePageView extends FrameLayout {

    /**
     * Implemented by the preview host; each button calls exactly one of these methods.
     */
    public interface ActionListener {
        void onPurchaseIssue();

        void onCancel();
    }

    public PurchasePageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param page the page the purchase page stands in for, after the last preview page
     */
    public void setup(Issue issue, Magazine magazine, Activity activity, int page, final ActionListener listener, boolean showSubscriptions) {
        // Clearing first lets the same view be set up again for another issue without stacking a
        // second column.
        removeAllViews();
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        ImageView cover = new ImageView(activity);
        cover.setAdjustViewBounds(true);
        // The cover's height is fixed at half the screen height, and adjustViewBounds lets its
        // width follow the image's aspect ratio. For example, a 1920-pixel-tall screen gives a
        // 960-pixel cover.
        content.addView(cover, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, getResources().getDisplayMetrics().heightPixels / 2));
        ImageLoader.getInstance(activity).loadImage(issue.getLowCoverUrl(), cover);

        TextView title = new TextView(activity);
        title.setText(magazine.getName() + " - " + issue.getName());
        content.addView(title);

        AppCompatButton buy = new AppCompatButton(activity);
        // Shows the issue's formatted price when it has one, otherwise the generic buy label.
        buy.setText(issue.getHumanPrice() != null ? issue.getHumanPrice() : activity.getString(R.string.store_buy));
        buy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPurchaseIssue();
            }
        });
        content.addView(buy);

        if (showSubscriptions) {
            // Leaving the single-issue purchase takes the user to the subscription offers
            AppCompatButton subscribe = new AppCompatButton(activity);
            subscribe.setText(R.string.subscribe);
            subscribe.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCancel();
                }
            });
            content.addView(subscribe);
        }
    }
}
