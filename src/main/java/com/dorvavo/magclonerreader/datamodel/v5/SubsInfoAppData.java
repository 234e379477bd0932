/*
 * Describes one subscription offer and passes it between components as a Parcelable. It pairs
 * server fields such as issue count, months, renewal and trial with store-side values: name,
 * display price, price in micro-units and a currency code. Display helpers build a localized name
 * from the renewal settings. When store values are missing, the price and currency are recovered
 * from the display price string: its digits give the micro-unit amount, and the leftover
 * characters are matched against each locale's currency symbol.
 */
package com.dorvavo.magclonerreader.datamodel.v5;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.util.DeviceUtils;
import com.dorvavo.magclonerreader.util.Logger;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Locale;

public class SubsInfoAppData implements Parcelable {

    public static final String TAG = "SubsInfoAppData";

    private int SubscriptionId;
    private int NumberOfIssues;
    private boolean IsAutorenewable;
    private int NumberOfMonths;
    private String InAppPurchaseString;
    private boolean Enabled;
    private boolean HasFreeTrial;
    private String SubscriptionText;

    /**
     * Store-side values that can be set after construction; a priceMicros of 0 or a null
     * currencyLocale counts as not yet known and triggers the fallbacks in their getters.
     */
    private String name;
    private String humanPrice;
    private long priceMicros;
    private String currencyLocale;
    private int TrialLenghtDays;

    /**
     * Create a new subscription info
     * Price micros - the subscription price in micro-units,
     * where 1,000,000 micro-units equal one unit of the currency.
     */
    public SubsInfoAppData(int subscriptionId, int numberOfIssues, boolean isAutorenewable,
            int numberOfMonths, String inAppPurchaseString, boolean enabled, boolean hasFreeTrial,
            String subscriptionText, int trialLenghtDays, String name, String humanPrice, long priceMicros, String currencyLocale) {
        SubscriptionId = subscriptionId;
        NumberOfIssues = numberOfIssues;
        IsAutorenewable = isAutorenewable;
        NumberOfMonths = numberOfMonths;
        InAppPurchaseString = inAppPurchaseString;
        HasFreeTrial = hasFreeTrial;
        Enabled = enabled;
        SubscriptionText = subscriptionText;
        TrialLenghtDays = trialLenghtDays;

        this.name = name;
        this.humanPrice = humanPrice;
        this.priceMicros = priceMicros;
        this.currencyLocale = currencyLocale;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; the booleans travel as boxed
     * values through writeValue and are unboxed here.
     */
    public SubsInfoAppData(Parcel in) {
        SubscriptionId = in.readInt();
        NumberOfIssues = in.readInt();
        IsAutorenewable = (Boolean) in.readValue(null);
        NumberOfMonths = in.readInt();
        InAppPurchaseString = in.readString();
        Enabled = (Boolean) in.readValue(null);
        HasFreeTrial = (Boolean) in.readValue(null);
        SubscriptionText = in.readString();
        name = in.readString();
        humanPrice = in.readString();
        priceMicros = in.readLong();
        currencyLocale = in.readString();
        TrialLenghtDays = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(SubscriptionId);
        parcel.writeInt(NumberOfIssues);
        parcel.writeValue(IsAutorenewable);
        parcel.writeInt(NumberOfMonths);
        parcel.writeString(InAppPurchaseString);
        parcel.writeValue(Enabled);
        parcel.writeValue(HasFreeTrial);
        parcel.writeString(SubscriptionText);
        parcel.writeString(name);
        parcel.writeString(humanPrice);
        parcel.writeLong(priceMicros);
        parcel.writeString(currencyLocale);
        parcel.writeInt(TrialLenghtDays);
    }

    public static final Creator<SubsInfoAppData> CREATOR = new Creator<SubsInfoAppData>() {
        @Override
        public SubsInfoAppData createFromParcel(Parcel in) {
            return new SubsInfoAppData(in);
        }

        @Override
        public SubsInfoAppData[] newArray(int size) {
            return new SubsInfoAppData[size];
        }
    };

    public int getSubscriptionId() {
        return SubscriptionId;
    }

    public String getInAppPurchaseString() {
        return InAppPurchaseString;
    }

    public boolean hasFreeTrial() {
        return HasFreeTrial;
    }

    public String getHumanPrice() {
        return humanPrice;
    }

    public void setHumanPrice(String humanPrice) {
        this.humanPrice = humanPrice;
    }

    public void setCurrencyLocale(String currencyLocale) {
        this.currencyLocale = currencyLocale;
    }

    public void setPriceMicros(long priceMicros) {
        this.priceMicros = priceMicros;
    }

    public int getTrialLengthDays() {
        return TrialLenghtDays;
    }

    public boolean isAutorenewable() {return IsAutorenewable;}
    public int getNumberOfIssues() {return NumberOfIssues;}
    public int getNumberOfMonths() {return NumberOfMonths;}

    /**
     * Auto-renewing offers get a name only for 1 month (monthly) or 12 or 13 months (yearly), and
     * any other length returns an empty string. Non-renewing offers read like "6 issues" with the
     * localized word.
     */
    public String getName(Context ctx) {
        if (IsAutorenewable) {
            if (getNumberOfMonths() == 1) {
                return ctx.getString(AppResources.StringRes.monthly);
            } else if (getNumberOfMonths() == 12 || getNumberOfMonths() == 13) {
                return ctx.getString(AppResources.StringRes.yearly);
            }
        } else {
            return NumberOfIssues + " " + ctx.getString(AppResources.StringRes.issues);
        }
        return "";
    }

    public long getPriceMicros() {
        // Falls back to parsing humanPrice with the default locale only when no micro price was
        // set; if parseAmount returns 2.5, the result is 2500000. A parse failure prints the stack
        // trace and returns the stored 0.
        if (priceMicros == 0 && humanPrice != null) {
            try {
                Logger.verbose(TAG, "Price micros using human price: " + humanPrice);
                BigDecimal price = DeviceUtils.parseAmount(humanPrice, Locale.getDefault());
                Logger.verbose(TAG, "Big Decimal:"+price);
                // The cast truncates toward zero rather than rounding.
                return (long) (price.doubleValue() * 1e6);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return priceMicros;
    }

    public String getCurrencyLocale() {
        // The currency code found from the symbol is cached in currencyLocale, so the lookup runs
        // once per instance. When no match is found the field stays null and the lookup is retried
        // on the next call.
        if (currencyLocale == null) {
            try {
                if (humanPrice != null) {
                    String currency = getCurrencySymbol();
                    if (currency != null) {
                        currencyLocale = getLocalFromSymbol(currency);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return currencyLocale;
    }

    /**
     * Scans every available locale that has a country and returns the ISO code of the first whose
     * currency symbol, as shown in the default locale, equals the given one. A symbol shared by
     * several currencies resolves to whichever locale comes first, and null means no match.
     */
    private String getLocalFromSymbol(String currencySymbol) {
        Locale[] availableLocales = Locale.getAvailableLocales();
        for (Locale l : availableLocales) {
            if (l.getCountry()!=null && !l.getCountry().isEmpty()) {
                try {
                    // Throws IllegalArgumentException for countries the Currency class does not
                    // support, which the catch below skips.
                    Currency c = Currency.getInstance(l);
                    if (c!=null) {
                        Logger.verbose(TAG, c.getSymbol());
                        if (c.getSymbol().equals(currencySymbol))
                            return c.getCurrencyCode();
                    }
                } catch (IllegalArgumentException e) {
                    // Locale not found
                }
            }
        }
        return null;
    }

    //Gets currency symbol from the human price
    public String getCurrencySymbol() {
        // Strips every run of digits, dots and commas, so "$4.99" becomes "$"; spaces and other
        // characters are kept.
        String currency = humanPrice.replaceAll("[0-9.,]+", "");
        Logger.verbose(TAG, currency);
        return currency;
    }

    @Override
    public String toString() {
        return "Subscription: "+SubscriptionId+ " AutoRenewable: "+IsAutorenewable
                +" Number of issues: "+NumberOfIssues+" Number of months: "+NumberOfMonths
                +" In app string: "+InAppPurchaseString + " Free trial: "+HasFreeTrial
                +" Trial length: "+TrialLenghtDays;
    }

}
