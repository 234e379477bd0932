/*
 * Checked exception for billing failures that carries only an optional message.
 */
package com.dorvavo.magclonerbase.billing;

public class BillingException extends Exception {

    private static final long serialVersionUID = 1L;

    public BillingException() {
    }

    public BillingException(String message) {
        super(message);
    }
}
