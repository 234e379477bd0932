/*
 * Extends Magazine with two extra thumbnail base URLs, carries them through Parcel round trips,
 * and builds cover image URLs from each base.
 */
package com.dorvavo.magclonerreader.datamodel.v5;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvavo.magclonerreader.datamodel.Magazine;

public class MultiTitleMagazine extends Magazine {

    protected String ThumbnailUrl2;
    protected String ThumbnailUrl3;

    /**
     * The two strings are read after the superclass fields, in the same order writeToParcel writes
     * them; changing either side alone shifts every later value.
     */
    public MultiTitleMagazine(Parcel in) {
        super(in);
        ThumbnailUrl2 = in.readString();
        ThumbnailUrl3 = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int arg1) {
        super.writeToParcel(dest, arg1);
        dest.writeString(ThumbnailUrl2);
        dest.writeString(ThumbnailUrl3);
    }

    /**
     * Appends a fixed path for one resolution to the base URL; a null base gives a string that
     * starts with "null".
     */
    public String getMidCoverUrl2() {
        return ThumbnailUrl2 + "mid/0000.bin";
    }

    public String getLowCoverUrl2() {
        return ThumbnailUrl2 + "low/0000.bin";
    }

    public String getMidCoverUrl3() {
        return ThumbnailUrl3 + "mid/0000.bin";
    }

    public String getLowCoverUrl3() {
        return ThumbnailUrl3 + "low/0000.bin";
    }

    public static final Parcelable.Creator<MultiTitleMagazine> CREATOR
            = new Parcelable.Creator<MultiTitleMagazine>() {
        @Override
        public MultiTitleMagazine createFromParcel(Parcel in) {
            return new MultiTitleMagazine(in);
        }

        @Override
        public MultiTitleMagazine[] newArray(int size) {
            return new MultiTitleMagazine[size];
        }
    };

}
