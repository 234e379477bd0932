/*
 * Names left and right page zones at low and high, plus a custom zone.
 */
package com.dorvavo.magclonerreader.reader.enums;

public enum PageZone {
    LEFT_LOW, LEFT_HIGH, RIGHT_LOW, RIGHT_HIGH, CUSTOM
}
