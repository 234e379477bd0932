package com.dorvavo.magclonerreader.datamodel.v5;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One matching page of a text search. PageNumber is zero-based; Description is an HTML snippet.
 */
public class SearchPage implements Parcelable {

    public int PageNumber;
    public String Description;

    public SearchPage(Parcel in) {
        PageNumber = in.readInt();
        Description = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(PageNumber);
        dest.writeString(Description);
    }

    public static final Parcelable.Creator<SearchPage> CREATOR = new Parcelable.Creator<SearchPage>() {
        @Override
        public SearchPage createFromParcel(Parcel in) {
            return new SearchPage(in);
        }

        @Override
        public SearchPage[] newArray(int size) {
            return new SearchPage[size];
        }
    };
}
