package com.dorvavo.magclonerreader.datamodel.v5;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Search results across the issues of a title, one SearchIssue per issue with matches.
 */
public class SearchTitle implements Parcelable {

    public ArrayList<SearchIssue> Issues;

    public SearchTitle(Parcel in) {
        Issues = new ArrayList<SearchIssue>();
        in.readTypedList(Issues, SearchIssue.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(Issues);
    }

    public static final Parcelable.Creator<SearchTitle> CREATOR = new Parcelable.Creator<SearchTitle>() {
        @Override
        public SearchTitle createFromParcel(Parcel in) {
            return new SearchTitle(in);
        }

        @Override
        public SearchTitle[] newArray(int size) {
            return new SearchTitle[size];
        }
    };
}
