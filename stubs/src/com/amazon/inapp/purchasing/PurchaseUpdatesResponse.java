// Stand-in for Amazon in-app purchasing v1 PurchaseUpdatesResponse: there are never receipts to restore.
package com.amazon.inapp.purchasing;

import java.util.Collections;
import java.util.Set;

public class PurchaseUpdatesResponse {
    public Set<Receipt> getReceipts() {
        return Collections.emptySet();
    }
}
