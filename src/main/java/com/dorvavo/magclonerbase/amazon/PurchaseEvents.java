/*
 * Callbacks for Amazon in-app purchasing events: item data, a receipt alone or tied to an Issue,
 * purchase-update state, a started purchase and an already-entitled result.
 */
package com.dorvavo.magclonerbase.amazon;

import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Receipt;
import com.dorvavo.magclonerreader.datamodel.Issue;

public interface PurchaseEvents {

    void onItemData(ItemDataResponse itemDataResponse);

    void onReceipt(Receipt receipt);

    void onReceiptIssue(Receipt receipt, Issue issue);

    void onPurchaseState(boolean purchaseUpdatesResponse);

    void onPurchaseStarted();

    void onAlreadyEntitled();
}
