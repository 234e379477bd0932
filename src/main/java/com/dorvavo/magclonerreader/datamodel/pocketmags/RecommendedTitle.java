package com.dorvavo.magclonerreader.datamodel.pocketmags;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvavo.magclonerreader.datamodel.Magazine;

/**
 * A title recommended to the user. ReferredName is the name of the user's title it is popular
 * with, or null for a top seller.
 */
public class RecommendedTitle extends Magazine {

    public String ReferredName;

    /**
     * The base class fields are read first, then ReferredName, matching writeToParcel.
     */
    public RecommendedTitle(Parcel in) {
        super(in);
        ReferredName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(ReferredName);
    }

    public static final Parcelable.Creator<RecommendedTitle> CREATOR = new Parcelable.Creator<RecommendedTitle>() {
        @Override
        public RecommendedTitle createFromParcel(Parcel in) {
            return new RecommendedTitle(in);
        }

        @Override
        public RecommendedTitle[] newArray(int size) {
            return new RecommendedTitle[size];
        }
    };
}
