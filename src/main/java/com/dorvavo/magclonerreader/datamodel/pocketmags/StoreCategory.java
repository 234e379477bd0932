/*
 * Store category with an id, a name and its subcategories, passed between Android components as a
 * Parcelable. The Parcel constructor reads the id, name and subcategory list in the same order
 * that writeToParcel writes them, and the CREATOR field lets Android rebuild instances by name.
 */
package com.dorvavo.magclonerreader.datamodel.pocketmags;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class StoreCategory implements Parcelable {

    public int Id;
    public String Name;
    public ArrayList<StoreSubCategory> SubCategories;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Id);
        dest.writeString(Name);
        dest.writeTypedList(SubCategories);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<StoreCategory> CREATOR = new Parcelable.Creator<StoreCategory>() {
        @Override
        public StoreCategory createFromParcel(Parcel in) {
            return new StoreCategory(in);
        }

        @Override
        public StoreCategory[] newArray(int size) {
            return new StoreCategory[size];
        }
    };

    public StoreCategory(Parcel in) {
        Id = in.readInt();
        Name = in.readString();
        // readTypedList fills an existing list, so an empty one is made first.
        SubCategories = new ArrayList<StoreSubCategory>();
        in.readTypedList(SubCategories, StoreSubCategory.CREATOR);
    }

}
