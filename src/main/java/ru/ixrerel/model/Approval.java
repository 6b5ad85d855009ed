/*
 * Holds one pending approval for a task or project, stored through ORMLite fields and built from
 * an API response. parseJsonList walks the Tasks array and then the Projects array, and
 * parseTasksOrProjectsList turns each element into an Approval flagged by the array it came from.
 * Date parse failures surface from getDate as ParseException and are wrapped into ApiException at
 * the public entry point.
 */
package ru.ixrerel.model;

import com.j256.ormlite.field.DatabaseField;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.JsonNode;

import ru.ixrerel.api.exception.ApiException;

public class Approval extends BaseIdModel {

    /**
     * Holds the JSON Id of the task or project, not this row's own id, which parsing leaves unset.
     */
    @DatabaseField
    private int subjectId;
    @DatabaseField
    private boolean isProject;
    @DatabaseField
    private String message;
    @DatabaseField
    private Date timeCreated;


    public int getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(int subjectId) {
        this.subjectId = subjectId;
    }

    public boolean isProject() {
        return isProject;
    }

    public void setProject(boolean project) {
        isProject = project;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getTimeCreated() {
        return timeCreated;
    }

    public void setTimeCreated(Date timeCreated) {
        this.timeCreated = timeCreated;
    }

    /**
     * Tasks go in before Projects, so task approvals come first in result; a missing list is
     * skipped. If a date fails to parse, an ApiException is thrown.
     */
    public static void parseJsonList(JsonNode json, List<Approval> result) throws ApiException {
        try {
            JsonNode tasksNode = json.get("Tasks");
            if (tasksNode != null) {
                parseTasksOrProjectsList(tasksNode, result, false);
            }

            JsonNode projectsNode = json.get("Projects");
            if (projectsNode != null) {
                parseTasksOrProjectsList(projectsNode, result, true);
            }
        } catch (ParseException e) {
            throw new ApiException(e);
        }
    }

    /**
     * Appends to result without clearing it; a missing Id gives 0, a missing Message gives an
     * empty string, and a missing or blank TimeCreated gives null.
     */
    private static void parseTasksOrProjectsList(JsonNode jsonArray, List<Approval> result, boolean isProject) throws ParseException {
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonNode json = jsonArray.get(i);
            Approval approval = new Approval();
            approval.setProject(isProject);
            approval.setSubjectId(getInt(json, "Id"));
            approval.setTimeCreated(getDate(json, "TimeCreated"));
            approval.setMessage(getString(json, "Message"));
            result.add(approval);
        }
    }
}
