/*
 * Deletes a task or project on the server, then removes it and everything below it from the local
 * database. The local removal walks the locally loaded tree depth first, inside one batch call on
 * the task DAO.
 */
package ru.ixrerel.controller.requests;

import java.util.Iterator;
import java.util.concurrent.Callable;

import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.controller.requests.base.ForegroundRequest;
import ru.ixrerel.model.BaseTaskProject;
import ru.ixrerel.model.Project;
import ru.ixrerel.model.Task;

public abstract class DeleteTaskRequest extends ForegroundRequest<Void> {

    private final BaseTaskProject taskOrProject;

    public DeleteTaskRequest(BaseActivity activity, BaseTaskProject taskOrProject) {
        super(activity);
        this.taskOrProject = taskOrProject;
    }

    @Override
    protected Void doInBackground()
            throws ApiException {
        int id = taskOrProject.getId();
        if (taskOrProject.isProject()) {
            getApi().deleteProject(id);
        } else {
            getApi().deleteTask(id);
        }
        // The local deletes run only when the server delete did not throw, and callBatchTasks
        // groups them into one batch.
        getHelper().getTaskDao().callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                deleteWithChildren(taskOrProject);
                return null;
            }
        });
        return null;
    }

    /**
     * Children are deleted before their parent. Example: a project with one subproject and two
     * subtasks removes the subproject's tree, then both subtasks, then the project row.
     */
    private void deleteWithChildren(BaseTaskProject baseTaskProject) {
        if(baseTaskProject.isProject()) {
            Project project = (Project)baseTaskProject;
            Iterator<Project> piterator = project.getSubProjects().iterator();
            while (piterator.hasNext()) {
                Project subproject = piterator.next();
                deleteWithChildren(subproject);
            }
            Iterator<Task> titerator = project.getSubtasks().iterator();
            while (titerator.hasNext()) {
                Task subtask = titerator.next();
                deleteWithChildren(subtask);
            }
            // Rows are deleted by id, so the objects in memory are left as they are.
            getHelper().getProjectDao().deleteById(project.getId());
        } else {
            Task task = (Task)baseTaskProject;
            for(Task subtask : task.getSubTasks()) {
                deleteWithChildren(subtask);
            }
            getHelper().getTaskDao().deleteById(task.getId());
        }
    }

}
