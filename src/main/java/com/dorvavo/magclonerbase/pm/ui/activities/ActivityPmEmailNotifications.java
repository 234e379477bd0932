/*
 * Loads the account's per-title e-mail settings for new issues from the store API into a
 * RecyclerView, and sends each switch change back as its own request. The fetched list is kept in
 * notifications, and the toggle listener uses the adapter position to pick the title from that
 * list. A failed change, or an answer without success, shows a toast and fetches the whole list
 * again, so the switches go back to what the server holds.
 */
package com.dorvavo.magclonerbase.pm.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerbase.pm.adapters.NotificationsAdapter;
import com.dorvavo.magclonerbase.responses.SubscriptionInfo;
import com.dorvavo.magclonerbase.responses.SubscriptionListResponse;
import com.dorvavo.magclonerbase.responses.SubscriptionResponse;
import com.dorvavo.magclonerreader.ui.BaseActivity;

import java.util.ArrayList;

/**
 * The account's titles, each with a switch for the e-mail sent when a new issue comes out. A
 * switch is sent to the store at once; if that fails the list is loaded again.
 */
public class ActivityPmEmailNotifications extends BaseActivity {

    private RecyclerView list;
    /**
     * Set only by a successful load; both the adapter and toggleListener index into this list.
     */
    private ArrayList<SubscriptionInfo> notifications;

    /**
     * Needs no extras, because the screen loads everything itself.
     */
    public static void launch(Context context) {
        context.startActivity(new Intent(context, ActivityPmEmailNotifications.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pm_email_notifications);
        setUpToolbar();
        getSupportActionBar().setTitle(R.string.pm_email_notifications_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        list = (RecyclerView) findViewById(R.id.pm_email_notifications_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // toggleListener is a field initializer, so it already exists when this first load hands
        // it to the adapter.
        loadNotifications();
    }

    private void loadNotifications() {
        MagazineStoreApi.getInstance(this).fetchAllIssueNotifications(this, new Response.Listener<SubscriptionListResponse>() {
            @Override
            public void onResponse(SubscriptionListResponse response) {
                // A reply with no subscriptions list counts as an error and keeps the previous
                // adapter, if there is one.
                if (response != null && response.subscriptions != null) {
                    notifications = response.subscriptions;
                    // A new adapter on each load drops any switch state that the server did not
                    // confirm.
                    list.setAdapter(new NotificationsAdapter(notifications, true, toggleListener));
                } else {
                    showError();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showError();
            }
        });
    }

    /**
     * The title is sent under its product id, the title guid, as the settings screen sends it.
     */
    private NotificationsAdapter.OnToggleListener toggleListener = new NotificationsAdapter.OnToggleListener() {
        @Override
        public void onToggled(int position, boolean toggled) {
            MagazineStoreApi.getInstance(ActivityPmEmailNotifications.this).setIssueNotification(ActivityPmEmailNotifications.this,
                    notifications.get(position).getProductId(), toggled, new Response.Listener<SubscriptionResponse>() {
                        @Override
                        public void onResponse(SubscriptionResponse response) {
                            // A null answer or success false is handled like a network error; a
                            // successful answer needs nothing more.
                            if (response == null || !response.success) {
                                showError();
                                // Reloading rebuilds the adapter from the server, which undoes the
                                // switch that failed.
                                loadNotifications();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showError();
                            loadNotifications();
                        }
                    });
        }
    };

    private void showError() {
        Toast.makeText(this, R.string.pm_email_notifications_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes this screen and returns to the one that launched it.
        finish();
        return true;
    }
}
