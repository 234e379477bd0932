package com.dorvavo.magclonerreader.datamodel.post;

/**
 * Body of the referral POST, serialised by Gson: the user, the app's title and the install
 * referrer.
 */
public class ReferralData {

    private String UserGuid;
    private String TitleGuid;
    private String Referrer;

    public ReferralData(String userGuid, String titleGuid, String referrer) {
        UserGuid = userGuid;
        TitleGuid = titleGuid;
        Referrer = referrer;
    }
}
