package com.dorvavo.magclonerreader.datamodel.v5;

public class GetAppVersion extends BaseJsonResponse {

    public static class AppVersionValue {
        public String Android;
        public String Amazon;
    }

    public AppVersionValue value;
}
