package com.dorvavo.magclonerreader.datamodel.v5;

import com.dorvavo.magclonerreader.datamodel.Magazine;

import java.util.ArrayList;

public class GetPublisherTitles extends BaseJsonResponse {

    public static class PublisherTitlesValue {
        public ArrayList<Magazine> PublisherTitlesInfo;
    }

    public PublisherTitlesValue value;
}
