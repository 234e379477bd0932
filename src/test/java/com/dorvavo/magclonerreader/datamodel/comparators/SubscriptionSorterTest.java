/*
 * Checks how subscription offers, parsed by Gson from a GetSubscriptionInfo-shaped body, are
 * ordered. parse wraps offer objects in the response envelope and returns its value, which the
 * test puts on a fresh GetSubscriptions. The test then sorts a copy with SubscriptionSorter and
 * compares offer ids through ids.
 */
package com.dorvavo.magclonerreader.datamodel.comparators;

import static org.junit.Assert.assertEquals;

import com.dorvavo.magclonerreader.datamodel.GetSubscriptions;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Order of the subscription offers, parsed as the app parses GetSubscriptionInfo. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionSorterTest {

    private static List<Integer> ids(List<SubsInfoAppData> subs) {
        List<Integer> ids = new ArrayList<>();
        for (SubsInfoAppData s : subs) ids.add(s.getSubscriptionId());
        return ids;
    }

    /**
     * Only the value is returned, so the caller sets it on its own GetSubscriptions. The offers
     * string is spliced into the JSON array as given, so it must be comma-separated objects.
     */
    private static GetSubscriptions.GetSubscriptionsValue parse(String offers) {
        return new Gson().fromJson("{\"success\":true,\"value\":{\"SubsRemaining\":0,\"HasActiveSubscription\":false,"
                + "\"Frequency\":12,\"ListSubsInfoAppData\":[" + offers + "]}}", GetSubscriptions.class).value;
    }

    @Test
    public void autoRenewablesFirstByMonthsThenCreditsByIssues() {
        String credit12 = "{\"SubscriptionId\":1,\"IsAutorenewable\":false,\"NumberOfIssues\":12,\"NumberOfMonths\":12}";
        String yearly = "{\"SubscriptionId\":2,\"IsAutorenewable\":true,\"NumberOfIssues\":12,\"NumberOfMonths\":12}";
        String credit6 = "{\"SubscriptionId\":3,\"IsAutorenewable\":false,\"NumberOfIssues\":6,\"NumberOfMonths\":1,"
                + "\"HasFreeTrial\":true,\"TrialLenghtDays\":30}";
        String monthly = "{\"SubscriptionId\":4,\"IsAutorenewable\":true,\"NumberOfIssues\":1,\"NumberOfMonths\":1}";
        GetSubscriptions response = new GetSubscriptions();
        response.value = parse(credit12 + "," + yearly + "," + credit6 + "," + monthly);

        // Sorting a copy leaves the response's own list untouched, which the later assertion on
        // its parsed order 1, 2, 3, 4 relies on.
        List<SubsInfoAppData> sorted = new ArrayList<>(response.getSubsInfoAppData());
        Collections.sort(sorted, new SubscriptionSorter());
        // Auto-renewables come first by months, 4 (1 month) then 2 (12 months). Credits follow by
        // issue count, 3 (6 issues) then 1 (12 issues).
        assertEquals(List.of(4, 2, 3, 1), ids(sorted));
        // The value's own list is expected to hold just the auto-renewable offers; when it holds
        // only credits, it is expected to yield them as 3 then 1.
        assertEquals(List.of(4, 2), ids(response.value.getListSubsInfoAppData()));
        assertEquals(List.of(1, 2, 3, 4), ids(response.getSubsInfoAppData()));
        assertEquals(List.of(3, 1), ids(parse(credit12 + "," + credit6).getListSubsInfoAppData()));
    }
}
