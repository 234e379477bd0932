package com.dorvavo.magclonerreader.datamodel.pocketmags;

import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;

import java.util.ArrayList;

public class GetPromotions extends BaseJsonResponse {

    public static class PromotionsValue {
        public ArrayList<PmPromotion> Promotions;
    }

    public PromotionsValue value;
}
