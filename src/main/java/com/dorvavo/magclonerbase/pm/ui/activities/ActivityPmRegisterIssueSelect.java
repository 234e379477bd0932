/*
 * Lets the user pick one complimentary issue from a grid and claim it for free. onCreate wires the
 * grid and error view in setUpToolbar, then loadIssues fetches the complimentary list and either
 * fills the grid, shows a "had free issue" message for an empty list, or shows a load error.
 * Tapping a card opens a dialog whose neutral button previews the issue and whose positive button
 * runs purchaseFreeIssue. Success shows a dialog that either returns result 3003 or opens the
 * issue; failure offers a retry or a support email. The issues field is shared between the load
 * callback and the click handler, so clicks index into the list from the last successful load.
 */
package com.dorvavo.magclonerbase.pm.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerbase.pm.adapters.CardAdapter;
import com.dorvavo.magclonerbase.support.SupportEmailHelper;
import com.dorvavo.magclonerbase.ui.activities.ActivityPreview;
import com.dorvavo.magclonerbase.views.ListErrorView;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetIssueMagazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetMagazines;
import com.dorvavo.magclonerreader.datamodel.v5.PurchaseIssueResponse;
import com.dorvavo.magclonerreader.issue.options.IssueOpener;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.util.DialogHelper;

import java.util.ArrayList;

public class ActivityPmRegisterIssueSelect extends BaseActivity {

    private Context context;
    private Activity activity;
    private GridView gridView;
    private ListErrorView errorView;

    //Issues loaded for the grid
    private ArrayList<Issue> issues;


    /**
     * Uses request code 0, so the caller's onActivityResult sees 3003 only when the user picks
     * "continue shopping" after a successful claim; every other exit finishes without setResult
     * and so reports RESULT_CANCELED.
     */
    public static void start(Activity activity)
    {
        Intent intent = new Intent(activity, ActivityPmRegisterIssueSelect.class);
        activity.startActivityForResult(intent,0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pm_register_issue_select);
        // Both fields point at this activity so the anonymous listeners below can reach it without
        // the outer-class this syntax.
        this.context=this;
        this.activity=this;

        // Must run before loadIssues, because loadIssues touches errorView, which is only assigned
        // inside setUpToolbar.
        setUpToolbar();

        loadIssues();

    }


    @Override
    protected void setUpToolbar() {
        super.setUpToolbar();
        gridView = (GridView) findViewById(R.id.pm_register_issue_select_gridview);
        // The R.id.empty view shows whenever the grid has no adapter items, and loadIssues makes
        // it visible as the loading state.
        gridView.setEmptyView(findViewById(R.id.empty));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // position is final so the dialog callback can read issues later; issues is
                // non-null here because the grid only has items after a successful load assigned
                // it.
                DialogHelper.showRetryWithExtraDialog(context, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int selection) {
                        switch (selection) {
                            case DialogInterface.BUTTON_NEUTRAL:
                                // Neutral opens a preview of the tapped issue and leaves the
                                // choice dialog as the dialog helper left it, since it is not
                                // dismissed here.
                                ActivityPreview.start(activity, issues.get(position), null, false, 0, null);
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Starts the claim and closes the choice dialog; the progress
                                // dialog from purchaseFreeIssue replaces it.
                                purchaseFreeIssue(issues.get(position));
                                di.dismiss();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                di.dismiss();
                                break;
                        }
                    }
                });
            }
        });


        errorView = (ListErrorView) findViewById(R.id.pm_register_issue_select_error);
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadIssues();
            }
        });



    }

    private void loadIssues() {
        // Resets to the loading state; this also runs when the user taps the error view to retry.
        findViewById(R.id.empty).setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);

        MagazineStoreApi.getInstance(context).fetchComplimentaryIssues(context, new Response.Listener<GetIssueMagazine>() {
            @Override
            public void onResponse(GetIssueMagazine response) {
                // Three outcomes: a non-empty list fills the grid; a list of size 0 calls
                // onUserDetailsMissing to show the "had free issue" message; a null response or
                // null value shows the generic error.
                if (response != null && response.value!=null && response.value.size() > 0) {
                    issues = response.value;
                    CardAdapter<Issue> adapter = new CardAdapter<Issue>(context, issues, CardAdapter.ItemType.ISSUES, false);
                    gridView.setAdapter(adapter);
                }
                else if(response!=null && response.value!=null && response.value.size()==0)
                {
                    onUserDetailsMissing();
                } else
                {
                    showLoadError();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLoadError();
            }
        });

    }

    /**
     * Swaps the loading view for the error view; tapping that view reloads through the listener
     * set in setUpToolbar.
     */
    protected void onUserDetailsMissing() {
        findViewById(R.id.empty).setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        errorView.setMessage(R.string.pm_register_select_had_free_issue);
    }

    private void showLoadError() {
        findViewById(R.id.empty).setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        errorView.setMessage(R.string.pm_register_select_error);
    }

    /**
     * Shows a blocking progress dialog, asks the API to claim the issue by id, and dismisses the
     * progress in both the success and the error callback before showing the result dialog.
     */
    private void purchaseFreeIssue(final Issue issue) {

        DialogHelper.showLoadingProgress(context);
        MagazineStoreApi.getInstance(context).purchaseFreeAppleIssue(context, issue.getId(), new Response.Listener<PurchaseIssueResponse>() {
            @Override
            public void onResponse(PurchaseIssueResponse response) {
                DialogHelper.dismissProgress();
                if (response != null && response.success) {
                    // Refreshes the user's title list after a successful claim; both callbacks are
                    // empty, so its result and any failure are ignored, and the success dialog
                    // does not wait for it.
                    MagazineStoreApi.getInstance(context).fetchAllUserTitles(context, new Response.Listener<GetMagazines>() {
                        @Override
                        public void onResponse(GetMagazines response) {

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    }, true);
                    // Passes the issue returned by the server rather than the tapped one, so "go
                    // to library" opens the issue from the response.
                    showPurchaseSuccess(response.getIssue());

                } else {
                    showPurchaseError(issue);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DialogHelper.dismissProgress();
                showPurchaseError(issue);
            }
        });
    }

    private void showPurchaseSuccess(final Issue issue) {
        // Any exception from building or showing the dialog is printed and swallowed, leaving the
        // activity open with no dialog.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.store_purchase_success_free)
                    .setTitle(R.string.store_free_successful);

            builder.setPositiveButton(context.getString(R.string.store_button_continue_shopping), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 3003 goes back to the caller that used start().
                    setResult(3003);
                    finish();
                }
            })
                    .setNegativeButton(context.getString(R.string.store_button_goto_library), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            //Open it up
                            IssueOpener.openIssue(context, issue, null, null, "Purchase Screen");

                            // Closes after opening the issue without setting a result.
                            finish();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows error dialog
     */
    private void showPurchaseError(final Issue issue) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.purchase_error_free_details)
                    .setTitle(R.string.error);

            builder.setPositiveButton(context.getString(R.string.purchase_retry), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Retries the whole claim for the same issue, which shows a fresh progress
                    // dialog.
                    purchaseFreeIssue(issue);
                    dialog.dismiss();
                }
            })
                    .setNegativeButton(context.getString(R.string.purchase_contact_us), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Sends a support email with a fixed subject, then closes this screen.
                            SupportEmailHelper.sendHelpEmailWithSubject(context, "Error adding complimentary issue");

                            dialog.dismiss();
                            finish();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
