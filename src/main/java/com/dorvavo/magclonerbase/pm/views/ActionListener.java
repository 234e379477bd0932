/*
 * Declares a single callback for signalling that an action has completed.
 */
package com.dorvavo.magclonerbase.pm.views;

public interface ActionListener {
    void onCompleted();
}
