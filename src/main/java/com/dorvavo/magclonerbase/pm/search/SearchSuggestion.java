/*
 * Holds the text of one search suggestion; the constructor stores only the text, and getType
 * returns the type field as it stands.
 */
package com.dorvavo.magclonerbase.pm.search;

public class SearchSuggestion{
    private int type;

    private String text;

    public SearchSuggestion(String item, boolean suggestion) {
        this.text = item;

    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }

}
