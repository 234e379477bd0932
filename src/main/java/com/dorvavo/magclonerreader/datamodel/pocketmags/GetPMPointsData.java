package com.dorvavo.magclonerreader.datamodel.pocketmags;

import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;

import java.util.ArrayList;

public class GetPMPointsData extends BaseJsonResponse {

    public ArrayList<PMPointsData> value;
}
