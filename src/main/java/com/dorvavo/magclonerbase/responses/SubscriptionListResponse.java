/*
 * JSON response type extending BaseJsonResponse with a public list of SubscriptionInfo entries,
 * which stays null unless it is set.
 */
package com.dorvavo.magclonerbase.responses;

import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;

import java.util.ArrayList;

public class SubscriptionListResponse extends BaseJsonResponse {

    public ArrayList<SubscriptionInfo> subscriptions;

}
