// Stand-in for Amazon in-app purchasing v1 ItemDataResponse: the request fails with every sku unavailable.
package com.amazon.inapp.purchasing;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class ItemDataResponse {
    public enum ItemDataRequestStatus { SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED }

    private final String requestId;
    private final Set<String> unavailableSkus;

    ItemDataResponse(String requestId, Set<String> unavailableSkus) {
        this.requestId = requestId;
        this.unavailableSkus = unavailableSkus;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * Always empty here; the real response returns store item data.
     */
    public Map<String, Item> getItemData() {
        return Collections.emptyMap();
    }

    public Set<String> getUnavailableSkus() {
        return unavailableSkus;
    }

    /**
     * Always FAILED here, whatever the request.
     */
    public ItemDataRequestStatus getItemDataRequestStatus() {
        return ItemDataRequestStatus.FAILED;
    }

    @Override
    public String toString() {
        return "ItemDataResponse " + requestId + " FAILED, unavailable " + unavailableSkus;
    }
}
