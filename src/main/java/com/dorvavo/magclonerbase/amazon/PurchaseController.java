/*
 * Holds the purchase steps shared by store-specific subclasses, which supply the loading hooks;
 * this class never assigns the protected context, listener and tracker fields. Free issues and
 * credit redemptions go to MagazineStoreApi directly. Paid purchases are reported back through
 * onPurchaseVerified, onSubscriptionVerified or onAutoSubscribed. Each of those closes the loading
 * dialog, may show a success alert, and informs the PurchaseListener.
 */
package com.dorvavo.magclonerbase.amazon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.PurchaseIssueResponse;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.tracking.AnalyticsTracker;
import com.dorvavo.magclonerreader.tracking.AnalyticsTracker2;
import com.dorvavo.magclonerreader.util.DialogHelper;
import com.dorvavo.magclonerreader.util.Logger;
import com.dorvavo.magclonerreader.issue.options.IssueOpener;

import java.util.ArrayList;

/**
 * Abstract purchase controller class
 */
public abstract class PurchaseController {

    protected Context context;
    protected SubsInfoAppData subsInfo;
    /**
     * Receives purchase and account-change events, and supplies the download service used when a
     * purchased issue is opened.
     */
    protected PurchaseListener listener;
    protected AnalyticsTracker2 tracker;

    public interface PurchaseListener {
        public void onPurchaseSuccess();
        public void onAccountUpdated();
        public IssueDownloadService2 getDownloadService();
    }

    public abstract void onPurchaseFinished();
    public abstract void onSubsInfoLoaded(SubsInfoAppData data);

    public abstract void onMagazineSubsLoaded(SubsInfoAppData data, Magazine mag);

    public abstract void onIssuesLoaded(ArrayList<Issue> issues);

    public abstract void onSubsListLoaded(ArrayList<SubsInfoAppData> list);
    public abstract void onAlreadyEntitled();

    /**
     * Returns true for a free issue, which is granted at once, and for a null SKU, which only
     * closes the progress dialog. A paid issue with a SKU returns false after the start is
     * tracked, so purchaseIssue(ctx, paidIssue, "sku1") returns false.
     */
    public boolean purchaseIssue(Context ctx, Issue issue, String sku) {
        // The tracker may be null
        if (tracker != null) {
            tracker.trackPurchaseStart(issue.getName());
        }

        if (issue.isFree()) {
            grantFreeIssue(true, issue);
            return true;
        }

        if (sku == null) {
            DialogHelper.dismissProgress();
        }

        return sku == null;
    }

    /**
     * Grants an issue for free and opens it
     */
    public void grantFreeIssue(final boolean showSuccessScreen, final Issue issue) {
        // Does nothing unless the issue is non-null and free.
        if (issue != null && issue.isFree()) {
            AnalyticsTracker.trackEventWithLabel(context, "InAppPurchasing", "Issue", "Issue - Free");
            DialogHelper.showLoadingProgress(context);
            MagazineStoreApi volley = MagazineStoreApi.getInstance(context);
            // On a successful reply the issue opens straight away, with no success dialog. A null
            // or unsuccessful reply, or an error, shows the offline alert.
            volley.purchaseFreeAppleIssue(context, issue.getId(), new Response.Listener<PurchaseIssueResponse>() {
                @Override
                public void onResponse(PurchaseIssueResponse response) {
                    DialogHelper.dismissProgress();
                    if (response != null && response.success) {
                        IssueOpener.openIssue(context, issue, listener.getDownloadService(), null, "Purchase Screen");

                        // Tell the listener
                        if (listener != null)
                            listener.onPurchaseSuccess();
                    } else {
                        DialogHelper.showOfflineAlert(context);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    DialogHelper.showOfflineAlert(context);
                }
            });
        }
    }

    /**
     * Buys the issue with an account credit. Success shows the paid-purchase dialog for the issue
     * returned by the server, then fires both onPurchaseSuccess and onAccountUpdated.
     */
    public void redeemIssueCredit(boolean showSuccessScreen, final Issue issue) {
        DialogHelper.showLoadingProgress(context);
        MagazineStoreApi volley = MagazineStoreApi.getInstance(context);
        volley.purchaseWithCredit(context, issue.getId(), new Response.Listener<PurchaseIssueResponse>() {
            @Override
            public void onResponse(PurchaseIssueResponse response) {
                DialogHelper.dismissProgress();
                if (response != null && response.success) {
                    showIssueSuccessDialog(context, response.getIssue(), false);

                    if (listener != null) {
                        listener.onPurchaseSuccess();
                        listener.onAccountUpdated();
                    }
                } else {
                    DialogHelper.showOfflineAlert(context);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DialogHelper.showOfflineAlert(context);
            }
        });
    }

    /**
     * Common end of an issue purchase. A verified purchase may show the success dialog, fires
     * onAccountUpdated only for redemptions, then fires onPurchaseSuccess. An unverified one shows
     * the offline alert.
     */
    protected void onPurchaseVerified(String sku, boolean purchaseVerified, boolean isFree, boolean isRedeem, boolean showSuccessScreen, Issue issue) {
        DialogHelper.dismissProgress();

        if (purchaseVerified) {
            if (showSuccessScreen) {
                showIssueSuccessDialog(context, issue, isFree);
            }

            if (isRedeem && listener != null) {
                listener.onAccountUpdated();
            }

            if (listener != null) {
                listener.onPurchaseSuccess();
            }
        } else {
            // A NullPointerException from the alert is caught and printed, so it does not reach
            // the caller.
            try {
                DialogHelper.showOfflineAlert(context);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * onAccountUpdated fires whether or not the subscription was verified. The success dialog
     * appears only when both verified and showSuccessScreen are true.
     */
    protected void onSubscriptionVerified(boolean verified, boolean showSuccessScreen) {
        DialogHelper.dismissProgress();
        if (showSuccessScreen) {
            showSubscriptionResult(context, verified);
        }
        if (listener != null) {
            listener.onAccountUpdated();
        }
    }

    protected void onAutoSubscribed(Context context, boolean showSuccessScreen) {
        Logger.verbose("PurchasingController", "PurchaseAutoSubComplete");
        DialogHelper.dismissProgress();

        if (listener != null) {
            listener.onPurchaseSuccess();
            listener.onAccountUpdated();
        }

        if (showSuccessScreen) {
            // BadTokenException is thrown when the dialog's window token is no longer valid, for
            // example for a finished activity. It is printed instead of passed on.
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.store_autosub_purchase_success)
                        .setTitle(R.string.store_purchase_successful)
                        .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            } catch (WindowManager.BadTokenException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * A failed subscription shows nothing here.
     */
    private void showSubscriptionResult(Context context, final boolean success) {
        DialogHelper.dismissProgress();
        if (success) {
            showSubSuccessDialog(context);
        }
    }

    /**
     * Alert that shows when subscription purchase succeeded
     */
    private void showSubSuccessDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.store_sub_purchase_success)
                .setTitle(R.string.store_purchase_successful)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Alert that shows when an issue purchase succeeded
     */
    private void showIssueSuccessDialog(final Context context, final Issue issue, boolean isFree) {
        // Any exception while building or showing the dialog is caught, so a failure here only
        // loses the alert.
        try {
            DialogHelper.dismissProgress();

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (isFree) {
                builder.setMessage(R.string.store_purchase_success_free)
                        .setTitle(R.string.store_free_successful);
            } else {
                builder.setMessage(R.string.store_purchase_success)
                        .setTitle(R.string.store_purchase_successful);
            }

            // Button labels come from the controller's context, while the dialog and the opened
            // issue use the context argument.
            builder.setNegativeButton(PurchaseController.this.context.getString(R.string.store_button_continue_shopping), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(PurchaseController.this.context.getString(R.string.store_button_goto_library), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            // The go-to-library button opens the purchased issue through
                            // IssueOpener with the listener's download service.
                            IssueOpener.openIssue(context, issue, listener.getDownloadService(), null, "Purchase Screen");
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
