/*
 * Groups the pages shown at one scroll position, in list order, with a scroll type. getIsJump is
 * true only when the type equals SCROLL_JUMP (1); the unset default of 0 is not a jump.
 */
package com.dorvavo.magclonerreader.datamodel.custombuild;

import java.util.ArrayList;

public class CustomScrollPage
{
    private static final int SCROLL_JUMP = 1;

    private ArrayList<CustomPage> customPages;
    private int scrollType;

    public CustomScrollPage() {
        customPages = new ArrayList<>();
    }

    public void setScrollType(final int _scrollType) {
        scrollType = _scrollType;
    }

    public boolean getIsJump(){
        return scrollType == SCROLL_JUMP;
    }

    public ArrayList<CustomPage> getCustomPages() {
        return customPages;
    }
}
