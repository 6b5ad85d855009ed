/*
 * Describes a project row in the "project" table on top of BaseTaskProject. It adds a parent
 * project, a start date, and ORMLite foreign collections for subprojects, subtasks, executors,
 * auditors, checklist items and tags. parseJson fills the base fields first, then severity, the
 * parent, the start date and the executor, auditor and tag lists. Absent lists become empty lists
 * rather than null. toPostParamsList appends severity, start, the parent and the linked executors
 * and auditors after the base parameters.
 */
package ru.ixrerel.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.codehaus.jackson.JsonNode;

@DatabaseTable(tableName = "project")
public class Project extends BaseTaskProject {

    public static final String TABLE_NAME = "project";

    public static final String COLUMN_SUPER_PROJECT_ID = "superProject_id";

    /**
     * This is a foreign self-reference stored in superProject_id, and subProjects is the reverse
     * side read by ORMLite.
     */
    @DatabaseField(columnName = COLUMN_SUPER_PROJECT_ID, foreign = true)
    private Project superProject;

    @DatabaseField
    private String superProjectName;

    @DatabaseField
    private Date start;

    /**
     * ORMLite fills these collections on read. parseJson replaces only executors, auditors and
     * tags, leaving subProjects, subtasks and checklist as they were.
     */
    @ForeignCollectionField
    private Collection<Project> subProjects;

    @ForeignCollectionField
    private Collection<Task> subtasks;

    @ForeignCollectionField
    private Collection<ProjectExecutor> projectExecutors;

    @ForeignCollectionField
    private Collection<ProjectAuditor> projectAuditors;

    @ForeignCollectionField
    private Collection<ChecklistItem> checklist;

    @ForeignCollectionField
    private Collection<ProjectTag> projectTags;

    public Project() {
    }

    /**
     * This id-only stub is enough for a foreign key column, as Comment.setSubject uses it.
     */
    public Project(int id) {
        setId(id);
    }

    public Collection<ProjectTag> getProjectTags() {
        return projectTags;
    }

    public void setProjectTags(Collection<ProjectTag> projectTags) {
        this.projectTags = projectTags;
    }

    public Project getSuperProject() {
        return superProject;
    }

    public void setSuperProject(Project superProject) {
        this.superProject = superProject;
    }

    public String getSuperProjectName() {
        return superProjectName;
    }

    public void setSuperProjectName(String superProjectName) {
        this.superProjectName = superProjectName;
    }

    public Collection<Project> getSubProjects() {
        return subProjects;
    }

    public void setSubProjects(Collection<Project> subProjects) {
        this.subProjects = subProjects;
    }

    public Collection<Task> getSubtasks() {
        return subtasks;
    }

    public void setSubtasks(Collection<Task> subtasks) {
        this.subtasks = subtasks;
    }

    public Collection<ProjectExecutor> getProjectExecutors() {
        return projectExecutors;
    }

    public void setProjectExecutors(Collection<ProjectExecutor> projectExecutors) {
        this.projectExecutors = projectExecutors;
    }

    public Collection<ProjectAuditor> getProjectAuditors() {
        return projectAuditors;
    }

    public void setProjectAuditors(Collection<ProjectAuditor> projectAuditors) {
        this.projectAuditors = projectAuditors;
    }

    public Collection<ChecklistItem> getChecklist() {
        return checklist;
    }

    public void setChecklist(Collection<ChecklistItem> checklist) {
        this.checklist = checklist;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    @Override
    public boolean isProject() {
        return true;
    }

    @Override
    public ParamsList toPostParamsList(boolean includeId) {
        ParamsList list = super.toPostParamsList(includeId);
        addModelValue(list, "Severity", getSeverityId());
        addModelValue(list, "Start", getStart());
        addModelValue(list, "SuperProject", getSuperProject());
        addLinkedEmployees(list, "Model[Executors]", getProjectExecutors());
        addLinkedEmployees(list, "Model[Auditors]", getProjectAuditors());
        return list;
    }

    @Override
    public void parseJson(JsonNode node) throws ParseException {
        super.parseJson(node);
        BaseIdNameModel severity = getBaseIdNameModel(node, "Severity");
        setSeverityId(getModelId(severity));
        setSeverityName(getModelName(severity));
        BaseIdNameModel superProject = getBaseIdNameModel(node, "SuperProject");
        // A stub is created whether or not SuperProject is present, with whatever id getModelId
        // returns for that node.
        setSuperProject(new Project(getModelId(superProject)));
        setSuperProjectName(getModelName(superProject));
        setStart(getDate(node, "Start"));
        // Missing keys give empty lists, so later code can iterate these collections without null
        // checks.
        if (hasKey(node, "Executors")) {
            setProjectExecutors(getLinkedEmployees(node.get("Executors"), ProjectExecutor.class));
        } else {
            setProjectExecutors(new ArrayList<ProjectExecutor>());
        }
        if (hasKey(node, "Auditors")) {
            setProjectAuditors(getLinkedEmployees(node.get("Auditors"), ProjectAuditor.class));
        } else {
            setProjectAuditors(new ArrayList<ProjectAuditor>());
        }
        if (hasKey(node, "Tags")) {
            setProjectTags(getLinkedTags(node.get("Tags"), ProjectTag.class));
        } else {
            setProjectTags(new ArrayList<ProjectTag>());
        }
    }
}
