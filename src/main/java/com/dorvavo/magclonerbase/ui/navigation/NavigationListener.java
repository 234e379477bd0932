/*
 * Callback through which the drawer passes the chosen Destination to its host.
 */
package com.dorvavo.magclonerbase.ui.navigation;

public interface NavigationListener {
    /**
     * NavigationDrawer ignores the returned boolean.
     */
    boolean navigate(NavigationDrawer.Destination destination);
}
