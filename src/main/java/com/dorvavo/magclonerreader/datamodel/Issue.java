/*
 * Holds one magazine issue's metadata and builds the lowercase URLs for its pages, covers, custom
 * binary and ePub file from a base URL. Instances come from several constructors or
 * createSimpleIssue and cross process boundaries as a Parcelable, where Issue(Parcel) must read
 * values in exactly the order writeToParcel writes them. Ownership and free status come from
 * PricingTier together with the Free flag. Low and mid page URLs mirror the page index for
 * right-to-left issues through getPageNumber. getPriceMicros falls back to parsing the display
 * price when no micro amount was set.
 */
package com.dorvavo.magclonerreader.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvavo.magclonerreader.datamodel.pocketmags.PMBookmarkIssue;
import com.dorvavo.magclonerreader.util.DeviceUtils;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.dorvavo.magclonerreader.util.Logger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

public class Issue extends BaseIssueTitle implements Parcelable {

    /**
     * Sentinel pricing tiers with the same values that isOwned (0) and isFree (-1) compare
     * against.
     */
    private static final int PRICE_BOUGHT = 0;
    private static final int PRICE_FREE = -1;
    private static final String TAG = "Issue";
    /**
     * Appended to the base URL to form the cover location of custom-only issues.
     */
    private static final String URL_CUSTOM_COVER_BIN = "custom/00000.bin";

    private int Id;
    private String Name;
    private int TitleId;
    private String IssueSynopsis;
    private String TitleName;
    private String TitleSynopsis;
    private int NumberOfPages;
    private String AndroidInAppPurchaseString;
    //Tells us if particular issue is free
    private boolean Free;

    //How an issue should be sorted within a group
    private int ContentSubCategoryOrder;
    private String ContentSubCategoryName;

    private ArrayList<Integer> PreviewPages;
    private boolean Custom;
    private boolean CustomRetina;
    private boolean CustomOnly;
    private int MediaTypeId;
    private boolean AllowPrinting;
    private boolean AllowSearch;
    private boolean IsSpecial;
    private String MediaType;
    private String AmazonSku;
    private int StoreCategoryId;
    private long OnSaleEpochDate;

    private String ClientGuid;
    private String ClientName;

    private int PricingTier; // -1 = free, 0 = bought
    private String humanPrice;
    private String currencyLocale;
    /**
     * Price in millionths of the currency unit; 0 counts as unset and makes getPriceMicros derive
     * the value from humanPrice.
     */
    private long priceMicros;
    private boolean IsArabic;
    private boolean HasEPub;


    protected Issue() {
    }


    /**
     * Only the title guid, title name, issue guid, name and URL are copied. PricingTier stays 0,
     * so isOwned returns true, and Id stays 0, so equals matches any other Issue whose Id is 0.
     */
    public Issue(PMBookmarkIssue pmBookmarkIssue) {

        this.setTitleGuid(pmBookmarkIssue.titleGuid);
        this.setTitleName(pmBookmarkIssue.titleName);
        this.Guid = pmBookmarkIssue.issueGuid;
        this.Name = pmBookmarkIssue.issueName;
        this.Url = pmBookmarkIssue.issueUrl;

    }

    /**
     * Sets only the three custom and ePub flags, leaving Url null, so URL getters that lowercase
     * it cannot be used on such an instance.
     */
    public Issue(boolean custom, boolean customOnly, boolean hasEpub) {
        Custom = custom;
        this.CustomOnly = customOnly;
        HasEPub = hasEpub;
    }

    /**
     * Sets what page URL building needs: base URL, pricing tier, reading direction and page count
     * for right-to-left mirroring.
     */
    public Issue(String Url, int PricingTier, boolean IsArabic, int NumberOfPages) {
        this.Url = Url;
        this.PricingTier = PricingTier;
        this.IsArabic = IsArabic;
        this.NumberOfPages = NumberOfPages;
    }

    public Issue(String amazonSku) {
        AmazonSku = amazonSku;
    }


    /**
     * Reads fields in the same order writeToParcel writes them. Booleans arrive boxed through
     * readValue and are unboxed by the casts, and PreviewPages comes back through Java
     * serialization.
     */
    public Issue(Parcel in) {
        Name = in.readString();
        TitleId = in.readInt();
        Guid = in.readString();
        IssueSynopsis = in.readString();
        NumberOfPages = in.readInt();
        Url = in.readString();
        PricingTier = in.readInt();
        AndroidInAppPurchaseString = in.readString();
        Free = (boolean) in.readValue(null);
        setTitleGuid(in.readString());
        ContentSubCategoryOrder = in.readInt();
        ContentSubCategoryName = in.readString();
        setTitleName(in.readString());
        setHumanPrice(in.readString());
        Custom = (boolean) in.readValue(null);
        CustomRetina = (boolean) in.readValue(null);
        Id = in.readInt();
        this.CustomOnly = (boolean) in.readValue(null);
        PreviewPages = (ArrayList<Integer>) in.readSerializable();
        MediaTypeId = in.readInt();
        AllowPrinting = (boolean) in.readValue(null);
        AllowSearch = (boolean) in.readValue(null);
        IsSpecial = (boolean) in.readValue(null);
        MediaType = in.readString();
        CountryCode = in.readString();
        LanguageCode = in.readString();
        // Second CustomOnly value, paired with the second write in writeToParcel; dropping either
        // one shifts every later field out of alignment.
        this.CustomOnly = (boolean) in.readValue(null);
        AmazonSku = in.readString();
        StoreCategoryId = in.readInt();
        OnSaleEpochDate = in.readLong();
        ClientGuid = in.readString();
        ClientName = in.readString();
        TitleSynopsis = in.readString();
        setPriceMicros(in.readLong());
        this.IsArabic = (boolean) in.readValue(null);
        this.HasEPub = (boolean) in.readValue(null);
    }


    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * getName() trims Name, so Name must be non-null before parceling. Free is written as
     * isFree(), so an issue with PricingTier -1 comes back with Free true.
     */
    @Override
    public void writeToParcel(Parcel dest, int arg1) {
        dest.writeString(getName());
        dest.writeInt(getTitleId());
        dest.writeString(getGuid());
        dest.writeString(getIssueSynopsis());
        dest.writeInt(getNumberOfPages());
        // Writes the raw field rather than getUrl(), so the original case is kept and a null URL
        // can still be written.
        dest.writeString(this.Url);
        dest.writeInt(getPricingTier());
        dest.writeString(getAndroidInAppPurchaseString());
        dest.writeValue(isFree());
        dest.writeString(getTitleGuid());
        dest.writeInt(getContentSubCategoryOrder());
        dest.writeString(getContentSubCategoryName());
        dest.writeString(getTitleName());
        dest.writeString(getHumanPrice());
        dest.writeValue(isCustom());
        dest.writeValue(isCustomRetina());
        dest.writeInt(getId());
        dest.writeValue(isCustomOnly());
        dest.writeSerializable(getPreviewPages());
        dest.writeInt(getMediaTypeId());
        dest.writeValue(AllowPrinting);
        dest.writeValue(isAllowSearch());
        dest.writeValue(isSpecial());
        dest.writeString(getMediaType());
        dest.writeString(this.CountryCode);
        dest.writeString(this.LanguageCode);
        dest.writeValue(isCustomOnly());
        dest.writeString(getAmazonSku());
        dest.writeInt(getStoreCategoryId());
        dest.writeLong(getOnSaleEpochDate());
        dest.writeString(getClientGuid());
        dest.writeString(getClientName());
        dest.writeString(getTitleSynopsis());
        dest.writeLong(getPriceMicros());
        dest.writeValue(this.IsArabic);
        dest.writeValue(this.HasEPub);
    }


    public boolean isOwned() {
        return (getPricingTier() == 0);
    }

    /**
     * Free either by tier or by flag, so tier 3 with Free true still counts as free.
     */
    public boolean isFree() {
        return (getPricingTier() == -1) || Free;
    }

    /**
     * Builds an issue from already-known values and forces PricingTier to 0, so the result always
     * counts as owned.
     */
    public static Issue createSimpleIssue(int id, String name, String guid, String titleGuid,
                                          int numberOfPages, String url, boolean isCustom,
                                          boolean isCustomRetina, boolean isCustomOnly) {
        Issue issue = new Issue();
        issue.Id = id;
        issue.Name = name;
        issue.Guid = guid;
        issue.setTitleGuid(titleGuid);
        issue.NumberOfPages = numberOfPages;
        issue.Url = url;
        issue.PricingTier = 0;
        issue.Custom = isCustom;
        issue.CustomRetina = isCustomRetina;
        issue.CustomOnly = isCustomOnly;
        return issue;
    }

    @Override
    public String getLowCoverUrl() {
        return isCustomOnly() ? (getUrl() + URL_CUSTOM_COVER_BIN).toLowerCase() : super.getLowCoverUrl();
    }

    @Override
    public String getMidCoverUrl() {
        return isCustomOnly() ? (getUrl() + URL_CUSTOM_COVER_BIN).toLowerCase() : super.getMidCoverUrl();
    }


    /**
     * Maps the display index through getPageNumber before building the name, so with 20
     * right-to-left pages index 0 loads page 19 from the low folder.
     */
    public String getLowPageUrl(int page) {
        page = getPageNumber(page);
        return (getUrl() + "low/" + IssueFiles.getPageFileName4(page)).toLowerCase();
    }

    public String getMidPageUrl(int page) {
        page = getPageNumber(page);
        return (getUrl() + "mid/" + IssueFiles.getPageFileName4(page)).toLowerCase();
    }

    /**
     * Uses the index unchanged, with no right-to-left mirroring, and the five-digit name helper
     * used for the custom folder.
     */
    public String getCustomPageUrl(int page) {
        return (getUrl() + "custom/" + IssueFiles.getPageFileName5(page)).toLowerCase();
    }

    /**
     * For custom issues page is used directly. Otherwise it is a position in PreviewPages, and the
     * stored value is the page fetched, so with PreviewPages [0, 5, 9] and page 1 the URL names
     * page 5. Neither branch applies right-to-left mirroring.
     */
    public String getPreviewPageUrl(int page, boolean isCustom) {
        String result = "";

        if (isCustom) {
            result = getUrl() + "custom/" + IssueFiles.getPageFileName5(page);
            result = result.toLowerCase();
        } else {
            result = getUrl() + "mid/" + IssueFiles.getPageFileName4(getPreviewPages().get(page));
            result = result.toLowerCase();
        }
        return result;
    }


    /**
     * Url must be non-null, since it is lowercased on every call.
     */
    public String getUrl() {
        // return url with lowercase;
        return Url.toLowerCase();
    }


    /**
     * Uses the raw field, so unlike the other URL builders the result keeps its original case.
     */
    public String getCustomBinFileLocation() {
        return this.Url + "custom/magazine.bin";
    }

    public boolean getIsRtl() {
        return IsArabic;
    }

    /**
     * Returns the page number to use, taking into account Right-to-Left languages
     */
    public int getPageNumber(int zeroBlackedIndex) {
        // Mirrors the index for Arabic issues: with 20 pages, index 0 gives 19 and index 19 gives
        // 0; left-to-right issues return the index as given.
        return IsArabic ? (getNumberOfPages() - 1) - zeroBlackedIndex : zeroBlackedIndex;
    }

    /**
     * Two issues are equal when their Id values match, whatever their other fields hold.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Issue
                && ((Issue) o).getId() == this.getId();
    }

    public int getId() {
        return Id;
    }

    public int getNumberOfPages() {
        return NumberOfPages;
    }

    public String getName() {
        // Name must be set; surrounding whitespace is removed from the returned value.
        return Name.trim();
    }

    public String getGuid() {
        return Guid;
    }

    public String getIssueSynopsis() {
        return IssueSynopsis;
    }

    public String getAndroidInAppPurchaseString() {
        return AndroidInAppPurchaseString;
    }

    public ArrayList<Integer> getPreviewPages() {
        return PreviewPages;
    }

    public int getPricingTier() {
        return PricingTier;
    }


    public int getContentSubCategoryOrder() {
        return ContentSubCategoryOrder;
    }

    public String getContentSubCategoryName() {
        return ContentSubCategoryName;
    }


    public int getMediaTypeId() {
        return MediaTypeId;
    }

    public boolean isAllowSearch() {
        return AllowSearch;
    }

    public boolean isSpecial() {
        return IsSpecial;
    }

    public boolean isCustom() {
        return Custom;
    }

    public boolean isCustomRetina() {
        return CustomRetina;
    }

    public String getMediaType() {
        return MediaType;
    }

    public boolean isCustomOnly() {
        return CustomOnly;
    }

    public String getAmazonSku() {
        return AmazonSku;
    }

    public int getTitleId() {
        return TitleId;
    }

    public int getStoreCategoryId() {
        return StoreCategoryId;
    }

    public long getOnSaleEpochDate() {
        return OnSaleEpochDate;
    }

    public String getClientGuid() {
        return ClientGuid;
    }

    public String getClientName() {
        return ClientName;
    }


    public String getTitleSynopsis() {
        return TitleSynopsis;
    }

    public void setTitleGuid(String titleGuid) {
        this.TitleGuid = titleGuid;
    }

    @Override
    public String getTitleGuid() {
        return TitleGuid;
    }

    public String getTitleName() {
        return TitleName;
    }

    /**
     * "Title | Issue name", or the issue name alone when the title name is missing.
     */
    public String getTitleAndName() {
        return (getTitleName() != null ? getTitleName() + " | " : "") + getName();
    }

    public void setTitleName(String titleName) {
        this.TitleName = titleName;
    }

    public String getHumanPrice() {
        return humanPrice;
    }

    public void setHumanPrice(String humanPrice) {
        this.humanPrice = humanPrice;
    }

    public String getCurrencyLocale() {
        return currencyLocale;
    }

    public void setCurrencyLocale(String currencyLocale) {
        this.currencyLocale = currencyLocale;

    }

    /**
     * When no micro amount is stored but a display price exists, the amount is parsed with the
     * device's default locale and scaled by one million. If parseAmount yields 2.99, the result is
     * 2990000. The derived value is not cached, and a parse failure prints the stack trace and
     * falls through to return 0.
     */
    public long getPriceMicros() {
        if (priceMicros == 0 && humanPrice != null) {
            try {
                Logger.verbose(TAG, "Price micros using human price: "+ humanPrice);

                // use the human price to workout micro price
                BigDecimal bd = DeviceUtils.parseAmount(humanPrice, Locale.getDefault());
                Logger.verbose(TAG, "Big Decimal:" + bd );

                // The cast truncates toward zero, so any fraction of a micro left by double
                // arithmetic is dropped.
                double doublePrice = bd.doubleValue() * 1000000;
                return (long) doublePrice;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return priceMicros;
    }

    public void setPriceMicros(long priceMicros) {
        this.priceMicros = priceMicros;
    }

    public void setTitleSynopsis(String titleSynopsis) {
        this.TitleSynopsis = titleSynopsis;
    }


    /**
     * Used by Android to rebuild Issue instances and arrays from a Parcel through Issue(Parcel).
     */
    public static final Parcelable.Creator<Issue> CREATOR =
            new Parcelable.Creator<Issue>() {

                @Override
                public Issue createFromParcel(Parcel in) {
                    return new Issue(in);
                }

                @Override
                public Issue[] newArray(int size) {
                    return new Issue[size];
                }
            };

    public boolean getHasEPub() {
        return HasEPub;
    }

    /**
     * Joins base URL, "/epub/live/", the issue guid and ".epub", lowercasing the whole result,
     * guid included.
     */
    public String getEpubUrl() {
        // return url with lowercase;
        return (getUrl() + "/epub/live/"+getGuid() + ".epub").toLowerCase();
    }

}
