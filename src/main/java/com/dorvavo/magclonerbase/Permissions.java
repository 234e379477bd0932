/*
 * Constant holding the app's push message permission name.
 */
package com.dorvavo.magclonerbase;

public final class Permissions
{
    public static final class Push
    {
        public static final String c2dMessagePermission = "com.dorvavo.disastersurvival.permission.C2D_MESSAGE";
    }
}
