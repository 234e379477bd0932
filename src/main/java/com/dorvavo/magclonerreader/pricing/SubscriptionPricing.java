/*
 * Works out what one issue costs under a subscription, and how much that saves against buying the
 * issue alone, once, in the constructor. All prices are in micros, millionths of a currency unit.
 * The results stay in two fields that the getters read. If the issue price is zero, or any step
 * throws, they keep their defaults of null and 0.
 */
package com.dorvavo.magclonerreader.pricing;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.dorvavo.magclonerreader.util.Logger;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;

public class SubscriptionPricing{


    private static final String TAG = "SubscriptionPricing";

    private String pricePerIssue;
    private long savingPercent;


    public SubscriptionPricing(SubsInfoAppData sub, Issue issue, int frequency){

        Logger.verbose(TAG, "Getting Subscription Pricing");
        Logger.verbose(TAG, sub.toString() + "\n" + issue.toString() + "\nFrequency: " + frequency);

        try {

            // A zero single-issue price would make the saving a division by zero, so nothing is
            // computed.
            if (issue.getPriceMicros() != 0) {


                //Calculate The sub issue price
                long priceForSingleIssuesMicros = issue.getPriceMicros();

                Logger.verbose(TAG, "Price for single issue: " + priceForSingleIssuesMicros);
                Logger.verbose(TAG, "Subscription price: " + sub.getPriceMicros());

                long priceForSubIssueMicros;
                if (sub.isAutorenewable()) {
                    //Yearly cost from the number of subscription payments per year, spread over the issues per year
                    priceForSubIssueMicros = (sub.getPriceMicros() * (12 / sub.getNumberOfMonths())) / frequency;
                } else {
                    priceForSubIssueMicros = sub.getPriceMicros() / sub.getNumberOfIssues();
                }

                Logger.verbose(TAG, "Price for sub issue: " + priceForSubIssueMicros);

                // Example: 3,000,000 against 4,990,000 is 60.12 percent of the single price, so
                // 100 - 60.12 = 39.88 rounds to 40.
                savingPercent = Math.round((100 - ((((double) priceForSubIssueMicros) / priceForSingleIssuesMicros) * 100)));

                Logger.verbose(TAG, "Saving Percent: " + savingPercent);

                //Format the price to the local currency
                double priceHuman = (double) priceForSubIssueMicros / 1000000;
                if (sub.getCurrencyLocale() != null && !sub.getCurrencyLocale().equals("")) {
                    NumberFormat nf = NumberFormat.getCurrencyInstance();
                    // The value is taken as an ISO 4217 code. An unknown code throws
                    // IllegalArgumentException, leaving pricePerIssue null, and the layout follows
                    // the device's default locale.
                    Currency currency = Currency.getInstance(sub.getCurrencyLocale());
                    nf.setCurrency(currency);
                    pricePerIssue = nf.format(priceHuman);
                } else {
                    String start = sub.getCurrencySymbol();
                    // roundTo(3.0, 2) returns 3.0, so the text is the symbol followed by "3.0",
                    // not "3.00".
                    pricePerIssue = start + String.valueOf(roundTo(priceHuman, 2));
                }

                Logger.verbose(TAG, "Price per issue: " + pricePerIssue);


            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public static double roundTo(double val, int places) {
        if (places < 0)
            throw new IllegalArgumentException();
        BigDecimal bd = new BigDecimal(val);
        bd = bd.setScale(places, BigDecimal.ROUND_HALF_EVEN);
        return bd.doubleValue();
    }

    public long getSavingPercent() {
        return savingPercent;
    }

    public String getPricePerIssue() {
        return pricePerIssue;
    }
}
