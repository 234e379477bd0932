package com.dorvavo.magclonerreader.datamodel.v5;

public class BaseJsonResponse {

    public boolean success;

}
