package com.dorvavo.magclonerreader.datamodel.v5;

public class GetPrintSubs extends BaseJsonResponse {

    public static class PrintSubsData {
        public boolean HasPrintSubscription;
        public String ActivationButtonText;
    }

    public PrintSubsData value;
}
