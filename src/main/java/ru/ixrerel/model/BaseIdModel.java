/*
 * Base for models keyed by an integer id, read from the JSON Id field and stored in the _id
 * column.
 */
package ru.ixrerel.model;

import com.j256.ormlite.field.DatabaseField;

import java.text.ParseException;

import org.codehaus.jackson.JsonNode;

public class BaseIdModel extends BaseModel {
    public static final String COLUMN_ID = "_id";
    public static final String JSON_ID = "Id";
    public static final String COLUMN_FAVORITE = "favorite";


    /**
     * ORMLite generates this on insert, but allowGeneratedIdInsert also lets an id taken from the
     * server be written unchanged.
     */
    @DatabaseField(columnName = COLUMN_ID, generatedId = true, allowGeneratedIdInsert = true)
    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public void parseJson(JsonNode json) throws ParseException {
        setId(getInt(json, JSON_ID));
    }

    @Override
    public ParamsList toPostParamsList(boolean withId) {
        final ParamsList params = new ParamsList();
        if (withId) {
            // Unlike the other fields, the id is posted under the bare Id key, not wrapped as
            // Model[Id].
            params.add(JSON_ID, String.valueOf(getId()));
        }
        return params;
    }
}
