/*
 * Fetches the candidate parent objects for a task or project as a foreground request with a
 * progress title, and wraps them in a Result. That Result has one id list for tasks and one for
 * projects.
 */
package ru.ixrerel.controller.requests;

import java.util.ArrayList;
import java.util.List;

import ru.ixrerel.R;
import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.controller.requests.base.ForegroundRequest;

public abstract class GetPossibleSuperObjectsRequest extends ForegroundRequest<GetPossibleSuperObjectsRequest.Result> {
    private final boolean onlyProjects;

    public GetPossibleSuperObjectsRequest(BaseActivity activity, boolean onlyProjects) {
        super(activity);
        this.onlyProjects = onlyProjects;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        setProgressTitle(R.string.getting_possible_superobjects);

    }

    @Override
    protected GetPossibleSuperObjectsRequest.Result doInBackground() throws ApiException {
        List<Integer> possibleSuperTasks = new ArrayList<Integer>();
        List<Integer> possibleSuperProjects = new ArrayList<Integer>();
        // This assignment replaces the empty list created above it, so the projects field always
        // holds whatever the API returns.
        possibleSuperProjects = getApi().getPossibleSuperTasks(onlyProjects);
        // If onlyProjects is false, both Result fields refer to the same returned list. If it is
        // true, taskIds stays the new empty list. For example, a call with true that returns [3,
        // 7] gives taskIds [] and projectIds [3, 7].
        if (!onlyProjects) possibleSuperTasks = possibleSuperProjects;
        return new Result(possibleSuperTasks, possibleSuperProjects);
    }

    /**
     * Result is a non-static inner class, so each instance keeps a reference to the request that
     * created it.
     */
    public class Result {
        public final List<Integer> taskIds;
        public final List<Integer> projectIds;

        public Result(List<Integer> taskIds, List<Integer> projectIds) {
            this.taskIds = taskIds;
            this.projectIds = projectIds;
        }
    }


}
