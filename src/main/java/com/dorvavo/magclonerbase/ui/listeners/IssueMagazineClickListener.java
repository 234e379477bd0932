package com.dorvavo.magclonerbase.ui.listeners;

import android.view.View;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;

/**
 * Taps on issue and magazine cards: the overflow button of the card at a position, or a whole
 * issue or magazine card.
 */
public interface IssueMagazineClickListener {
    void onIssueClicked(View anchorView, int position);

    void onIssueSelected(View view, Issue issue);

    void onMagazineSelected(View view, Magazine magazine);
}
