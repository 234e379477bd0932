/*
 * Shows the app's progress dialog, alerts, toasts and confirmation dialogs from string resource
 * ids. A single static ProgressDialog is tracked, so showProgress and dismissProgress act on the
 * same dialog across all callers. The alert and dialog methods are thin wrappers that choose a
 * title, message and button labels and pass them to a few private builders. Those builders skip a
 * null context and swallow any exception while building or showing. Confirmation dialogs hand all
 * their buttons to one caller-supplied listener, which tells the buttons apart by the which
 * argument.
 */
package com.dorvavo.magclonerreader.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.dorvavo.magclonerreader.AppResources;

public class DialogHelper {

	/**
	 * Holds the last shown progress dialog, and with it the Context it was created with, until it
	 * is dismissed or replaced.
	 */
	private static ProgressDialog pd;

	/*
	Progress Dialogs
	 */
	public static void showProgress(Context context, String message){
		// A null context shows nothing. Any exception from creating or showing is swallowed, and
		// pd keeps the new dialog if it was already assigned.
		if(context != null) {
			try {
				// Dismissing first keeps at most one tracked progress dialog; without this, the
				// old one would stay on screen with no reference left to close it.
				dismissProgress();
				pd = new ProgressDialog(context);
				pd.setMessage(message);
				// Not cancelable, so back presses and outside taps cannot close it; only
				// dismissProgress or a replacing showProgress does.
				pd.setCancelable(false);
				pd.show();
			} catch (Exception e) {
			}
		}
	}

	public static void showLoadingProgress(Context context){
		// getString runs before showProgress checks for null, so the context must not be null
		// here.
		DialogHelper.showProgress(context, context.getString(AppResources.StringRes.LOADING));
	}

	/**
	 * Safe to call repeatedly. pd is cleared, so later calls do nothing until a new dialog is shown.
	 */
	public static void dismissProgress(){
		try {
			if (pd != null) {
				pd.dismiss();
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		// Cleared outside the try, so even a dismiss that throws leaves no stale reference behind.
		pd = null;
	}


	/*
	Alerts
	 */
	public static void showErrorAlert(Context context) {
		// Each alert below passes a title and a message resource id to showResourceAlert, which
		// adds a single OK button.
		DialogHelper.showResourceAlert(AppResources.StringRes.ERROR_ALERT_TITLE, AppResources.StringRes.ERROR_ALERT_MESSAGE, context);
	}

	public static void showNetworkAlert(Context context) {
		DialogHelper.showResourceAlert(AppResources.StringRes.ALERT_TITLE, AppResources.StringRes.NETWORK_MESSAGE, context);
	}

	public static void showWarningAlert(Context context) {
		DialogHelper.showResourceAlert(AppResources.StringRes.ALERT_TITLE, AppResources.StringRes.WARNING_MESSAGE, context);
	}

	public static void showOfflineAlert(Context context) {
		DialogHelper.showResourceAlert(AppResources.StringRes.ALERT_TITLE, AppResources.StringRes.OFFLINE_MESSAGE, context);
	}

	public static void showSaveFailedAlert(Context context) {
		DialogHelper.showResourceAlert(AppResources.StringRes.SAVE_FAILED_TITLE, AppResources.StringRes.SAVE_FAILED_MESSAGE, context);
	}

	public static void showConnectionAlert(Context context) {
		// Connection and server errors share GENERAL_ERROR_TITLE and differ only in their message.
		DialogHelper.showResourceAlert(AppResources.StringRes.GENERAL_ERROR_TITLE, AppResources.StringRes.CONNECTION_ERROR_MESSAGE, context);
	}

	public static void showTimeoutAlert(Context context) {
		DialogHelper.showResourceAlert(AppResources.StringRes.TIMEOUT_TITLE, AppResources.StringRes.TIMEOUT_MESSAGE, context);
	}

	public static void showServerErrorAlert(Context context) {
		DialogHelper.showResourceAlert(AppResources.StringRes.GENERAL_ERROR_TITLE, AppResources.StringRes.SERVER_ERROR_MESSAGE, context);
	}
	public static void showSecondServerError(Context context){
		// Uses the same title and message as showServerErrorAlert.
		DialogHelper.showResourceAlert(AppResources.StringRes.GENERAL_ERROR_TITLE, AppResources.StringRes.SERVER_ERROR_MESSAGE, context);
	}

	public static void showGeneralErrorAlert(Context context){
		DialogHelper.showResourceAlert(AppResources.StringRes.GENERAL_ERROR_TITLE, AppResources.StringRes.GENERAL_ERROR_MESSAGE, context);
	}

	public static void showUnavailableAlert(Context context){
		DialogHelper.showResourceAlert(AppResources.StringRes.UNAVAILABLE_TITLE, AppResources.StringRes.UNAVAILABLE_MESSAGE, context);
	}

	public static void showContactAlert(Context context){
		// Resolves both strings first and goes through showTextAlert, so unlike the other alerts
		// it needs a non-null context before any null check is reached.
		DialogHelper.showTextAlert(context.getString(AppResources.StringRes.CONTACT_TITLE), context.getString(AppResources.StringRes.CONTACT_MESSAGE), context);
	}

	public static void showLoginError(Context context){
		DialogHelper.showResourceAlert(AppResources.StringRes.ALERT_TITLE, AppResources.StringRes.LOGIN_ERROR_MESSAGE, context);
	}

	public static void showNoInternetAlert(Context context){
		DialogHelper.showResourceAlert(AppResources.StringRes.NO_INTERNET_TITLE, AppResources.StringRes.NO_INTERNET_MESSAGE, context);
	}

	public static void showHowToReadCustomAlert(Context context){
		DialogHelper.showResourceAlert(AppResources.StringRes.HOW_TO_READ_CUSTOM_TITLE, AppResources.StringRes.HOW_TO_READ_CUSTOM_MESSAGE, context);
	}

	public static void showUpdateAlert(Context context){
		DialogHelper.showResourceAlert(AppResources.StringRes.UPDATE_ALERT_TITLE, AppResources.StringRes.UPDATE_ALERT_MESSAGE, context);
	}

	/*
	Toasts
	 */
	public static void showLongToast(Context context){
		// Toast.makeText is given the resource id directly; the toast methods have no null check,
		// unlike the dialog builders.
		Toast.makeText(context, AppResources.StringRes.LONG_TOAST, Toast.LENGTH_LONG).show();
	}

	public static void showFailToast(Context context){
		// Only showLongToast uses LENGTH_LONG; the other toasts are short.
		Toast.makeText(context, AppResources.StringRes.FAIL_TOAST, Toast.LENGTH_SHORT).show();
	}

	public static void showLoadToast(Context context){
		Toast.makeText(context, AppResources.StringRes.LOAD_TOAST, Toast.LENGTH_SHORT).show();
	}

	public static void showSaveToast(Context context){
		Toast.makeText(context, AppResources.StringRes.SAVE_TOAST, Toast.LENGTH_SHORT).show();
	}

	/*
	Dialogs
	 */

	public static void showAgreeDialog(Context context, DialogInterface.OnClickListener click){
		// Positive and negative use the alternative labels; click receives both presses and must
		// check which.
		DialogHelper.showTwoButtonDialog(context, AppResources.StringRes.AGREE_TITLE, AppResources.StringRes.AGREE_MESSAGE, AppResources.StringRes.POSITIVE_ALT, AppResources.StringRes.NEGATIVE_ALT, click, AppResources.DrawableIds.ALERT_ICON);
	}

	public static void showRestoreDialog(Context context, DialogInterface.OnClickListener click){
		// The two-button dialogs here differ only in title, message and labels: OK is positive and
		// CANCEL negative unless noted.
		DialogHelper.showTwoButtonDialog(context, AppResources.StringRes.RESTORE_TITLE, AppResources.StringRes.RESTORE_MESSAGE, AppResources.StringRes.OK, AppResources.StringRes.CANCEL, click, AppResources.DrawableIds.ALERT_ICON);
	}

	public static void showDeleteDialog(Context context, DialogInterface.OnClickListener click){
		DialogHelper.showTwoButtonDialog(context, AppResources.StringRes.DELETE_TITLE, AppResources.StringRes.DELETE_MESSAGE, AppResources.StringRes.OK, AppResources.StringRes.CANCEL, click, AppResources.DrawableIds.ALERT_ICON);
	}

	public static void showRetryWithExtraDialog(Context context, DialogInterface.OnClickListener click){
		// Three buttons share one listener: OK as positive, CANCEL as negative and an extra label
		// as neutral.
		DialogHelper.showThreeButtonDialog(context, AppResources.StringRes.RETRY_TITLE, AppResources.StringRes.RETRY_MESSAGE, AppResources.StringRes.OK, AppResources.StringRes.CANCEL, AppResources.StringRes.RETRY_EXTRA_BUTTON, click, AppResources.DrawableIds.ALERT_ICON);
	}

	public static void showRetryNeutralDialog(Context context, DialogInterface.OnClickListener click){
		// Same as showRetryWithExtraDialog except for the neutral label, so click must handle a
		// third which value.
		DialogHelper.showThreeButtonDialog(context, AppResources.StringRes.RETRY_TITLE, AppResources.StringRes.RETRY_MESSAGE, AppResources.StringRes.OK, AppResources.StringRes.CANCEL, AppResources.StringRes.RETRY_NEUTRAL_BUTTON, click, AppResources.DrawableIds.ALERT_ICON);
	}

	public static void showRetryDialog(Context context, DialogInterface.OnClickListener click){
		DialogHelper.showTwoButtonDialog(context, AppResources.StringRes.RETRY_TITLE, AppResources.StringRes.RETRY_MESSAGE, AppResources.StringRes.OK, AppResources.StringRes.CANCEL, click, AppResources.DrawableIds.ALERT_ICON);
	}

	public static void showCancelDialog(Context context, DialogInterface.OnClickListener click){
		// Shows the download title and message, with OK positive and CANCEL negative.
		DialogHelper.showTwoButtonDialog(context, AppResources.StringRes.DOWNLOAD_TITLE, AppResources.StringRes.DOWNLOAD_MESSAGE, AppResources.StringRes.OK, AppResources.StringRes.CANCEL, click, AppResources.DrawableIds.ALERT_ICON);
	}

    public static void showDownloadAltDialog(Context context, DialogInterface.OnClickListener click){
        // Shares the custom download title with showDownloadDialog and differs only in its
        // message.
        DialogHelper.showTwoButtonDialog(context, AppResources.StringRes.CUSTOM_DOWNLOAD_TITLE, AppResources.StringRes.CUSTOM_DOWNLOAD_ALT_MESSAGE, AppResources.StringRes.OK, AppResources.StringRes.CANCEL, click, AppResources.DrawableIds.ALERT_ICON);
    }

	public static void showDownloadDialog(Context context, DialogInterface.OnClickListener click){
		DialogHelper.showTwoButtonDialog(context, AppResources.StringRes.CUSTOM_DOWNLOAD_TITLE, AppResources.StringRes.CUSTOM_DOWNLOAD_MESSAGE, AppResources.StringRes.OK, AppResources.StringRes.CANCEL, click, AppResources.DrawableIds.ALERT_ICON);
	}

	public static void showSaveDialog(Context context, DialogInterface.OnClickListener click){
		DialogHelper.showTwoButtonDialog(context, AppResources.StringRes.CUSTOM_SAVE_TITLE, AppResources.StringRes.CUSTOM_SAVE_MESSAGE, AppResources.StringRes.OK, AppResources.StringRes.CANCEL, click, AppResources.DrawableIds.ALERT_ICON);
	}

	public static void showRemoveDialog(Context context, DialogInterface.OnClickListener click){
		DialogHelper.showTwoButtonDialog(context, AppResources.StringRes.REMOVE_TITLE, AppResources.StringRes.REMOVE_MESSAGE, AppResources.StringRes.OK, AppResources.StringRes.CANCEL, click, AppResources.DrawableIds.ALERT_ICON);
	}

	public static void showSubscribeDialog(Context context, DialogInterface.OnClickListener click){
		// Uses subscribe-specific labels instead of OK and CANCEL.
		DialogHelper.showTwoButtonDialog(context, AppResources.StringRes.SUBSCRIBE_TITLE, AppResources.StringRes.SUBSCRIBE_MESSAGE, AppResources.StringRes.SUBSCRIBE_POSITIVE, AppResources.StringRes.SUBSCRIBE_NEGATIVE, click, AppResources.DrawableIds.ALERT_ICON);
	}

	public static void showPurchaseDialog(Context context, DialogInterface.OnClickListener click){
		// Unlike the retry dialogs, the neutral button here carries NEGATIVE_ALT, while CANCEL
		// stays the negative button.
		DialogHelper.showThreeButtonDialog(context, AppResources.StringRes.PURCHASE_TITLE, AppResources.StringRes.PURCHASE_MESSAGE, AppResources.StringRes.POSITIVE_ALT, AppResources.StringRes.CANCEL, AppResources.StringRes.NEGATIVE_ALT, click, AppResources.DrawableIds.ALERT_ICON);
	}

	public static void showEmptyDialog(Context context, DialogInterface.OnClickListener click){
		return;
	}

	public static void showInfoToast(Context context) {
		Toast.makeText(context, AppResources.StringRes.INFO_TOAST, Toast.LENGTH_SHORT).show();
	}

	public static void showGeneralToast(Context context) {
		// Shows the general error message text as a short toast instead of a dialog.
		Toast.makeText(context, AppResources.StringRes.GENERAL_ERROR_MESSAGE, Toast.LENGTH_SHORT).show();
	}

	public static void showErrorWithDetails(Context context, String details) {
		// Passes details through so they are appended under the resource message.
		DialogHelper.showAlertWithInfo(AppResources.StringRes.ALERT_TITLE, AppResources.StringRes.WITH_DETAILS_MESSAGE, context, details);
	}

	public static void showCancelableDialog(Context context, DialogInterface.OnClickListener click){
		// Passes cancelable false, so the back key cannot close it; the OK button, whose press
		// reaches click, is the only way out.
		DialogHelper.showOneButtonDialog(context, AppResources.StringRes.CANCELABLE_TITLE, AppResources.StringRes.CANCELABLE_MESSAGE, AppResources.StringRes.OK, click, false);
	}

	/**
	 * Shared by the plain alerts: one OK button that just dismisses, with the dialog cancelable by
	 * back press.
	 */
	private static void showResourceAlert(int title, int message, Context context){
		if(context != null) {
			// The catch swallows failures from building or showing, so a bad context shows nothing
			// rather than crashing.
			try{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(message).setTitle(title).setPositiveButton(AppResources.StringRes.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				}).setCancelable(true);

				AlertDialog alert = builder.create();
				alert.show();
			} catch(Exception e){
			}
		}
	}

	/**
	 * Same as showResourceAlert but takes already-resolved strings, so callers can build the text
	 * at run time.
	 */
	private static void showTextAlert(String title, String msg, Context context) {
		if(context != null) {
			try{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(msg).setTitle(title).setPositiveButton(AppResources.StringRes.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				}).setCancelable(true);

				AlertDialog alert = builder.create();
				alert.show();
			} catch(Exception e){
			}
		}
	}

	private static void showAlertWithInfo(int title, int message, Context context, String details){
		if(context != null) {
			try{
				// The message is the resource text, a newline, then details: "Failed" and "code 5"
				// give "Failed\ncode 5". A null details shows the word null, as Java string
				// concatenation does.
				String details2 = context.getString(message) + "\n" + details;
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(details2).setTitle(title).setPositiveButton(AppResources.StringRes.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				}).setCancelable(true);

				AlertDialog alert = builder.create();
				alert.show();
			} catch(Exception e){
			}
		}
	}

	/**
	 * The caller's listener is the only click handling, and cancelable decides whether back can
	 * close the dialog.
	 */
	private static void showOneButtonDialog(Context context, int title, int message, int button1, DialogInterface.OnClickListener del, boolean cancelable){
		if(context != null) {
			try{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(message).setTitle(title).setPositiveButton(button1, del).setCancelable(cancelable);
				AlertDialog alert = builder.create();
				alert.show();
			} catch(Exception e){
			}
		}
	}

	/**
	 * The same listener serves positive and negative, so it must compare which with
	 * DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
	 */
	private static void showTwoButtonDialog(Context context, int title, int message, int button1, int button2, DialogInterface.OnClickListener del, int icon){
		if(context != null) {
			try{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// A press on either button reaches del; a back-press cancel closes the dialog
				// without calling del.
				builder.setMessage(message).setTitle(title).setPositiveButton(button1, del).setNegativeButton(button2, del).setCancelable(true);
				AlertDialog alert = builder.create();
				alert.show();
			} catch(Exception e){
			}
		}
	}

	/**
	 * Adds a neutral button on the same listener, reported as DialogInterface.BUTTON_NEUTRAL.
	 */
	private static void showThreeButtonDialog(Context context, int title, int message, int button1, int button2,int button3, DialogInterface.OnClickListener del, int icon){
		if(context != null) {
			try{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// Buttons map in argument order: button1 positive, button2 negative, button3
				// neutral.
				builder.setMessage(message).setTitle(title).setPositiveButton(button1, del).setNegativeButton(button2, del).setNeutralButton(button3, del).setCancelable(true);
				AlertDialog alert = builder.create();
				alert.show();
			} catch(Exception e){
			}
		}
	}
}
