package com.dorvavo.magclonerreader.datamodel.v5;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A text-mode article. PageFrom and PageTo are one-based and inclusive; Body is HTML.
 */
public class Article implements Parcelable {

    public String Title;
    public String Body;
    public int PageFrom;
    public int PageTo;

    /**
     * Read order must match writeToParcel.
     */
    public Article(Parcel in) {
        Title = in.readString();
        Body = in.readString();
        PageFrom = in.readInt();
        PageTo = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Title);
        dest.writeString(Body);
        dest.writeInt(PageFrom);
        dest.writeInt(PageTo);
    }

    public static final Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>() {
        @Override
        public Article createFromParcel(Parcel in) {
            return new Article(in);
        }

        @Override
        public Article[] newArray(int size) {
            return new Article[size];
        }
    };
}
