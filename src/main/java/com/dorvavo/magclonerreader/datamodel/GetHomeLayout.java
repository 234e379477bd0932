package com.dorvavo.magclonerreader.datamodel;

import android.graphics.Color;

import com.dorvavo.magclonerreader.datamodel.v5.AppParams;
import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;

/**
 * Brand layout of a title: its colours as "#RRGGBB" strings and its app parameters.
 */
public class GetHomeLayout extends BaseJsonResponse {

    public static class HomeLayoutValue {
        private String TitleColour;
        private String ButtonColour;
        public AppParams AppParams;

        public int getTitleColour() {
            return Color.parseColor(TitleColour);
        }

        public int getButtonColour() {
            return Color.parseColor(ButtonColour);
        }
    }

    public HomeLayoutValue value;
}
