/*
 * Groups articles under a name, keeps them in insertion order, and can be passed between
 * components as a Parcelable.
 */
package com.dorvavo.epubreader.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Section implements Parcelable {

    private int sequence;
    private String name;
    /**
     * Null until the first addArticle call or until the section is read from a Parcel, which is
     * why the count and lookup methods check it.
     */
    private ArrayList<EpubArticle> articles;

    public Section() {
    }

    public String getName() {
        return name;
    }

    public void addArticle(EpubArticle article) {
        if (articles == null) {
            articles = new ArrayList<>();
        }
        articles.add(article);
    }

    public int getArticleCount() {
        return articles != null ? articles.size() : 0;
    }

    /**
     * Returns null for negative or out-of-range indexes instead of throwing.
     */
    public EpubArticle getArticle(int index) {
        if (index >= 0 && articles != null && articles.size() >= (index + 1)) {
            return articles.get(index);
        } else {
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(sequence);
        parcel.writeString(name);
        parcel.writeTypedList(articles);
    }

    /**
     * Reads fields in writeToParcel's order. The article list is created here, so it is non-null
     * after unparcelling.
     */
    public Section(Parcel in) {
        sequence = in.readInt();
        name = in.readString();
        articles = new ArrayList<>();
        in.readTypedList(articles, EpubArticle.CREATOR);
    }

    public static final Parcelable.Creator<Section> CREATOR = new Parcelable.Creator<Section>() {
        @Override
        public Section createFromParcel(Parcel parcel) {
            return new Section(parcel);
        }

        @Override
        public Section[] newArray(int i) {
            return new Section[i];
        }
    };

    @Override
    public String toString() {
        return name;
    }

    /**
     * Finds the position by comparing file names. If none matches, the loop runs to the end and
     * the result equals the article count, for example 4 for a section of four articles.
     */
    public int indexOfArticle(EpubArticle article) {
        int index = 0;
        for (EpubArticle fromArticle : articles) {
            if (fromArticle.getFileName().equals(article.getFileName())) {
                break;
            }
            index++;
        }
        return index;
    }

    public ArrayList<EpubArticle> getArticles() {
        return articles;
    }

    public void setName(String name) {
        this.name = name;
    }
}
