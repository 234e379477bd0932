/*
 * Shows a two-item help dialog for a URL passed in through the fragment arguments, so the URL
 * survives re-creation of the fragment. Picking the first item opens that URL in the app's web
 * view, and picking the second starts a help email.
 */
package com.dorvavo.magclonerbase.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.support.SupportEmailHelper;
import com.dorvavo.magclonerreader.ui.ActivityWebView;

public class HelpDialogFragment extends DialogFragment {
	
	/**
	 * Bundle key under which showHelp stores the URL and onCreateDialog reads it back.
	 */
	private static final String URL_KEY = "url";

	public static void showHelp(FragmentActivity activity, String url) {
		DialogFragment fragment = new HelpDialogFragment();

		Bundle args = new Bundle();
		args.putString(URL_KEY, url);
		fragment.setArguments(args);

		// Show.
		fragment.show(activity.getSupportFragmentManager(), "helpdialog");

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String url = getArguments().getString(URL_KEY);

		// 1. Instantiate an AlertDialog.Builder with its constructor
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.menu_help_faqs).setItems(R.array.helpdialog, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Indexes 0 and 1 follow the order of the entries in R.array.helpdialog, and any
				// other index does nothing.
				switch (which) {
				case 0:
					ActivityWebView.openUrl(getActivity(), url);
					break;
				case 1:
					SupportEmailHelper.sendHelpEmail(getActivity());
					break;
				}
			}

		});

		// Create the AlertDialog object and return it
		return builder.create();
	}

}
