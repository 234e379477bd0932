/*
 * Card showing the user's point total. The constructor inflates the layout and wires the clicks,
 * then reads the account details to set anonymous. The card's click handler reads that flag at tap
 * time, so it sees the value set after wiring. A card tap opens either the login/register popup or
 * a web page, the info button opens the points popup, and setPoints only updates the number shown.
 */
package com.dorvavo.magclonerbase.pm.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.pm.ui.popups.PopupPmPoints;
import com.dorvavo.magclonerbase.ui.popups.PopupLoginRegister;
import com.dorvavo.magclonerreader.account.AccountManager2;

public class PointsView extends FrameLayout {

    private TextView pointValue;
    private TextView loginPrompt;
    private boolean anonymous;

    public PointsView(Context context, final FragmentActivity activity) {
        super(context);

        setupViews(activity);

        AccountManager2.AccountDetails userDetails = AccountManager2.getAccountDetails(context);
        // anonymous takes the result of isCurrentUser directly; the flag decides both the prompt
        // visibility here and the card's click behaviour.
        anonymous = userDetails.isCurrentUser(context);

        // The login prompt is hidden once the user has logged in, and left visible for the
        // anonymous device account.
        if (!anonymous)
            loginPrompt.setVisibility(GONE);
    }

    /**
     * The activity is passed on to both popups, while the browser intent is started from the
     * view's own context.
     */
    private void setupViews(final Activity activity) {
        LayoutInflater.from(getContext()).inflate(R.layout.pm_featured_points, this, true);

        pointValue = (TextView) findViewById(R.id.pm_point_value);
        loginPrompt = (TextView) findViewById(R.id.pm_points_login);

        View pointsCard = findViewById(R.id.pmFeatureItemCardRoot);
        pointsCard.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The anonymous device account gets the login/register popup; logged-in users are
                // sent to the web page in a browser.
                if (anonymous) {
                    PopupLoginRegister.show(activity);
                } else {
                    String url = "https://www.newsstand.example";
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    getContext().startActivity(i);
                }
            }
        });

        ImageButton btn = (ImageButton) findViewById(R.id.pm_point_info_button);
        btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                PopupPmPoints.show(getContext(), activity);
            }
        });
    }

    public void setPoints(int points) {
        // Shown as plain decimal digits, without grouping.
        pointValue.setText(String.valueOf(points));
    }
}
