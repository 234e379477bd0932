package com.dorvavo.magclonerreader.datamodel;

/**
 * An entry of the library filter spinner: an order value (a content subcategory order, or one of
 * the negative FILTER_ constants) and the name the spinner shows.
 */
public class FilterObject {

    public int order;
    public String name;

    public FilterObject(int order, String name) {
        this.order = order;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
