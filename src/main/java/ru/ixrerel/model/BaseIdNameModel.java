/*
 * Adds a name to the id model; the name is parsed from JSON Name after the id and posted as
 * Model[Name].
 */
package ru.ixrerel.model;

import com.j256.ormlite.field.DatabaseField;

import java.text.ParseException;

import org.codehaus.jackson.JsonNode;

public class BaseIdNameModel extends BaseIdModel {

    public final static String COLUMN_NAME = "name";

    @DatabaseField(columnName = COLUMN_NAME)
    private String name = "";

    public BaseIdNameModel() {
    }

    public BaseIdNameModel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void parseJson(JsonNode json) throws ParseException {
        super.parseJson(json);
        setName(getString(json, "Name"));
    }

    @Override
    public ParamsList toPostParamsList(boolean withId) {
        // Example: withId true, id 7 and name X give Id=7 followed by Model[Name]=X.
        final ParamsList params = super.toPostParamsList(withId);
        addModelValue(params, "Name", getName());
        return params;
    }

}
