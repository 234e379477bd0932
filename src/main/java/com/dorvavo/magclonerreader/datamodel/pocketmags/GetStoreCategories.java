package com.dorvavo.magclonerreader.datamodel.pocketmags;

import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;

import java.util.ArrayList;

public class GetStoreCategories extends BaseJsonResponse {

    public static class StoreCategoriesValue {
        public ArrayList<StoreCategory> Categories;
    }

    public StoreCategoriesValue value;
}
