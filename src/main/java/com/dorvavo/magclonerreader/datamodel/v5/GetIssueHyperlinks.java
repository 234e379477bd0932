package com.dorvavo.magclonerreader.datamodel.v5;

import com.dorvavo.magclonerreader.datamodel.Picker;

import java.util.ArrayList;

public class GetIssueHyperlinks extends BaseJsonResponse {

    public ArrayList<Picker> value;
}
