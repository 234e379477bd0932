/*
 * Plain library home screen built on BaseLibraryIssuesFragment. It builds its magazine from string
 * resources, hides the store menu, and shows pendingIssues through a HomeIssueAdapter, leaving the
 * issue and magazine selection callbacks empty.
 */
package com.dorvavo.magclonerbase.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.ui.adapters.HomeIssueAdapter;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;

public class HomeFragment extends BaseLibraryIssuesFragment {

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        // The title_id string must hold a whole number, or Integer.valueOf throws a
        // NumberFormatException here.
        magazine = new Magazine(getString(R.string.guid), getString(R.string.app_name), "", "", Integer.valueOf(getString(R.string.title_id)), "","","","","");
        storeMenuVisible = false;
        // magazine and storeMenuVisible are set before the base onCreateView runs.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        return v;
    }

    @Override
    protected HomeIssueAdapter createAdapter() {
        // The adapter is given pendingIssues, not issues, with this fragment as its click
        // listener.
        return new HomeIssueAdapter(context, pendingIssues, this, accentColour);
    }


    @Override
    public void onIssueSelected(View view, Issue issue) {

    }

    @Override
    public void onMagazineSelected(View view, Magazine magazine) {

    }
}
