package com.dorvavo.magclonerreader.datamodel.pocketmags;

public class PMPointsData {

    private int Amount;

    public int getAmount() {
        return Amount;
    }
}
