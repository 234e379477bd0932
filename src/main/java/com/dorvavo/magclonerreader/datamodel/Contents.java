package com.dorvavo.magclonerreader.datamodel;

/**
 * One row of an issue's contents. PageNumber is the zero-based page the row jumps to.
 */
public class Contents {

    public int PageNumber;
    public String Title;
    public String Description;
}
