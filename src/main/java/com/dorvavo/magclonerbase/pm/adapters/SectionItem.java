package com.dorvavo.magclonerbase.pm.adapters;

import com.dorvavo.magclonerbase.pm.views.BaseCard.CardCallback;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.pocketmags.StoreCategory;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Class to contain each of the section items in the PocketMags store.
 * This may not always be Issues, however this is the most common scenario.
 */
public class SectionItem<T> implements Comparable {

    /**
     * View type ids; getLayoutType maps each of them to a store layout id.
     */
    public static final int VIEW_HEADER = 0;
    public static final int VIEW_SECTION = 1;
    public static final int VIEW_ISSUE = 2;
    public static final int VIEW_BANNER = 3;
    public static final int VIEW_FOOTER = 4;
    public static final int VIEW_LOADING = 5;
    public static final int VIEW_GRID = 6; // grid
    public static final int VIEW_LIST = 7; // list
    public static final int VIEW_FEATURED = 8; // featured
    public static final int VIEW_BOOKMARK = 9;

    public static final int SORT_DATE = 0;
    public static final int SORT_NAME = 1;
    public static final int SORT_RECENT = 2;
    public static final int SORT_POPULAR = 3;
    public static final int SORT_PRICE = 4;
    public static final int SORT_FREE = 5;

    private String title;
    private String subTitle;
    private CardCallback registerListener;
    private ArrayList<T> items;
    private int type;
    private int viewType;
    private StoreCategory category;
    private T item;

    public SectionItem(ArrayList<T> inItems, int type, String title, int viewType) {
        this.items = inItems;
        this.type = type;
        this.title = title;
        this.viewType = viewType;
    }

    public SectionItem(T inItem, int type, String title, int viewType) {
        this.item = inItem;
        this.type = type;
        this.title = title;
        this.viewType = viewType;
    }

    public SectionItem(int type, int viewType) {
        this.type = type;
        this.viewType = viewType;
    }

    private SectionItem() {
    }

    /**
     * Sorts by type alone, which matches equals: sections of equal type compare as 0 and count as
     * equal.
     */
    @Override public int compareTo(Object another) {
        return compareSection((SectionItem) another);
    }

    /*
     * Maps the view type to the layout type used by the store list
     */
    public int getLayoutType() {
        switch (getViewType()) {
            case VIEW_ISSUE:
                return 1;
            case VIEW_BANNER:
                return 0;
            case VIEW_FEATURED:
                return 4;
            case VIEW_FOOTER:
                return 1;
            case VIEW_LOADING:
                return 2;
            case VIEW_HEADER:
                return 0;
            case VIEW_GRID:
                return 0;
            case VIEW_LIST:
                return 3;
            case VIEW_SECTION:
                return 1;
            case VIEW_BOOKMARK:
                return 5;
        }
        // Any unlisted view type falls back to layout 1.
        return 1;
    }

    public int getViewType() {
        return this.viewType;
    }

    /**
     * Grabs the first available issue from this section
     *
     * @return An issue, or null if this section holds no list of items
     */
    public Issue getIssue() {
        // Sections built from a single item or with no items have a null list and return null.
        if (items != null) {
            Iterator<T> iterator = items.iterator();

            while (iterator.hasNext()) {
                T issue = iterator.next();
                //Find the first NOT OWNED issue
                if (issue instanceof Issue && !((Issue) issue).isOwned()) {
                    return (Issue) issue;
                }
            }

            // if we haven't found one that is NOT OWNED then just return the first one of the section
            return (Issue) items.get(0);
        }

        return null;
    }

    public int compareSection(SectionItem another) {
        // Subtracting the types is fine because they are small constants.
        return getType() - another.getType();
    }

    /**
     * hashCode is not overridden, so equal sections can still hash differently.
     */
    @Override public boolean equals(Object o) {
        return o instanceof SectionItem && ((SectionItem) o).getType() == getType();
    }

    public int getType() {
        return type;
    }

    public StoreCategory getCategory() {
        return category;
    }

    public void setCategory(StoreCategory category) {
        this.category = category;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String title) {
        this.subTitle = title;
    }

    public CardCallback getRegisterListener() {
        return registerListener;
    }

    public void setRegisterListener(CardCallback registerListener) {
        this.registerListener = registerListener;
    }

    public ArrayList<T> getItems() {
        return items;
    }

    public T getItem(){
        return item;
    }



}
