package com.dorvavo.magclonerreader.datamodel.v5;

public class AppParams {

    public boolean ShowLogin;
    public boolean ShowPurchasing;
    public boolean ShowVouchers;
    public boolean ShowWelcomeScreen;
}
