// Stand-in for Amazon in-app purchasing v1 Offset.
package com.amazon.inapp.purchasing;

public final class Offset {
    public static final Offset BEGINNING = new Offset();
}
