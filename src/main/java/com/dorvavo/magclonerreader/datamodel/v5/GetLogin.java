package com.dorvavo.magclonerreader.datamodel.v5;

public class GetLogin extends BaseJsonResponse {

    public static class LoginValue {
        public String UserId;
        public String UserGuid;
        public String Email;
        public boolean FreeIssueReceived;
    }

    public LoginValue value;
}
