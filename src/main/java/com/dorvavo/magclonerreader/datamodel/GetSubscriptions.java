/*
 * Models a subscriptions JSON response whose value object holds subscription status and the list
 * of offered subscription products. The value answers purchase questions: whether a subscription
 * is already valid, whether one may be bought, which button label to show, how many free issues a
 * trial covers and which product gives the best saving for an issue. Offer lists are split into
 * auto-renewable or credit products and sorted with SubscriptionSorter before use. The value is
 * Parcelable, so writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.dorvavo.magclonerreader.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.datamodel.comparators.SubscriptionSorter;
import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.dorvavo.magclonerreader.pricing.SubscriptionPricing;
import com.dorvavo.magclonerreader.util.Logger;

import java.util.ArrayList;
import java.util.Collections;

public class GetSubscriptions extends BaseJsonResponse {
    public GetSubscriptionsValue value;

    public ArrayList<SubsInfoAppData> getSubsInfoAppData(){
        // An empty list is treated like a missing one, so callers get null in both cases and a
        // non-null result always has at least one entry.
        if (value!=null &&  value.ListSubsInfoAppData!=null && value.ListSubsInfoAppData.size() >0) {
            return value.ListSubsInfoAppData;
        }
        return null;
    }

    public static class GetSubscriptionsValue implements Parcelable {
        private int SubsRemaining;
        private String AppleAutoRenewableExpiryDate;
        private boolean HasActiveSubscription;
        private String AndroidAutorenewableExpiryTime;
        private int Frequency;
        private String WindowsExpiryDate;
        private ArrayList<SubsInfoAppData> ListSubsInfoAppData;

        public GetSubscriptionsValue(int subsRemaining, String appleAutoRenewableExpiryDate, boolean isHasActiveSubscription, String androidAutoRenewableExpiryTime,
                                     int frequency, String windowsExpiryDate, ArrayList<SubsInfoAppData> subsInfo){
            SubsRemaining = subsRemaining;
            AppleAutoRenewableExpiryDate = appleAutoRenewableExpiryDate;
            HasActiveSubscription = isHasActiveSubscription;
            AndroidAutorenewableExpiryTime = androidAutoRenewableExpiryTime;
            Frequency = frequency;
            WindowsExpiryDate = windowsExpiryDate;
            ListSubsInfoAppData = subsInfo;
        }

        /**
         * Constructor used by the Parcelable system
         */
        public GetSubscriptionsValue(Parcel parcel){
            // Fields are read in exactly the order writeToParcel writes them; adding or reordering
            // a field in one method without the other misaligns every later read.
            SubsRemaining = parcel.readInt();
            AppleAutoRenewableExpiryDate = parcel.readString();
            // The flag is written with writeValue, which boxes it as a Boolean, so it is read back
            // with readValue and unboxed here.
            HasActiveSubscription = (Boolean) parcel.readValue(null);
            AndroidAutorenewableExpiryTime = parcel.readString();
            Frequency = parcel.readInt();
            WindowsExpiryDate = parcel.readString();
            ListSubsInfoAppData = new ArrayList<SubsInfoAppData>();
            parcel.readTypedList(ListSubsInfoAppData, SubsInfoAppData.CREATOR);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(getSubsRemaining());
            parcel.writeString(getAppleAutoRenewableExpiryDate());
            parcel.writeValue(isHasActiveSubscription());
            parcel.writeString(getAndroidAutorenewableExpiryTime());
            parcel.writeInt(getFrequency());
            parcel.writeString(getWindowsExpiryDate());
            parcel.writeTypedList(ListSubsInfoAppData);
        }

        /**
         * Returns a string resource id. The free-trial label wins over everything, then the
         * options label when the raw list has more than one product of either kind, else the plain
         * label.
         */
        public int getSubButtonText(){
            if (hasFreeTrial()) {
                return AppResources.StringRes.subscribeFreeTrial;
            }
            if (ListSubsInfoAppData.size() > 1){
                return AppResources.StringRes.subscribeOptions;
            }
            return AppResources.StringRes.subscribe;
        }

        public boolean hasFreeTrial(){
            if (ListSubsInfoAppData!=null){
                for (SubsInfoAppData sub : ListSubsInfoAppData){
                    if (sub.hasFreeTrial()){
                        return true;
                    }
                }
            }
            return false;
        }

        public int getFreeIssueForTrial(){
            // Example: Frequency 52 and a longest trial of 30 days give 52 / 365 * 30 ≈ 4.27,
            // truncated to 4, plus 1 = 5 issues. Frequency 12 over 30 days gives 0.99, so 1. With
            // no trial the result stays 1.
            int freeIssuesCount = 1;
            double maxIssuesPerYear = getMaxFreeTrialLength();
            if (maxIssuesPerYear > 0){
                double issuesPerDay = ((double)getFrequency() / 365.00);
                double issues = issuesPerDay * maxIssuesPerYear;
                freeIssuesCount = (int) issues + 1;
            }
            return freeIssuesCount;
        }

        /**
         * Returns the longest trial length in days among products that offer a free trial, or 0
         * when none do or the list is null.
         */
        public double getMaxFreeTrialLength(){
            double maxIssuesPerYear = 0;
            if (ListSubsInfoAppData!=null){
                for (SubsInfoAppData sub : ListSubsInfoAppData){
                    if (sub.hasFreeTrial()){
                        if (sub.getTrialLengthDays() > maxIssuesPerYear){
                            maxIssuesPerYear = sub.getTrialLengthDays();
                        }
                    }
                }
            }
            return maxIssuesPerYear;
        }

        /**
         * Returns a fresh list, so sorting never reorders the stored list. The result is null only
         * when the stored list is null; otherwise it may be empty.
         */
        public ArrayList<SubsInfoAppData> getListSubsInfoAppData() {
            // Autorenewables come first
            ArrayList<SubsInfoAppData> list = getAutoRenewables();
            // We only switch to credits if there are none in Auto
            if (list == null || list.size() == 0){
                list = getCreditSubs();
            }
            if (list != null && list.size() > 0){
                Collections.sort(list, new SubscriptionSorter());
            }
            return list;
        }

        /**
         * Copies the auto-renewable products in their stored order. getCreditSubs is its
         * complement, so together they split the stored list into two disjoint lists.
         */
        private ArrayList<SubsInfoAppData> getAutoRenewables() {
            ArrayList<SubsInfoAppData> list = null;
            if (ListSubsInfoAppData!=null){
                list = new ArrayList<SubsInfoAppData>();
                for (SubsInfoAppData subData : ListSubsInfoAppData){
                    if (subData.isAutorenewable()){
                        list.add(subData);
                    }
                }
            }
            return list;
        }

        private ArrayList<SubsInfoAppData> getCreditSubs() {
            ArrayList<SubsInfoAppData> list = null;
            if (ListSubsInfoAppData!=null){
                list = new ArrayList<SubsInfoAppData>();
                for (SubsInfoAppData subData : ListSubsInfoAppData){
                    if (!subData.isAutorenewable()){
                        list.add(subData);
                    }
                }
            }
            return list;
        }

        public SubsInfoAppData getBestSubscription(Issue issue){
            SubsInfoAppData bestSub = null;
            long bestValue = 0;
            // The first product is taken unconditionally, and later ones replace it only with a
            // strictly larger saving percent, so ties keep the product that sorts earlier. Each
            // product is priced against the given issue and this value's Frequency.
            for (SubsInfoAppData sub : getListSubsInfoAppData()){
                SubscriptionPricing pricing = new SubscriptionPricing(sub, issue, getFrequency());
                if (bestSub == null || pricing.getSavingPercent() > bestValue){
                    bestSub = sub;
                    bestValue = pricing.getSavingPercent();
                }
            }
            return bestSub;
        }

        public boolean canBuySub(){
            // The list is built and sorted again for each of the first two checks. A buy is
            // allowed only when offers exist, no subscription is active and SubsRemaining is zero
            // or less.
            return getListSubsInfoAppData() != null &&
                    getListSubsInfoAppData().size() != 0 &&
                    !isHasActiveSubscription() &&
                    getSubsRemaining() <= 0;
        }

        public int getSubsRemaining() {
            return SubsRemaining;
        }

        public String getAppleAutoRenewableExpiryDate() {
            return AppleAutoRenewableExpiryDate;
        }

        public boolean isHasActiveSubscription() {
            return HasActiveSubscription;
        }

        public String getAndroidAutorenewableExpiryTime() {
            return AndroidAutorenewableExpiryTime;
        }

        public int getFrequency() {
            return Frequency;
        }

        public String getWindowsExpiryDate() {
            return WindowsExpiryDate;
        }

        /**
         * Returns true if the various sources of Subscription validation from this GetSubscriptions object say that it is valid
         */
        public boolean hasValidSubscription() {
            boolean result = false;
            // Any one source is enough: the active flag, a positive SubsRemaining, or an Android
            // expiry string, read as epoch milliseconds, that lies in the future. A non-numeric
            // expiry string makes Long.valueOf throw NumberFormatException.
            if (HasActiveSubscription || SubsRemaining > 0 || (AndroidAutorenewableExpiryTime != null && Long.valueOf(AndroidAutorenewableExpiryTime) > System.currentTimeMillis())) {
                result = true;
            }
            Logger.verbose("GetSubscriptions", "HasActiveSub: " + result);

            return result;
        }

        /**
         * Lets Android rebuild values from a Parcel, and newArray supplies typed arrays of the
         * requested size.
         */
        public static final Creator<GetSubscriptionsValue> CREATOR = new Creator<GetSubscriptionsValue>() {
            @Override
            public GetSubscriptionsValue createFromParcel(Parcel parcel) {
                return new GetSubscriptionsValue(parcel);
            }

            @Override
            public GetSubscriptionsValue[] newArray(int i) {
                return new GetSubscriptionsValue[i];
            }
        };

    }
}
