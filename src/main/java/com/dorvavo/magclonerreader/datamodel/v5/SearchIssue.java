package com.dorvavo.magclonerreader.datamodel.v5;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvavo.magclonerreader.datamodel.Issue;

import java.util.ArrayList;

/**
 * Search results within one issue. The issue itself is not sent by the server; the app sets it
 * from its own issue list, and it is parcelled with the results.
 */
public class SearchIssue implements Parcelable {

    public int Id;
    public String Name;
    public ArrayList<SearchPage> SearchResults;
    public Issue issue;

    /**
     * Read order must match writeToParcel.
     */
    public SearchIssue(Parcel in) {
        Id = in.readInt();
        Name = in.readString();
        SearchResults = new ArrayList<SearchPage>();
        in.readTypedList(SearchResults, SearchPage.CREATOR);
        issue = in.readParcelable(Issue.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Id);
        dest.writeString(Name);
        dest.writeTypedList(SearchResults);
        dest.writeParcelable(issue, flags);
    }

    public static final Parcelable.Creator<SearchIssue> CREATOR = new Parcelable.Creator<SearchIssue>() {
        @Override
        public SearchIssue createFromParcel(Parcel in) {
            return new SearchIssue(in);
        }

        @Override
        public SearchIssue[] newArray(int size) {
            return new SearchIssue[size];
        }
    };
}
