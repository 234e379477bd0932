package com.dorvavo.magclonerreader.datamodel.v5;

import java.util.ArrayList;

public class GetTextMode extends BaseJsonResponse {

    public static class TextModePayload {
        public ArrayList<Article> articles;
    }

    public TextModePayload payload;
}
