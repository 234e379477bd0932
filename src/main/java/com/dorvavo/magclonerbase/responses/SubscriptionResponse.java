package com.dorvavo.magclonerbase.responses;

import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;

// Response holding a single subscription
public class SubscriptionResponse extends BaseJsonResponse {

    public SubscriptionInfo subscription;

}
