/*
 * Two quality levels, high and low, with no attached data.
 */
package com.dorvavo.magclonerreader.reader.enums;

public enum Quality {
     HIGH, LOW
}
