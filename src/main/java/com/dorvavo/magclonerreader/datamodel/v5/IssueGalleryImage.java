package com.dorvavo.magclonerreader.datamodel.v5;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvavo.magclonerreader.datamodel.Picker;

import java.util.ArrayList;

/**
 * One image of a gallery picker. OriginalPath is the absolute image URL; ListGalleryPickerItems
 * holds the pickers laid over the image, if any.
 */
public class IssueGalleryImage implements Parcelable {

    private int Id;
    private String OriginalPath;
    private ArrayList<Picker> ListGalleryPickerItems;

    /**
     * Read order must match writeToParcel. A null overlay list comes back as an empty list.
     */
    public IssueGalleryImage(Parcel in) {
        Id = in.readInt();
        OriginalPath = in.readString();
        ListGalleryPickerItems = new ArrayList<Picker>();
        in.readTypedList(ListGalleryPickerItems, Picker.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Id);
        dest.writeString(OriginalPath);
        dest.writeTypedList(ListGalleryPickerItems);
    }

    public static final Parcelable.Creator<IssueGalleryImage> CREATOR = new Parcelable.Creator<IssueGalleryImage>() {
        @Override
        public IssueGalleryImage createFromParcel(Parcel in) {
            return new IssueGalleryImage(in);
        }

        @Override
        public IssueGalleryImage[] newArray(int size) {
            return new IssueGalleryImage[size];
        }
    };

    public int getId() {
        return Id;
    }

    public String getOriginalPath() {
        return OriginalPath;
    }

    public ArrayList<Picker> getListGalleryPickerItems() {
        return ListGalleryPickerItems;
    }
}
