// Stand-in for Amazon in-app purchasing v1 Receipt (the stand-in store never issues one).
package com.amazon.inapp.purchasing;

public class Receipt {
    private String sku;
    private String purchaseToken;
    private Item.ItemType itemType;

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public Item.ItemType getItemType() {
        return itemType;
    }
}
