/*
 * Maps each server request type to its last ETag string, one row per record in the "etagdata"
 * table, with lookups by type going through COLUMN_REQUEST_TYPE.
 */
package ru.ixrerel.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "etagdata")
public class EtagData {
    /**
     * Request-type codes run from 0 to 10 and are all distinct. Stored rows keep the numbers they
     * were saved with, so a new type needs an unused number.
     */
    public static int REQUEST_TYPE_TASKS_ACTUAL = 0;
    public static int REQUEST_TYPE_PROJECTS_ACTUAL = 1;
    public static int REQUEST_TYPE_EMPLOYEES = 2;
    public static int REQUEST_TYPE_COMMENTS = 3;
    public static int REQUEST_TYPE_SEVERITIES = 4;
    public static int REQUEST_TYPE_NOTIFICATIONS = 5;
    public static int REQUEST_TYPE_APPROVALS = 6;
    public static int REQUEST_TYPE_CHECKLISTS = 7;
    public static int REQUEST_TYPE_TASKS_HISTORY = 8;
    public static int REQUEST_TYPE_PROJECTS_HISTORY = 9;
    public static int REQUEST_TYPE_FILTERS = 10;

    public static final String COLUMN_REQUEST_TYPE = "requestType";

    /**
     * The database assigns the id when it is left at 0, while allowGeneratedIdInsert lets an
     * explicitly set id be inserted as given.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    private int id;

    @DatabaseField(columnName = COLUMN_REQUEST_TYPE)
    private int requestType;

    @DatabaseField
    private String etag;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

}
