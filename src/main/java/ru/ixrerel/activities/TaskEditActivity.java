/*
 * Creates or edits one task or project. onCreate reads the intent extras through loadData, which
 * also loads the existing object, its linked employees and the severity list from the local
 * database. It then binds the views, applies task-versus-project labels and visibility, and copies
 * the values into the widgets in fillWithData. Picking the responsible person, co-executors,
 * auditors, team members and the super object happens in separate chooser activities started for a
 * result, and onActivityResult routes their answers into the id lists and rows. On save,
 * gatherData builds a fresh Task or Project from widget state, a create/update or delete request
 * is committed, and the list, card and comment screens are flagged for refresh.
 */
package ru.ixrerel.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ixrerel.IxrerelApplication;
import ru.ixrerel.R;
import ru.ixrerel.api.utils.ISelector;
import ru.ixrerel.controller.requests.CreateUpdateTaskRequest;
import ru.ixrerel.controller.requests.DeleteTaskRequest;
import ru.ixrerel.controller.requests.GetPossibleSuperObjectsRequest;
import ru.ixrerel.helpers.CollectionUtils;
import ru.ixrerel.helpers.CustomDialog;
import ru.ixrerel.helpers.Format;
import ru.ixrerel.helpers.ReflectionHelper;
import ru.ixrerel.helpers.SelectorButtonsHelper;
import ru.ixrerel.helpers.ViewsHelper;
import ru.ixrerel.model.BaseTaskProject;
import ru.ixrerel.model.Employee;
import ru.ixrerel.model.Project;
import ru.ixrerel.model.ProjectAuditor;
import ru.ixrerel.model.ProjectEmployeeLink;
import ru.ixrerel.model.ProjectExecutor;
import ru.ixrerel.model.Severity;
import ru.ixrerel.model.Task;
import ru.ixrerel.model.TaskAuditor;
import ru.ixrerel.model.TaskEmployeeLink;
import ru.ixrerel.model.TaskExecutor;
import ru.ixrerel.storage.TaskProjectDaoHelper;

/**
 * Edit state lives in fields, not in the loaded model: the id lists, responsibleId, severityId and
 * superTaskOrProjectId are what gatherData reads. The loaded task or project is used only for
 * identity fields, status rights and deletion.
 */
public class TaskEditActivity extends BaseActivity {

    /**
     * Request codes for the chooser activities, matched in onActivityResult; each must stay
     * distinct so a result reaches the right list or field.
     */
    private static final int CHOOSE_AUDITOR_REQUEST = 10003;
    private static final int CHOOSE_COEXECUTOR_REQUEST = 10002;
    private static final int CHOOSE_EXECUTOR_REQUEST = 10001;
    private static final int CHOOSE_SUPER_TASK_REQUEST = 10004;
    private static final int CHOOSE_TEAM_MEMBER_REQUEST = 10005;
    /**
     * Intent extra keys, written by the static intentActivity helpers and read in loadData; an
     * absent int extra reads as 0, which loadData treats as not given.
     */
    private static final String FOCUS_CONTENT = "FOCUS_CONTENT";
    private static final String PROJECT_ID = "PROJECT_ID";
    private static final String RESPONSIBLE_ID = "RESPONSIBLE_ID";
    /**
     * Passed to showDialog and matched in onCreateDialog to build the severity menu.
     */
    private static final int SEVERITY_DIALOG = 1;
    /**
     * Status value of the extra delete radio option; saveTask compares against it to send a delete
     * request instead of an update.
     */
    private static final String STATUS_DELETE = "delete_object";
    private static final String SUPER_OBJECT_ID = "SUPER_OBJECT_ID";
    private static final String SUPER_OBJECT_IS_PROJECT = "SUPER_OBJECT_IS_PROJECT";
    private static final String SUPER_OBJECT_NAME = "SUPER_OBJECT_NAME";
    private static final String TASK_ID = "TASK_ID";

    /**
     * Ids shown as rows in the co-executor, team and auditor tables; addEmployeeRow keeps each
     * list free of duplicates, a row's minus button removes its id, and gatherData turns the ids
     * into link objects.
     */
    private final List<Long> coexecutors = new ArrayList<Long>();
    private final List<Long> projectTeam = new ArrayList<Long>();
    private final List<Long> auditors = new ArrayList<Long>();
    /**
     * The loaded object being edited, task or project; stays null for new items and is used for
     * the status list and deletion.
     */
    private BaseTaskProject taskOrProject;

    // Project fields
    private View startPanel;
    private Button startDatePickerButton;
    private Button startTimePickerButton;
    private View severityAndTeamPanel;
    private Button severityPickerButton;
    private ViewGroup teamTable;
    private View teamPlusButton;

    private Button deadlineDatePickerButton;
    private Button deadlineTimePickerButton;
    private CheckBox deadlineInFireCheckBox;
    private View coexecutorPlusButton;
    private ViewGroup coexecutorsTable;
    private View coexecutorsPanel;
    private View auditorPlusButton;
    private ViewGroup auditorsTable;
    private TextView superTaskLabel;
    private View additionalSection;
    private View additionalSectionHeader;

    private TextView headerText;
    private View selectorButtonsPanel;
    /**
     * True only when started through intentActivityEditTaskContent; makes onCreate focus the
     * statement field.
     */
    private boolean focusContent;
    private TextView statementText;
    /**
     * Values from the extras, applied by fillWithData only for new items.
     */
    private int initialResponsibleId;
    private String initialResponsibleName;
    private String initialSuperObjectName;
    /**
     * responsibleId is set only by setResponsible and read by gatherData; it stays 0 while no
     * responsible person is chosen.
     */
    private int initialSuperObjectId, responsibleId;
    private TextView executorText;
    private View executorDropdownButton;
    private TextView taskNameText;
    private View saveButton, cancelButton;
    private Task task;
    private ViewGroup superTasksTable;
    private View superTaskDropDown;
    /**
     * Id of the chosen parent; 0 means none, and the minus button on the super-object row resets
     * it to 0.
     */
    private int superTaskOrProjectId;
    private Project project;
    private boolean initialSuperObjectIsProject;
    /**
     * Tells whether superTaskOrProjectId refers to a project; for tasks gatherData uses it to
     * choose between setProject and setSuperTask.
     */
    private boolean isSuperProject;
    private LayoutInflater inflater;
    /**
     * isNew holds when neither TASK_ID nor PROJECT_ID is above 0; only for new items can isProject
     * change later through the selector buttons.
     */
    private boolean isNew;
    private boolean isProject;
    private int severityId;
    /**
     * Position in severityIds/severityNames used for new items, clamped to 0 in loadData.
     */
    private int defaultSeverityIndex;
    /**
     * Built from the same query in the same order, so one index addresses the same severity in
     * both lists.
     */
    private List<Integer> severityIds;
    private List<String> severityNames;
    private List<Employee> initialProjectTeam;
    private List<Employee> initialProjectAuditors;
    private List<Employee> initialTaskAuditors;
    private List<Employee> initialTaskCoexecutors;
    /**
     * Status choices for existing items; hidden for new ones.
     */
    private RadioGroup radioGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setContentView(R.layout.task_edit);

        // loadData touches only extras and the database, so it can run before the views are bound;
        // updateAccordingToViewType and fillWithData use views, so findViews must come before
        // them.
        loadData();
        findViews();
        initViews();
        updateAccordingToViewType();

        // Only for new items, the application's active task/project replaces the super object
        // passed in the extras. This must run before fillWithData, which applies
        // initialSuperObjectId.
        if (IxrerelApplication.getActiveTaskProject() != null &&
                isNew // Активен только при создании новой задачи
                ) {
            initialSuperObjectId = IxrerelApplication.getActiveTaskProject().getId();
            initialSuperObjectName = IxrerelApplication.getActiveTaskProject().getName();
            initialSuperObjectIsProject = IxrerelApplication.getActiveTaskProject().isProject();
        }
        fillWithData();

        // The task/project switch appears only for new items and only if the application allows
        // creating projects; each switch reruns updateAccordingToViewType, and text already typed
        // stays in the widgets.
        if (isNew && getApp().canCreateProject()) {
            SelectorButtonsHelper.init(this, R.string.project, R.string.task, false,
                    new SelectorButtonsHelper.Listener() {
                        @Override
                        public void selectionChanged(boolean leftSelected) {
                            isProject = leftSelected;
                            updateAccordingToViewType();
                        }
                    });
        } else {
            selectorButtonsPanel.setVisibility(View.GONE); // Нельзя разжаловать/повысить существующую задачу
        }

        // Set only by intentActivityEditTaskContent, so the statement field gets the input focus.
        if (focusContent) {
            statementText.requestFocus();
        }
    }

    /**
     * Swaps header, hints and labels and shows only the panels of the current type: start date,
     * severity and team for projects; the urgent checkbox and co-executors for tasks.
     */
    private void updateAccordingToViewType() {
        headerText.setText(isProject ? (isNew ? R.string.new_project : R.string.project)
                : (isNew ? R.string.new_task : R.string.task));
        taskNameText.setHint(isProject ? R.string.project : R.string.task);
        statementText.setHint(isProject ? R.string.project_statement : R.string.task_statement);
        superTaskLabel.setText(isProject ? R.string.super_project : R.string.super_task);

        setVisible(deadlineInFireCheckBox, !isProject);
        setVisible(startPanel, isProject);
        setVisible(severityAndTeamPanel, isProject);
        setVisible(coexecutorsPanel, !isProject);
        setVisible(startPanel, isProject);
        // A project cannot keep a parent that is not a project, so the parent is cleared through
        // setSuperTask with id 0 and an empty name; with isSuperProject still false this also runs
        // on the first pass for every project.
        if (isProject && !isSuperProject) {
            setSuperTask(0, "", false);
        }

        // Reassigned on every call; setOnClickListener replaces the earlier listener, so repeated
        // calls still leave one handler.
        superTaskDropDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseSuperObject();
            }
        });
    }

    // Для задачи - это родительская задача
    // Для проекта - это может быть проект или задача
    private void chooseSuperObject() {
        new GetPossibleSuperObjectsRequest(this, isProject) {
            @Override
            protected void onFinish(Result result) {
                if (result.taskIds.size() == 0 && result.projectIds.size() == 0) {
                    showError(R.string.no_possible_superobjects);
                } else {
                    TasksListActivity.intentActivityAsChooser(TaskEditActivity.this,
                            CHOOSE_SUPER_TASK_REQUEST, result.taskIds, result.projectIds);
                }
            }
        }.commit();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case (SEVERITY_DIALOG):
                dialog = createSeverityDialog();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * menuItemNumber indexes severityNames and severityIds alike: picking item 2 puts
     * severityNames[2] on the button and stores severityIds[2] in severityId. The id argument goes
     * unused.
     */
    private Dialog createSeverityDialog() {
        CustomDialog customDialog = new CustomDialog(this, R.string.severity, severityNames);
        customDialog.setOnClickListener(new CustomDialog.Listener() {
            @Override
            public void onClick(int menuItemNumber, int id) {
                severityPickerButton.setText(severityNames.get(menuItemNumber));
                severityId = severityIds.get(menuItemNumber);
            }
        });
        return customDialog.getDialog();
    }

    /**
     * Reads the launch extras and preloads everything the form needs. Example:
     * intentActivity(context) puts only TASK_ID = 0, so taskId and projectId are both 0, isNew is
     * true and isProject is false; intentActivity(context, 7, true) gives projectId 7, so isNew is
     * false and isProject is true.
     */
    private void loadData() {
        Bundle extras = getIntent().getExtras();
        initialResponsibleId = extras.getInt(RESPONSIBLE_ID);
        // The name is looked up in the employee table only for a positive id; otherwise it is the
        // empty string.
        initialResponsibleName = initialResponsibleId > 0
                ? getHelper().getEmployeeDao().queryForId(initialResponsibleId).getName() : "";
        initialSuperObjectId = extras.getInt(SUPER_OBJECT_ID);
        initialSuperObjectName = extras.getString(SUPER_OBJECT_NAME);
        initialSuperObjectIsProject = extras.getBoolean(SUPER_OBJECT_IS_PROJECT);

        focusContent = extras.getBoolean(FOCUS_CONTENT, false);
        int taskId = extras.getInt(TASK_ID);
        int projectId = extras.getInt(PROJECT_ID);
        isNew = taskId <= 0 && projectId <= 0;
        isProject = projectId > 0;
        List<Severity> severities = getHelper().getSeverityDao().queryForAll();
        // Display names are capitalized through Format.capitalizeFirstLetter; the ids are mapped
        // from the same list, keeping both lists aligned.
        severityNames = CollectionUtils.map(severities, new ISelector<Severity, String>() {
            @Override
            public String get(Severity object) {
                String name = object.getName();
                return Format.capitalizeFirstLetter(name);
            }
        });
        severityIds = CollectionUtils.map(severities, new ISelector<Severity, Integer>() {
            @Override
            public Integer get(Severity object) {
                return object.getId();
            }
        });
        defaultSeverityIndex = Severity.getDefaultSeverityIndex(this, severityNames);
        // A negative result means no default was found; clamping to 0 keeps the index usable in
        // fillWithData.
        if (defaultSeverityIndex < 0) {
            defaultSeverityIndex = 0;
        }
        // These start empty so that the add loops in fillWithData do nothing for new items and for
        // the type not being edited.
        initialTaskAuditors = new ArrayList<Employee>();
        initialTaskCoexecutors = new ArrayList<Employee>();
        initialProjectTeam = new ArrayList<Employee>();
        initialProjectAuditors = new ArrayList<Employee>();
        if (!isNew) {
            // Редактирование существующей задачи. Сразу заполняемся.
            if (isProject) {
                // Exactly one of task and project is non-null for an existing item; fillWithData
                // tests task != null to pick its branch.
                task = null;
                project = getHelper().getProjectDao().queryForId(projectId);
                taskOrProject = project;
                initialProjectAuditors = TaskProjectDaoHelper.getProjectAuditors(getHelper(), projectId);
                initialProjectTeam = TaskProjectDaoHelper.getProjectExecutors(getHelper(), projectId);
            } else {
                task = getHelper().getTaskDao().queryForId(taskId);
                taskOrProject = task;
                project = null;
                initialTaskAuditors = TaskProjectDaoHelper.getTaskAuditors(getHelper(), taskId);
                initialTaskCoexecutors = TaskProjectDaoHelper.getTaskExecutors(getHelper(), taskId);
            }
        }
    }

    private void fillWithData() {
        if (isNew) {
            if (initialResponsibleId > 0) {
                setResponsible(initialResponsibleId, initialResponsibleName);
            }
            if (initialSuperObjectId > 0) {
                setSuperTask(initialSuperObjectId, initialSuperObjectName, initialSuperObjectIsProject);
            }

            // severityId stays 0 when the list has no entry at the default index.
            severityId = 0;
            if (severityIds.size() > defaultSeverityIndex) {
                severityId = severityIds.get(defaultSeverityIndex);
            }
            severityPickerButton.setText(severityNames.get(defaultSeverityIndex));

            DatePickerHelper.setDateTime(this, deadlineDatePickerButton, deadlineTimePickerButton, null);
            DatePickerHelper.setDateTime(this, startDatePickerButton, startTimePickerButton, null);
            // A new item has no current status, and saveTask also ignores the radio group while
            // isNew.
            radioGroup.setVisibility(View.GONE);
        } else {
            taskNameText.setText(taskOrProject.getName());
            statementText.setText(taskOrProject.getStatement());
            setResponsible(taskOrProject.getResponsibleId(), taskOrProject.getResponsibleName());
            DatePickerHelper.setDateTime(this, deadlineDatePickerButton, deadlineTimePickerButton, taskOrProject.getDeadline());

            // A stored severity id of 0 falls back to matching the object's severity name against
            // severityNames.
            severityId = taskOrProject.getSeverityId();
            if (severityId == 0) {
                severityId = getSeverityId(taskOrProject.getSeverityName());
            }
            if (task != null) {
                // меняем параметры задачи
                deadlineInFireCheckBox.setChecked(taskOrProject.isUrgent(this));

                for (Employee employee : initialTaskAuditors) {
                    addAuditor(employee.getId(), employee.getName());
                }
                for (Employee employee : initialTaskCoexecutors) {
                    addCoexecutor(employee.getId(), employee.getName());
                }
                // A parent task takes precedence over a project; the isSuperProject flag passed
                // here lets gatherData rebuild the same kind of link.
                if (task.getSuperTask() != null) {
                    setSuperTask(task.getSuperTask().getId(), task.getSuperTaskName(), false);
                } else if (task.getProject() != null) {
                    setSuperTask(task.getProject().getId(), task.getProjectName(), true);
                }
            } else {
                // меняем параметры проекта
                severityPickerButton.setText(getSeverityName(severityId));

                for (Employee employee : initialProjectAuditors) {
                    addAuditor(employee.getId(), employee.getName());
                }
                for (Employee employee : initialProjectTeam) {
                    addTeamMember(employee.getId(), employee.getName());
                }
                if (project.getSuperProject() != null) {
                    setSuperTask(project.getSuperProject().getId(), project.getSuperProjectName(), true);
                }
                DatePickerHelper.setDateTime(this, startDatePickerButton, startTimePickerButton, project.getStart());

            }
            // The status list needs the loaded object's status and rights, so it is built only for
            // existing items.
            fillStatuses();
        }
    }

    @SuppressWarnings("unchecked")
    private void fillStatuses() {
        List<StatusData> statuses = new ArrayList<StatusData>();
        statuses.add(new StatusData(taskOrProject.getStatus(), getStatusName(taskOrProject.getStatus()), null));
        for (String action : actionStatusMap.keySet()) {
            String status = actionStatusMap.get(action);
            String statusName = getStatusName(status);
            if (taskOrProject.hasRight(action)
                    && !contains(statuses, statusName)) {
                statuses.add(new StatusData(status, statusName, action));
            }
        }
        Collections.sort(statuses, new Comparator<StatusData>() {
            @Override
            public int compare(StatusData s1, StatusData s2) {
                return s1.statusName.compareTo(s2.statusName);
            }
        });
        // Added after sorting, so the delete option always stays last.
        if(taskOrProject.hasRight("act_delete")){
            statuses.add(new StatusData(STATUS_DELETE, getStatusName(STATUS_DELETE), null));
        }

        // Clearing first keeps a repeated call from duplicating the buttons.
        radioGroup.removeAllViews();
        radioGroup.setVisibility(View.VISIBLE);

        for (StatusData statusData : statuses) {
            RadioButton rb = new RadioButton(this);
            rb.setTag(statusData);
            rb.setText(statusData.statusName);

            radioGroup.addView(rb);
            // Only the option whose status equals the current one starts checked; the delete
            // option's pseudo-status never matches.
            rb.setChecked(statusData.status.equals(taskOrProject.getStatus()));
        }

    }

    /**
     * Compares display names, not status codes, because two actions may map to the same status
     * text.
     */
    private static boolean contains(List<StatusData> statuses, String statusName) {
        for (StatusData statusData : statuses) {
            if (statusName.equals(statusData.statusName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The delete pseudo-status gets the plain delete string; other codes are rendered by
     * BaseTaskProject.getStatusText, which also takes isProject.
     */
    private String getStatusName(String status) {
        return status.equals(STATUS_DELETE)
                ? getString(R.string.delete)
                : BaseTaskProject.getStatusText(this, status, isProject);
    }

    /**
     * An id not in the list, such as 0 when no severity was chosen, gives an empty name.
     */
    private String getSeverityName(int severityId) {
        int index = severityIds.indexOf(severityId);
        return index >= 0 ? severityNames.get(index) : "";
    }

    /**
     * An index at or past the end of severityIds gives 0, the same value used for no severity.
     */
    private int getSeverityId(String name) {
        int index = Severity.findSeverityIndex(this, severityNames, name);
        return severityIds.size() > index ? severityIds.get(index) : 0;
    }

    /**
     * The casts must match the widget types in the task_edit layout.
     */
    private void findViews() {
        headerText = (TextView) findViewById(R.id.headerText);
        taskNameText = (TextView) findViewById(R.id.taskName);
        statementText = (TextView) findViewById(R.id.taskStatement);
        executorText = (TextView) findViewById(R.id.executor);
        executorDropdownButton = findViewById(R.id.executorDropdownButton);
        deadlineDatePickerButton = (Button) findViewById(R.id.deadlineDatePickerButton);
        deadlineTimePickerButton = (Button) findViewById(R.id.deadlineTimePickerButton);
        startDatePickerButton = (Button) findViewById(R.id.projectStartDatePickerButton);
        startTimePickerButton = (Button) findViewById(R.id.projectStartTimePickerButton);
        deadlineInFireCheckBox = (CheckBox) findViewById(R.id.deadlineInFireCheckbox);
        coexecutorPlusButton = findViewById(R.id.coexecutorPlusButton);
        coexecutorsTable = (ViewGroup) findViewById(R.id.coexecutorsTable);
        auditorPlusButton = findViewById(R.id.auditorPlusButton);
        auditorsTable = (ViewGroup) findViewById(R.id.auditorsTable);
        teamTable = (ViewGroup) findViewById(R.id.teamTable);
        teamPlusButton = findViewById(R.id.teamPlusButton);
        superTaskDropDown = findViewById(R.id.superTaskDropDown);
        superTasksTable = (ViewGroup) findViewById(R.id.superTasksTable);
        additionalSectionHeader = findViewById(R.id.additionalSectionHeader);
        additionalSection = findViewById(R.id.additionalSection);
        saveButton = findViewById(R.id.saveButton);
        cancelButton = findViewById(R.id.cancelButton);
        selectorButtonsPanel = findViewById(R.id.selectorButtonsPanel);
        startPanel = findViewById(R.id.startPanel);
        severityAndTeamPanel = findViewById(R.id.severityAndTeamPanel);
        coexecutorsPanel = findViewById(R.id.coexecutorsPanel);
        superTaskLabel = (TextView) findViewById(R.id.superTaskLabel);
        severityPickerButton = (Button) findViewById(R.id.severityPickerButton);
        radioGroup = (RadioGroup)findViewById(R.id.radiogroup);
    }

    private void initViews() {

        // The executor text and its dropdown button share one listener, so either opens the
        // employee chooser for the responsible person.
        View.OnClickListener showExecutorChooser = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmployeesListActivity.intentActivityAsChooser(TaskEditActivity.this, CHOOSE_EXECUTOR_REQUEST);
            }
        };
        executorText.setOnClickListener(showExecutorChooser);
        executorDropdownButton.setOnClickListener(showExecutorChooser);
        // Each plus button opens the same employee chooser with its own request code, and
        // onActivityResult sends the pick to the matching table.
        coexecutorPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmployeesListActivity.intentActivityAsChooser(TaskEditActivity.this,
                        CHOOSE_COEXECUTOR_REQUEST);
            }
        });
        auditorPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmployeesListActivity.intentActivityAsChooser(TaskEditActivity.this,
                        CHOOSE_AUDITOR_REQUEST);
            }
        });
        teamPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmployeesListActivity.intentActivityAsChooser(TaskEditActivity.this,
                        CHOOSE_TEAM_MEMBER_REQUEST);
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTask();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling returns RESULT_CANCELED and sends no request.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        DatePickerHelper.setupDatePicker(this, deadlineDatePickerButton);
        DatePickerHelper.setupTimePicker(this, deadlineTimePickerButton);
        DatePickerHelper.setupDatePicker(this, startDatePickerButton);
        DatePickerHelper.setupTimePicker(this, startTimePickerButton);
        // showDialog builds the dialog through onCreateDialog the first time it is shown.
        severityPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(SEVERITY_DIALOG);
            }
        });
        ViewsHelper.setupVisibilityToggling(additionalSectionHeader, additionalSection, false);
        // Ticking or clearing the urgent box sets severityId to the severity that
        // Severity.findSeverityIndex picks for that boolean, replacing any earlier pick; for tasks
        // the choice is saved as a severity name in gatherData.
        deadlineInFireCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                severityId = severityIds.get(Severity.findSeverityIndex(TaskEditActivity.this, severityNames, isChecked));
            }
        });
    }

    /**
     * Reads the chosen status option only for existing items with a checked button. The delete
     * pseudo-status sends DeleteTaskRequest and skips gatherData. Any other option passes its
     * action (null for the current status) to CreateUpdateTaskRequest along with isNew.
     */
    private void saveTask() {
        String action = null;
        boolean delete = false;
        if(!isNew && radioGroup.getCheckedRadioButtonId() != -1) {
            RadioButton rb = (RadioButton) findViewById(radioGroup.getCheckedRadioButtonId());
            StatusData statusData = (StatusData) rb.getTag();
            if (STATUS_DELETE.equals(statusData.status)) {
                delete = true;
            } else {
                action = statusData.action;
            }
        }
        if(delete){
            new DeleteTaskRequest(this, taskOrProject) {
                @Override
                protected void onFinish(Void result) {
                    // Both branches flag the task list, card and comment screens for refresh
                    // before closing; the delete branch does it in one call.
                    UpdateNotifier.setNeedsUpdating(TasksListActivity.class, TaskCardActivity.class, TaskCommentsActivity.class);
                    finish();
                }
            }.commit();
        } else {
            BaseTaskProject newTaskOrProject = gatherData();
            new CreateUpdateTaskRequest(this, newTaskOrProject, isNew, action) {
                @Override
                protected void onFinish(Void result) {
                    UpdateNotifier.setNeedsUpdating(TasksListActivity.class);
                    UpdateNotifier.setNeedsUpdating(TaskCommentsActivity.class);
                    UpdateNotifier.setNeedsUpdating(TaskCardActivity.class);
                    finish();
                }
            }.commit();
        }
    }

    @SuppressWarnings("unchecked")
    private BaseTaskProject gatherData() {
        BaseTaskProject taskOrProject;
        Task newTask = new Task();
        Project newProject = new Project();
        taskOrProject = newProject;
        if (isProject) {
            if (!isNew) {
                newProject.setId(project.getId());
                newProject.setOwnerId(project.getOwnerId());
                newProject.setCustomerId(project.getCustomerId());
                newProject.setDeadlineType(project.getDeadlineType());
            }
            newProject.setName(getText(taskNameText));
            newProject.setStatement(getText(statementText));
            newProject.setResponsibleId(responsibleId);
            newProject.setResponsibleName(getEmployeeName(responsibleId));
            newProject.setDeadline(DatePickerHelper.getDateTime(deadlineDatePickerButton, deadlineTimePickerButton));
            newProject.setStart(DatePickerHelper.getDateTime(startDatePickerButton, startTimePickerButton));
            newProject.setSeverityId(severityId);
            newProject.setProjectAuditors(getLinkedEmployees(auditors, ProjectAuditor.class));
            newProject.setProjectExecutors(getLinkedEmployees(projectTeam, ProjectExecutor.class));
            // The parent project is always set, using id 0 when none is chosen.
            newProject.setSuperProject(new Project(superTaskOrProjectId));
        } else {
            if (!isNew) {
                newTask.setId(task.getId());
                newTask.setOwnerId(task.getOwnerId());
                newTask.setCustomerId(task.getCustomerId());
                newTask.setDeadlineType(task.getDeadlineType());
                // An existing task keeps its stored severity id; the severity picked in the form
                // travels as a name through setSeverityName.
                newTask.setSeverityId(task.getSeverityId());
            }
            // Every saved task gets the current time as last activity and is marked outgoing.
            newTask.setLastActivity(new Date());
            newTask.setName(getText(taskNameText));
            newTask.setStatement(getText(statementText));
            newTask.setOutgoing(true);
            newTask.setResponsibleId(responsibleId);
            newTask.setResponsibleName(getEmployeeName(responsibleId));
            newTask.setDeadline(DatePickerHelper.getDateTime(deadlineDatePickerButton, deadlineTimePickerButton));
            newTask.setSeverityName(getSeverityName(severityId));
            newTask.updateIsUrgent(this);
            newTask.setTaskAuditors(getLinkedEmployees(auditors, TaskAuditor.class));
            newTask.setTaskExecutors(getLinkedEmployees(coexecutors, TaskExecutor.class));
            // The isSuperProject flag from the last setSuperTask call decides whether the parent
            // id becomes a project link or a parent-task link.
            if (isSuperProject) {
                newTask.setProject(new Project(superTaskOrProjectId));
            } else {
                newTask.setSuperTask(new Task(superTaskOrProjectId));
            }
        }
        // The local taskOrProject hides the field of the same name and here holds newProject.
        return !isProject ? newTask : taskOrProject;
    }

    /**
     * Returns null when the id is not in the local employee table, for example responsibleId 0.
     */
    private String getEmployeeName(int employeeId) {
        Employee employee = getHelper().getEmployeeDao().queryForId(employeeId);
        return employee != null ? employee.getName() : null;
    }

    /**
     * Creates one link object per id through ReflectionHelper.create. Task links get the loaded
     * task and project links the loaded project, both null for new items, and each employee is
     * built from its id alone. The id is cast from long to int.
     */
    private <T> Collection<T> getLinkedEmployees(List<Long> ids, Class<T> classType) {
        List<T> employees = new ArrayList<T>();
        for (long employeeId : ids) {
            T taskEmployee = ReflectionHelper.create(classType);

            if (TaskEmployeeLink.class.isAssignableFrom(classType)) {
                ((TaskEmployeeLink) taskEmployee).setTask(task);
                ((TaskEmployeeLink) taskEmployee).setEmployee(new Employee((int) employeeId));
            } else {
                ((ProjectEmployeeLink) taskEmployee).setProject(project);
                ((ProjectEmployeeLink) taskEmployee).setEmployee(new Employee((int) employeeId));
            }
            employees.add(taskEmployee);
        }
        return employees;
    }

    /**
     * Surrounding whitespace is trimmed, so a name of only spaces is sent as an empty string.
     */
    private String getText(TextView textView) {
        return textView.getText().toString().trim();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            int employeeId = extras.getInt(EmployeesListActivity.EMPLOYEE_ID);
            String employeeName = extras.getString(EmployeesListActivity.EMPLOYEE_NAME);
            int taskId = extras.getInt(TasksListActivity.TASK_ID);
            String taskName = extras.getString(TasksListActivity.TASK_NAME);
            boolean isSuperProject = extras.getBoolean(TasksListActivity.IS_PROJECT);
            switch (requestCode) {
                case CHOOSE_EXECUTOR_REQUEST:
                    setResponsible(employeeId, employeeName);
                    break;
                case CHOOSE_COEXECUTOR_REQUEST:
                    addCoexecutor(employeeId, employeeName);
                    break;
                case CHOOSE_TEAM_MEMBER_REQUEST:
                    addTeamMember(employeeId, employeeName);
                    break;
                case CHOOSE_AUDITOR_REQUEST:
                    addAuditor(employeeId, employeeName);
                    break;
                case CHOOSE_SUPER_TASK_REQUEST:
                    setSuperTask(taskId, taskName, isSuperProject);
                    break;
            }
        }
    }

    /**
     * Keeps at most one row in superTasksTable: an existing itemValue view is reused and only
     * renamed. The minus button removes the row and resets the id to 0 but leaves isSuperProject
     * as it was; the next call builds a new row.
     */
    private void setSuperTask(int taskId, String taskName, boolean isSuperProject) {
        superTaskOrProjectId = taskId;
        this.isSuperProject = isSuperProject;
        TextView nameText = (TextView) superTasksTable.findViewById(R.id.itemValue);
        if (nameText == null) {
            final View view = inflater.inflate(R.layout.task_edit_item_row, superTasksTable, false);
            superTasksTable.addView(view);
            nameText = (TextView) view.findViewById(R.id.itemValue);
            view.findViewById(R.id.itemMinusButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    superTasksTable.removeView(view);
                    superTaskOrProjectId = 0;
                }
            });
        }
        nameText.setText(taskName);
    }

    /**
     * The add methods differ only in the id list and table they pass to addEmployeeRow.
     */
    private void addCoexecutor(long id, String name) {
        addEmployeeRow(id, name, coexecutors, coexecutorsTable);
    }

    private void addTeamMember(long id, String name) {
        addEmployeeRow(id, name, projectTeam, teamTable);
    }

    private void addAuditor(long id, String name) {
        addEmployeeRow(id, name, auditors, auditorsTable);
    }

    /**
     * An id already in the list is ignored, so picking the same employee twice adds one row. The
     * row keeps its id as a tag.
     */
    private void addEmployeeRow(final long id, String name, final List<Long> ids, final ViewGroup itemsContainer) {
        if (!ids.contains(id)) {
            ids.add(id);
            final View view = inflater.inflate(R.layout.task_edit_item_row, itemsContainer, false);
            itemsContainer.addView(view);
            view.setTag(id);
            TextView nameText = (TextView) view.findViewById(R.id.itemValue);
            view.findViewById(R.id.itemMinusButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemsContainer.removeView(view);
                    // getTag returns Object, so remove(Object) runs and deletes the matching Long
                    // value rather than an element by position.
                    ids.remove(view.getTag());
                }
            });

            nameText.setText(name);
        }
    }

    /**
     * Stores the id for gatherData and shows the name; a name that is null leaves the field empty.
     */
    private void setResponsible(int employeeId, String employeeName) {
        responsibleId = employeeId;
        executorText.setText(employeeName);
    }

    /**
     * Opens the form for a new task: TASK_ID 0 makes loadData set isNew.
     */
    public static void intentActivity(final Context context) {
        intentActivity(context, 0, false);
    }

    /**
     * A positive id opens that task or project for editing; an id of 0 or less opens a new item of
     * the task type.
     */
    public static void intentActivity(final Context context, int taskOrProjectId, boolean isProject) {
        final Intent intent = new Intent(context, TaskEditActivity.class);
        intent.putExtra(isProject ? PROJECT_ID : TASK_ID, taskOrProjectId);
        context.startActivity(intent);
    }

    /**
     * Opens a new task with the responsible person preset; loadData looks the name up itself.
     */
    public static void intentActivityWithResponsible(final Context context, int responsibleId) {
        Intent intent = new Intent(context, TaskEditActivity.class);
        intent.putExtra(RESPONSIBLE_ID, responsibleId);
        context.startActivity(intent);
    }

    // Для задачи - это родительская задача
    // Для проекта - это может быть проект или задача
    public static void intentActivityWithSuperTaskOrProject(final Context context,
                                                    int superTaskOrProjectId, String superTaskOrProjectName, boolean isProject) {
        Intent intent = new Intent(context, TaskEditActivity.class);
        intent.putExtra(SUPER_OBJECT_ID, superTaskOrProjectId);
        intent.putExtra(SUPER_OBJECT_NAME, superTaskOrProjectName);
        intent.putExtra(SUPER_OBJECT_IS_PROJECT, isProject);
        context.startActivity(intent);
    }

    /**
     * Opens an existing task with input focus on the statement field.
     */
    public static void intentActivityEditTaskContent(final Context context, int taskId) {
        Intent intent = new Intent(context, TaskEditActivity.class);
        intent.putExtra(TASK_ID, taskId);
        intent.putExtra(FOCUS_CONTENT, true);
        context.startActivity(intent);
    }

    /**
     * Maps each right name to the status its action leads to; fillStatuses offers an action only
     * if the object has that right. Two pairs of actions share a target status, and HashMap
     * iteration order decides which of them is listed.
     */
    private static Map<String, String> actionStatusMap = new HashMap<String, String>();

    static {
        actionStatusMap.put("act_accept_task", "accepted");
        actionStatusMap.put("act_reject_task", "rejected");
        actionStatusMap.put("act_accept_work", "completed");
        actionStatusMap.put("act_reject_work", "accepted");
        actionStatusMap.put("act_done", "done");
        actionStatusMap.put("act_pause", "delayed");
        actionStatusMap.put("act_resume", "accepted");
        actionStatusMap.put("act_cancel", "cancelled");
        actionStatusMap.put("act_expire", "expired");
        actionStatusMap.put("act_renew", "assigned");
    }

    /**
     * One radio option: a status code, its display text and the action to send. The action is null
     * for the current status and for the delete option.
     */
    class StatusData {
        StatusData(String status, String statusName, String action) {
            this.status = status;
            this.statusName = statusName;
            this.action = action;
        }

        public final String status, statusName, action;
    }
}
