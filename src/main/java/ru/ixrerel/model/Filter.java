/*
 * Keeps a server-defined filter in the "filters" table. parseJson keeps the server's string Id as
 * code and stores its hashCode as the int filter_id. It also flattens the ModelIds array into a
 * comma-separated string in tasks. toPostParamsList sends only the code and name, and only when
 * includeId is true.
 */
package ru.ixrerel.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.ParseException;

import org.codehaus.jackson.JsonNode;

@DatabaseTable(tableName = "filters")
public class Filter extends BaseIdModel {

    public static final String COLUMN_FILTER_CODE = "code";

    public static final String SUBJECT_TASK = "task";
    public static final String SUBJECT_PROJECT = "project";
    public static final String SUBJECT_CONTRACTOR = "contractor";

    /**
     * This holds the hashCode of the server's string id, which is not unique in general, while
     * code keeps the full id.
     */
    @DatabaseField(columnName = "filter_id")
    private int filter_id;

    @DatabaseField(columnName = COLUMN_FILTER_CODE)
    private String code;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "count")
    private int count;

    @DatabaseField(columnName = "tasks")
    private String tasks;

    public Filter(int id) {
        setId(id);
    }

    public Filter() {

    }

    public int getFilterId() {
        return filter_id;
    }

    public void setFilterId(int id) {
        this.filter_id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getTasks() {
        return tasks;
    }

    public void setTasks(String tasks) {
        this.tasks = tasks;
    }

    @Override
    public void parseJson(JsonNode node) throws ParseException {
        setFilterId(getString(node, "Id").hashCode());
        setCode(getString(node, "Id"));
        setName(getString(node, "Name"));
        setCount(getInt(node, "Count"));
        if (hasKey(node, "ModelIds")) {
            parseTasks(node);
        }
    }

    /**
     * Each element is read with asText, so numbers and strings alike become text. For example,
     * [12, 7, 30] builds "12,7,30," and the trailing comma is then cut to give "12,7,30".
     */
    public void parseTasks(JsonNode node) throws ParseException {
        JsonNode node_ = node.get("ModelIds");
        String tasks = "";
        for (int i = 0; i < node_.size(); i++) {
            tasks += node_.get(i).asText() + ",";
        }

        // tasks is still the same "" literal only when the loop appended nothing, so this
        // reference check tells an empty array apart. In that case tasks is left unchanged.
        if (tasks != "") {
            tasks = tasks.substring(0, tasks.length() - 1);
            setTasks(tasks);
        }
    }

    @Override
    public ParamsList toPostParamsList(boolean includeId) {
        ParamsList list = new ParamsList();
        if (includeId) {
            list.add("Id", getCode());
            list.add("Name", getName());
        }
        return list;
    }
}
