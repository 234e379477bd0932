/*
 * Pairs a page number with the pickers placed on that page; the picker list starts empty rather
 * than null, and setPicker replaces it outright.
 */
package com.dorvavo.magclonerreader.datamodel.custombuild;

import com.dorvavo.magclonerreader.datamodel.Picker;

import java.util.ArrayList;

public class CustomPage {

    private int page;
    private ArrayList<Picker> picker = new ArrayList<>();

    public CustomPage(int _page){
        setPage(_page);
    }

    public int getPage() {
        return page;
    }
    public void setPage(int page) {
        this.page = page;
    }

    public ArrayList<Picker> getPicker() {
        return picker;
    }
    public void setPicker(ArrayList<Picker> picker) {
        this.picker = picker;
    }
}
