/*
 * Links one page number to the file names of the articles on that page. The name list may be null
 * when the page is built with the first constructor.
 */
package com.dorvavo.epubreader.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.util.ArrayList;

public class MapPage implements Parcelable {

    private int pageNumber;
    private ArrayList<String> articleNames;

    public MapPage(int pageNumber, @Nullable ArrayList<String> articleNames) {
        this.pageNumber = pageNumber;
        this.articleNames = articleNames;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public ArrayList<String> getArticleNames() {
        return articleNames;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pageNumber);
        dest.writeStringList(articleNames);
    }

    /**
     * Creates a new list before reading, so the names are non-null after unparcelling.
     */
    public MapPage(Parcel in) {
        pageNumber = in.readInt();
        articleNames = new ArrayList<>();
        in.readStringList(articleNames);
    }

    public static final Creator<MapPage> CREATOR = new Creator<MapPage>() {
        @Override
        public MapPage createFromParcel(Parcel in) {
            return new MapPage(in);
        }

        @Override
        public MapPage[] newArray(int size) {
            return new MapPage[size];
        }
    };

}
