package ru.ixrerel.model;

/** Методы, определяющие действия, возможные над задачей (вычисляются на сервере) */
public class TaskAction {
    /** Может ли сотрудник редактировать базовые данные проекта */
    public static final String EDIT = "act_edit";

    /** Может ли сотрудник удалить проект */
    public static final String DELETE = "act_delete";

    /** Может ли сотрудник редактировать исполнителей задачи */
    public static final String EDIT_EXECUTORS = "act_edit_executors";

    /** Может ли сотрудник создавать подзадачи для указанной в запросе задачи */
    public static final String TASK_SUBTASK = "act_subtask";

    /** Может ли сотрудник создавать подзадачи для указанного в запросе проекта */
    public static final String PROJECT_SUBTASK = "act_create_task";

    /** Может ли сотрудник приостанавливать выполнение задачи */
    public static final String PAUSE = "act_pause";

    /** Может ли сотрудник возобновлять выполнение задачи */
    public static final String RESUME = "act_resume";

    /** Может ли сотрудник завершить задачу */
    public static final String DONE = "act_done";

    /** Может ли сотрудник просрочить задачу */
    public static final String EXPIRE = "act_expire";

    /** Может ли сотрудник делегировать задачу */
    public static final String DELEGATE = "act_delegate";

    /** Может ли сотрудник возобновить выполнения завершенной задачи */
    public static final String RENEW = "act_renew";

    /** Может ли сотрудник принять завершенную задачу как выполненную */
    public static final String ACCEPT_WORK = "act_accept_work";

    /** Может ли сотрудник отклонить завершение задачи */
    public static final String REJECT_WORK = "act_reject_work";

    /** Может ли сотрудник принять делегированную задачу к исполнению */
    public static final String ACCEPT_TASK = "act_accept_task";

    /** Может ли сотрудник отказаться от исполнения делегированной задачи */
    public static final String REJECT_TASK = "act_reject_task";

    /** Может ли сотрудник отменить выполнение задачи */
    public static final String CANCEL = "act_cancel";

    /** Может ли сотрудник преобразовать задачу в проект */
    public static final String CONVERT = "act_convert";
}
