/*
 * Represents a magazine title rather than a single issue, built from explicit values, from an
 * Issue's title fields, or from a Parcel. It carries store links and a list of active subscription
 * entries that travel with it through Parcelable as a typed list. Issue(Parcel) and writeToParcel
 * must keep the same field order. The displayed name prefers TitleName over Name, and equality
 * depends only on TitleId.
 */
package com.dorvavo.magclonerreader.datamodel;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorvavo.magclonerreader.util.DeviceUtils;

import java.util.ArrayList;

public class Magazine extends BaseIssueTitle implements Parcelable {


    private String Name;
    private String TitleSynopsis;
    private String TitleName;
    private int TitleId;
    private String ClientGuid;
    private String ClientName;
    private int SubsRemaining; //The subs remaining on an issue
    private String issueGuid; // the guid of the issue
    private String BasicSubInAppString;
    private String AndroidLink;
    private String AmazonLink;
    private ArrayList<GetSubscriptions.GetSubscriptionsValue> listActiveSubscriptionInfoAppData;

    /**
     * Package-private empty constructor; every field keeps its default value.
     */
    Magazine() {

    }


    /**
     * Simple method to create Magazine object
     */
    public Magazine(String guid, String title, String synopsis, String thumbnailUrl, int titleId,
                    String issueGuid, String clientGuid, String clientName, String countryCode, String languageCode) {
        // The title fills both Name and TitleName, and guid also serves as TitleGuid.
        this.Guid = guid;
        this.Name = title;
        this.TitleName =title;
        this.TitleSynopsis = synopsis;
        this.ThumbnailUrl = thumbnailUrl;
        this.TitleId = titleId;
        this.issueGuid = issueGuid;
        this.ClientGuid = clientGuid;
        this.ClientName = clientName;
        this.CountryCode = countryCode;
        this.LanguageCode = languageCode;
        this.TitleGuid = guid;
    }

    /**
     * TitleName stays null here, so getName returns the given name.
     */
    public Magazine(int titleId, String guid, String name) {
        this.TitleId = titleId;
        this.Guid = guid;
        this.Name = name;
    }


    /**
     * Copies the issue's title-level fields. Guid and TitleGuid both take the issue's title guid,
     * ThumbnailUrl takes the issue's raw Url field in its original case, and issueGuid keeps the
     * issue's own guid.
     */
    public Magazine(final Issue issue) {

        this.Guid = issue.getTitleGuid();
        this.Name = issue.getTitleName();
        this.TitleName = issue.getTitleName();
        this.TitleSynopsis = issue.getTitleSynopsis();
        this.ThumbnailUrl = issue.Url;
        this.TitleId = issue.getTitleId();
        this.issueGuid = issue.getGuid();
        this.ClientGuid = issue.getClientGuid();
        this.ClientName = issue.getClientName();
        this.CountryCode = issue.CountryCode;
        this.LanguageCode = issue.LanguageCode;
        this.TitleGuid = issue.getTitleGuid();

    }

    /**
     * Reads in the same order writeToParcel writes. The subscription list is filled into a fresh
     * ArrayList using GetSubscriptionsValue.CREATOR.
     */
    public Magazine(Parcel in) {
        Guid = in.readString();
        Name = in.readString();
        TitleSynopsis = in.readString();
        ThumbnailUrl = in.readString();
        TitleId = in.readInt();
        LanguageCode = in.readString();
        CountryCode = in.readString();
        ClientGuid = in.readString();
        ClientName = in.readString();
        SubsRemaining = in.readInt();
        issueGuid = in.readString();
        BasicSubInAppString = in.readString();
        TitleName = in.readString();
        TitleGuid = in.readString();
        AndroidLink = in.readString();
        AmazonLink = in.readString();
        listActiveSubscriptionInfoAppData = new ArrayList<>();
        in.readTypedList(listActiveSubscriptionInfoAppData, GetSubscriptions.GetSubscriptionsValue.CREATOR);

    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int arg1) {
        dest.writeString(Guid);
        dest.writeString(Name);
        dest.writeString(TitleSynopsis);
        dest.writeString(ThumbnailUrl);
        dest.writeInt(TitleId);
        dest.writeString(LanguageCode);
        dest.writeString(CountryCode);
        dest.writeString(ClientGuid);
        dest.writeString(ClientName);
        dest.writeInt(SubsRemaining);
        dest.writeString(issueGuid);
        dest.writeString(BasicSubInAppString);
        dest.writeString(TitleName);
        dest.writeString(TitleGuid);
        dest.writeString(AndroidLink);
        dest.writeString(AmazonLink);
        dest.writeTypedList(listActiveSubscriptionInfoAppData);
    }


    /**
     * TitleName overrides Name when both are set. With Name "Foo" and TitleName null the result is
     * "Foo", and with both null it is the empty string; the result is trimmed.
     */
    public String getName() {
        String result = "";

        if (Name != null) {
            result = Name;
        }

        if (TitleName != null) {
            result = TitleName;
        }
        return result.trim();
    }

    public String getTitleSynopsis() {
        return TitleSynopsis;
    }


    @Override
    public boolean equals(Object o) {
        // Two magazines are equal when their TitleId values match, whatever their guids or names.
        return o instanceof Magazine
                && ((Magazine) o).getTitleId()== this.getTitleId();
    }

    public int getTitleId() {
        return TitleId;
    }

    /**
     * Tablets get AmazonLink and other devices get AndroidLink, as decided by
     * DeviceUtils.isTablet.
     */
    public String getAppLink(Context context) {
        return DeviceUtils.isTablet(context) ? AmazonLink : AndroidLink;
    }

    public String getBasicSubInAppString() {
        return BasicSubInAppString;
    }

    public ArrayList<GetSubscriptions.GetSubscriptionsValue> getListActiveSubscriptionInfoAppData() {
        return listActiveSubscriptionInfoAppData;
    }


    /**
     * Used by Android to rebuild Magazine instances and arrays from a Parcel through
     * Magazine(Parcel).
     */
    public static final Parcelable.Creator<Magazine> CREATOR =
            new Parcelable.Creator<Magazine>() {

                @Override
                public Magazine createFromParcel(Parcel in) {
                    return new Magazine(in);
                }

                @Override
                public Magazine[] newArray(int size) {
                    return new Magazine[size];
                }
            };


}
