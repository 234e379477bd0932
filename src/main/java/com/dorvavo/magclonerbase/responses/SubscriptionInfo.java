/*
 * Holds one subscription's product id, token, and enabled and active flags. isEnabled turns a
 * missing enabled value into false, while getActive can return null.
 */
package com.dorvavo.magclonerbase.responses;

public class SubscriptionInfo {

    private String productId;  // String
    private Boolean enabled;  // Boolean
    private String token;  // String
    private Boolean active;  // Boolean

    public String getProductId() {
        return productId;
    }

    public Boolean isEnabled() {
        return enabled == null ? false : enabled;
    }

    public String getToken() {
        return token;
    }

    public Boolean getActive() {
        return active;
    }
}
