// Stand-in for Amazon in-app purchasing v1 PurchaseResponse: every purchase fails without a receipt.
package com.amazon.inapp.purchasing;

public class PurchaseResponse {
    public enum PurchaseRequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return PurchaseRequestStatus.FAILED;
    }

    public Receipt getReceipt() {
        return null;
    }
}
