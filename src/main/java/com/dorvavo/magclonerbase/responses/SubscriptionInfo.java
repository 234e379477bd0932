package com.dorvavo.magclonerbase.responses;

public class SubscriptionInfo {

    private String productId;  // String
    private Boolean enabled;  // Boolean
    private String token;  // String

    public String getProductId() {
        return productId;
    }

    public Boolean isEnabled() {
        return enabled == null ? false : enabled;
    }

    public String getToken() {
        return token;
    }
}
