package com.dorvavo.magclonerreader.datamodel.v5;

public class SearchTitleResults extends BaseJsonResponse {

    public SearchTitle payload;
}
