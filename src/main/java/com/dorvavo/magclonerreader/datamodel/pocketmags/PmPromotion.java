package com.dorvavo.magclonerreader.datamodel.pocketmags;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;

import java.util.ArrayList;

/**
 * A promotion section of the store home: a list of issues when IsIssues, else a list of titles.
 */
public class PmPromotion {

    public String Heading;
    public String SubHeading;
    public boolean IsIssues;
    public ArrayList<Issue> Issues;
    public ArrayList<Magazine> Titles;
}
