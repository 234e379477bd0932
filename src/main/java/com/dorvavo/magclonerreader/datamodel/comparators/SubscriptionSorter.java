package com.dorvavo.magclonerreader.datamodel.comparators;

import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;

import java.util.Comparator;

/**
 * Orders subscription offers as the offer lists show them: auto-renewables before credit
 * subscriptions, then shortest first (auto-renewables by months, credits by number of issues).
 */
public class SubscriptionSorter implements Comparator<SubsInfoAppData> {

    @Override
    public int compare(SubsInfoAppData a, SubsInfoAppData b) {
        if (a.isAutorenewable() != b.isAutorenewable()) {
            return a.isAutorenewable() ? -1 : 1;
        }
        if (a.isAutorenewable()) {
            return Integer.compare(a.getNumberOfMonths(), b.getNumberOfMonths());
        }
        return Integer.compare(a.getNumberOfIssues(), b.getNumberOfIssues());
    }
}
