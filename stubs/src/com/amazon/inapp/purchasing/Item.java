// Stand-in for Amazon in-app purchasing v1 Item (the stand-in store never offers one).
package com.amazon.inapp.purchasing;

public class Item {
    public enum ItemType { CONSUMABLE, ENTITLED, SUBSCRIPTION }

    private String sku;
    private String price;
    private String title;
    private String description;
    private ItemType itemType;

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public ItemType getItemType() {
        return itemType;
    }
}
