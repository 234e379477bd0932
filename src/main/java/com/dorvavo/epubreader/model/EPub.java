/*
 * Holds a parsed book as ordered sections of articles, plus page-map entries that link page
 * numbers to article file names. Position lookups treat the articles of all sections as one flat
 * sequence. Page lookups go from a page number to a file name, then scan the sections for the
 * article with that name. The Parcel constructor must read fields in the same order that
 * writeToParcel writes them.
 */
package com.dorvavo.epubreader.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class EPub implements Parcelable {

    /**
     * Null until the first addSection call or until the object is read from a Parcel, which is why
     * getSectionCount and getSection check it.
     */
    private ArrayList<Section> sections;
    private ArrayList<MapPage> mapPages;
    private String fileLocation;
    private String name;

    public EPub() {
    }

    public void addSection(Section section) {
        if (sections == null) {
            sections = new ArrayList<>();
        }

        sections.add(section);
    }

    public int getSectionCount() {
        return sections != null ? sections.size() : 0;
    }

    /**
     * Returns null for an index past the end. With three sections, index 2 passes the check (3 >=
     * 3) and index 3 does not.
     */
    public Section getSection(int index) {
        if (sections != null && sections.size() >= (index + 1)) {
            return sections.get(index);
        } else {
            return null;
        }
    }

    /**
     * Example: a file location of "/data/book" yields "/data/book/ops/".
     */
    public String getOpsPath() {
        return fileLocation + "/ops/";
    }

    public void setFileLocation(String fileLocation) {
        this.fileLocation = fileLocation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(fileLocation);
        parcel.writeString(name);
        parcel.writeTypedList(sections);
        parcel.writeTypedList(mapPages);
    }

    /**
     * Builds new lists before reading, so sections and mapPages are non-null after unparcelling
     * even if they were null before writing.
     */
    public EPub(Parcel in) {
        fileLocation = in.readString();
        name = in.readString();
        sections = new ArrayList<>();
        in.readTypedList(sections, Section.CREATOR);
        mapPages = new ArrayList<>();
        in.readTypedList(mapPages, MapPage.CREATOR);
    }

    public static final Parcelable.Creator<EPub> CREATOR = new Parcelable.Creator<EPub>() {
        @Override
        public EPub createFromParcel(Parcel parcel) {
            return new EPub(parcel);
        }

        @Override
        public EPub[] newArray(int i) {
            return new EPub[i];
        }
    };

    public int getArticleCount() {
        int count = 0;
        for (Section s : sections) {
            count += s.getArticleCount();
        }
        return count;
    }

    /**
     * Maps a flat position across all sections to one article. Example: with sections of 3 and 2
     * articles, position 4 fails 4 < 3 in the first, so count becomes 3. It then passes 4 < 5 in
     * the second and returns that section's article 1. Positions at or past the total give null.
     */
    public EpubArticle getArticleAt(int position) {
        int count = 0;
        for (Section s : sections) {
            if (position < (s.getArticleCount() + count)) {
                return s.getArticle(position - count);
            } else {
                count += s.getArticleCount();
            }
        }
        return null;
    }

    public EpubArticle getArticleByPage(int pageNumber) {
        String articleFileName = null;
        EpubArticle epubArticle = null;
        // the last matching page wins; its first article name is used
        for (MapPage mapPage : mapPages) {
            if (mapPage.getPageNumber() == pageNumber) {
                if (mapPage.getArticleNames() != null && mapPage.getArticleNames().size() > 0) {
                    articleFileName = mapPage.getArticleNames().get(0);
                }
            }
        }

        // Matching is by exact file name, and the first article found in section order is
        // returned. If no page or no article matches, the result is null.
        if (articleFileName != null) {
            for (Section s : sections) {
                if (s.getArticles() == null) {
                    continue;
                }
                for (EpubArticle article : s.getArticles()) {
                    if (article.getFileName().equals(articleFileName)) {
                        return article;
                    }
                }
            }
        }

        return epubArticle;
    }

    public ArrayList<Section> getSections() {
        return sections;
    }

    /**
     * Builds a new list on each call and skips sections with no article list, so changing the
     * result does not change the sections.
     */
    public ArrayList<EpubArticle> getAllArticles() {
        ArrayList<EpubArticle> articles = new ArrayList<>();
        for (Section section : sections) {
            if (section.getArticles() != null) {
                articles.addAll(section.getArticles());
            }
        }
        return articles;
    }

    /**
     * Returns the first page, in list order, whose names include the article's file name, or null
     * if none does.
     */
    public MapPage getMapPage(EpubArticle article) {
        for (MapPage page : mapPages) {
            if (page.getArticleNames() == null) {
                continue;
            }
            for (String articleName : page.getArticleNames()) {
                if (articleName.equals(article.getFileName())) {
                    return page;
                }
            }
        }
        return null;
    }

    public ArrayList<MapPage> getMapPages() {
        return mapPages;
    }

    public void setMapPages(ArrayList<MapPage> mapPages) {
        this.mapPages = mapPages;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
