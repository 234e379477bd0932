/*
 * Builds a restore-purchases dialog whose rows depend on device type, account-login and voucher
 * settings, and on the caller's print-subscription flag. onCreateDialog assembles the options
 * list, and OptionsAdapter renders each option as a title and subtitle row. A click maps the row
 * index back through that same list to a TYPE_ code, which is passed to the host activity.
 * onAttach casts the host to OptionSelectedListener, so a host that does not implement it fails
 * when it is attached, before any row can be clicked.
 */
package com.dorvavo.magclonerbase.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerreader.account.AccountManager2;
import com.dorvavo.magclonerreader.util.AppParamPrefs;
import com.dorvavo.magclonerreader.util.DeviceUtils;

import java.util.ArrayList;

public class RestoreDialogFragment extends DialogFragment {

	/**
	 * Option codes handed to OptionSelectedListener identify the choice, not its row, because most
	 * rows are optional and positions shift.
	 */
	public static final int TYPE_NATIVE = 0;
	public static final int TYPE_PM = 1;
	public static final int TYPE_GIFT = 2;
	public static final int TYPE_PRINT = 3;
	public static final int TYPE_CONTACT = 4;

	private static final String SHOW_PRINT_SUBS_KEY = "keyshowprintsubs";
	private static final String PRINT_SUB_TEXT_KEY = "printsubstext";

	private OptionSelectedListener listener;
	private ArrayList<RestoreOption> options;

	/**
	 * The which value is a row index into options, so this must read the same list given to the
	 * adapter. For example, with login disabled, no print subscription and vouchers enabled, row 1
	 * is TYPE_GIFT and row 2 is TYPE_CONTACT.
	 */
	private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (listener != null) listener.onOptionSelected(options.get(which).type);
			dialog.dismiss();
		}
	};

	/**
	 * printSubText becomes the subtitle of the print row, and it is only read when
	 * showPrintSubscription is true.
	 */
	public static RestoreDialogFragment newInstance(boolean showPrintSubscription, @Nullable String printSubText) {
		RestoreDialogFragment restoreDialogFragment = new RestoreDialogFragment();

		Bundle bundle = new Bundle();
		bundle.putBoolean(SHOW_PRINT_SUBS_KEY, showPrintSubscription);
		bundle.putString(PRINT_SUB_TEXT_KEY, printSubText);
		restoreDialogFragment.setArguments(bundle);

		return restoreDialogFragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		boolean showPrintSubscriptions = getArguments().getBoolean(SHOW_PRINT_SUBS_KEY);

		// 1. Instantiate an AlertDialog.Builder with its constructor
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.restore_restore_exisiting_purchases);

		// The list is rebuilt on each dialog creation, so rows always run native first, then the
		// optional account, print and gift rows, and contact last: between two and five rows.
		options = new ArrayList<>();
		// Tablets get a different native title string, while the subtitle is the same on both.
		if(DeviceUtils.isTablet(getActivity())) {
			options.add(new RestoreOption(getString(R.string.restore_native_title_amazon), getString(R.string.restore_native_subtitle), TYPE_NATIVE));
		} else {
			options.add(new RestoreOption(getString(R.string.restore_native_title), getString(R.string.restore_native_subtitle), TYPE_NATIVE));
		}
		if (AccountManager2.isAccountLoginEnabled(getActivity())) {
			options.add(new RestoreOption(getString(R.string.restore_pm_title), getString(R.string.restore_pm_subtitle), TYPE_PM));
		}
		if (showPrintSubscriptions) {
			options.add(new RestoreOption(getString(R.string.restore_print_sub_title), getArguments().getString(PRINT_SUB_TEXT_KEY), TYPE_PRINT));
		}
		if (AppParamPrefs.isVoucherEnabled(getContext())) {
			options.add(new RestoreOption(getString(R.string.restore_pm_gift_title), getString(R.string.restore_pm_gift_subtitle), TYPE_GIFT));
		}
		options.add(new RestoreOption(getString(R.string.restore_contact_us_title), getString(R.string.restore_contact_us_subtitle), TYPE_CONTACT));

		builder.setAdapter(new OptionsAdapter(getActivity(), options), clickListener);

		// Create the AlertDialog object and return it
		return builder.create();
	}

	public interface OptionSelectedListener {
		void onOptionSelected(int option);
	}

	/**
	 * A failed cast is rethrown with the host's description, so a host without the interface fails
	 * as soon as it is attached.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Keep the host as listener so we can send events to it
			listener = (OptionSelectedListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
		}
	}


	/**
	 * Holds one row's display text and the type code that a click on that row reports.
	 */
	private class RestoreOption {
		public String title;
		public String subTitle;
		public int type;

		public RestoreOption(String title, String subTitle, int type) {
			this.title = title;
			this.subTitle = subTitle;
			this.type = type;
		}

	}

	private class OptionsAdapter extends BaseAdapter {

		private ArrayList<RestoreOption> items;
		private LayoutInflater inflater;

		public OptionsAdapter(Context context, ArrayList<RestoreOption> items) {
			this.items = items;
			inflater = LayoutInflater.from(context);


		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return getOption(position);
		}

		public RestoreOption getOption(int position) {
			return items.get(position);
		}

		/**
		 * Every row reports id 0, because clicks are resolved by position, never by id.
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Each call inflates a new row and does not reuse convertView; the list never holds more
		 * than five options.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = inflater.inflate(R.layout.subscription_options_item, parent, false);

			TextView title = (TextView) v.findViewById(R.id.textViewSubscriptionOptionsTitle);
			TextView subTitle = (TextView) v.findViewById(R.id.textViewSubscriptionOptionsFooter);

			title.setText(items.get(position).title);
			subTitle.setText(items.get(position).subTitle);

			return v;
		}
	}
}
