package com.dorvavo.magclonerreader.datamodel.pocketmags;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Subcategory parcelled as id then name; the constructor reads the same order.
 */
public class StoreSubCategory implements Parcelable {

    public int Id;
    public String Name;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Id);
        dest.writeString(Name);
    }

    public static final Parcelable.Creator<StoreSubCategory> CREATOR = new Parcelable.Creator<StoreSubCategory>() {
        @Override
        public StoreSubCategory createFromParcel(Parcel in) {
            return new StoreSubCategory(in);
        }

        @Override
        public StoreSubCategory[] newArray(int size) {
            return new StoreSubCategory[size];
        }
    };

    public StoreSubCategory(Parcel in) {
        Id = in.readInt();
        Name = in.readString();
    }
}
