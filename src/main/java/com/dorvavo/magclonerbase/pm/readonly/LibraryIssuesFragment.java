/*
 * Shows a list of issues, either the user's latest issues or those of one magazine, depending on
 * the boolean argument set in newInstance. The mode and the magazine are read from the arguments
 * in onCreateView before the base class builds the view. The magazine also sets the phone action
 * bar title, the screen tracking and the target of the store action. The host must be an
 * ActivityPmHome, because onAttach casts it and the store item calls back into it.
 */
package com.dorvavo.magclonerbase.pm.readonly;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.analytics.AnalyticsTracker;
import com.dorvavo.magclonerbase.pm.ui.activities.ActivityPmHome;
import com.dorvavo.magclonerbase.support.SupportEmailHelper;
import com.dorvavo.magclonerbase.ui.adapters.HomeIssueAdapter;
import com.dorvavo.magclonerbase.ui.fragments.BaseLibraryIssuesFragment;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.util.AppHelper;
import com.dorvavo.magclonerreader.ui.ActivityWebView;
import com.dorvavo.magclonerreader.ui.BaseActivity;

public class LibraryIssuesFragment extends BaseLibraryIssuesFragment {

  /**
   * Set in onAttach; the cast throws ClassCastException if the fragment is attached to any other
   * activity type.
   */
  private ActivityPmHome activityHost;

  public static LibraryIssuesFragment newInstance(boolean isLatestIssues, Magazine magazine) {
    LibraryIssuesFragment fragment = new LibraryIssuesFragment();

    Bundle b = new Bundle();
    // These keys match the extras that PMLibraryIssues puts in its intent and passes straight
    // through as arguments, so the fragment reads the same values whichever way it is created.
    b.putBoolean("keyislatestissues", isLatestIssues);
    b.putParcelable("magazine", magazine);
    fragment.setArguments(b);

    return fragment;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    activityHost = (ActivityPmHome) activity;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
    // storeMenuVisible, context, latestMode and magazine are inherited fields, and they are all
    // set here before super.onCreateView runs.
    storeMenuVisible = true;
    context = getActivity();

    // A missing key defaults to false, which falls to the single-magazine branch; getArguments()
    // itself must not be null, or this line throws.
    latestMode = getArguments().getBoolean("keyislatestissues", false);
    if (latestMode) {
      AnalyticsTracker.getInstance(context).trackScreen("My Latest Issues");
    }
    else {
      magazine = (Magazine) getArguments().getParcelable("magazine");

      // On phones the magazine name becomes the action bar title; on tablets the title is left
      // unchanged.
      if (!AppHelper.isTablet(context)) {
        BaseActivity baseActivity = (BaseActivity) getActivity();
        baseActivity.getSupportActionBar().setDisplayShowTitleEnabled(true);
        baseActivity.getSupportActionBar().setTitle(magazine.getName());
      }

      AnalyticsTracker.getInstance(context)
              .trackScreenWithMagazine("Library Issues", magazine);
    }

    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The drawer is locked closed only when this layout contains R.id.drawer_layout; layouts
    // without it are left alone.
    DrawerLayout drawerLayout = (DrawerLayout) getView().findViewById(R.id.drawer_layout);
    if (drawerLayout != null) {
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The magazine is stored under the same key the arguments use.
    outState.putParcelable("magazine", magazine);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // Returns true for the store and help items and lets the base class decide for every other id.
    boolean ret = true;
    if (item.getItemId() == R.id.menu_store) {
      activityHost.openStore(magazine, false);
    }
    else if (item.getItemId() == R.id.menu_help) {
      showHelpDialog("https://www.newsstand.example/information/amazon/help.htm");
    }
    else {
      ret = super.onOptionsItemSelected(item);
    }

    return ret;
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

    // The store item is hidden in latest mode, where no magazine is read from the arguments, and
    // on tablets.
    if (latestMode || AppHelper.isTablet(context)) {
      menu.findItem(R.id.menu_store).setVisible(false);
    }
  }

  @Override public void onIssueSelected(View view, Issue issue) {
  }

  @Override public void onMagazineSelected(View view, Magazine magazine) {
  }

  /**
   * Offers the two entries of R.array.helpdialog. Index 0 opens the url in ActivityWebView, index
   * 1 starts a support email, and any other index does nothing.
   */
  protected void showHelpDialog(final String url) {
    AlertDialog.Builder b = new AlertDialog.Builder(context);
    b.setTitle(R.string.menu_help_faqs)
        .setItems(R.array.helpdialog, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case 0: // Open help URL
                ActivityWebView.openUrl(getActivity(), url);
                break;

              case 1: // Send Email
                SupportEmailHelper.sendHelpEmail(context);
                break;
            }
          }
        });

    Dialog d = b.create();
    d.show();
  }

  @Override protected HomeIssueAdapter createAdapter() {
    // The adapter reports back to this fragment, but onIssueSelected and onMagazineSelected are
    // empty here, so those callbacks have no effect.
    return new HomeIssueAdapter(context, pendingIssues, this);
  }
}
