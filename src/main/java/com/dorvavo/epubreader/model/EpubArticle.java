/*
 * Describes one article: its display text, an image link, the file name of its content and a page
 * number. Equality and ordering use only the file name, so two instances with the same file name
 * count as equal whatever their other fields hold.
 */
package com.dorvavo.epubreader.model;

import android.os.Parcel;
import android.os.Parcelable;

public class EpubArticle implements Parcelable, Comparable {

    private String headline;
    private String sectionName;
    private String title;
    private String byline;
    private String imageLink;
    /**
     * The key used by equals, compareTo, and the page-map and index lookups in EPub and Section.
     */
    private String fileName;
    private int pageNumber;

    public EpubArticle() {
    }

    /**
     * Reads fields in the order writeToParcel writes them: title, headline, byline, fileName,
     * imageLink, sectionName, then pageNumber.
     */
    public EpubArticle(Parcel in) {
        title = in.readString();
        headline = in.readString();
        byline = in.readString();
        fileName = in.readString();
        imageLink = in.readString();
        sectionName = in.readString();
        pageNumber = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(title);
        parcel.writeString(headline);
        parcel.writeString(byline);
        parcel.writeString(fileName);
        parcel.writeString(imageLink);
        parcel.writeString(sectionName);
        parcel.writeInt(pageNumber);
    }

    /**
     * Anything that is not an EpubArticle, null included, gives false; otherwise only the file
     * names are compared.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof EpubArticle)) {
            return false;
        }
        return ((EpubArticle) other).fileName.equals(fileName);
    }

    public int compareByFileName(EpubArticle other) {
        return this.fileName.compareTo(other.fileName);
    }

    /**
     * The cast throws ClassCastException when given anything other than an EpubArticle.
     */
    @Override
    public int compareTo(Object o) {
        EpubArticle other = (EpubArticle) o;
        return compareByFileName(other);
    }

    public static final Parcelable.Creator<EpubArticle> CREATOR = new Parcelable.Creator<EpubArticle>() {
        @Override
        public EpubArticle createFromParcel(Parcel parcel) {
            return new EpubArticle(parcel);
        }

        @Override
        public EpubArticle[] newArray(int i) {
            return new EpubArticle[i];
        }
    };

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getFileUrl(String fileLocation) {
        return "file:////" + fileLocation + "/" + fileName;
    }
    
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getHeadline() {
        return headline;
    }

    public String getSectionName() {
        return sectionName;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public void setByline(String byline) {
        this.byline = byline;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public String getByline() {
        return byline;
    }

    public String getImageLink() {
        return imageLink;
    }
}
