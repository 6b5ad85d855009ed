/*
 * Sections tasks and projects by the date group each reports for a reference time, such as
 * overdue, today or yesterday. The header text comes from the selector's own Date, and separator
 * decisions come from this class's Date. Both are fixed at construction.
 */
package ru.ixrerel.adapters.helper;

import android.content.Context;

import java.util.Date;
import java.util.List;

import ru.ixrerel.R;
import ru.ixrerel.api.utils.ISelector;
import ru.ixrerel.model.BaseTaskProject;

public class TaskGroupHelper extends GroupHelper<BaseTaskProject, Integer> {

    private final Context context;
    /**
     * Groups are computed against this instant for the helper's whole life, so the helper must be
     * recreated to follow the clock.
     */
    private final Date now = new Date();

    public TaskGroupHelper(Context context, int cursorLength) {
        super(cursorLength, new ISelector<BaseTaskProject, Integer>() {
            private final Date now = new Date();

            @Override
            public Integer get(BaseTaskProject object) {
                return object.getGroup(now);
            }
        });
        this.context = context;
    }

    @Override
    protected String prepareHeaderValue(Integer dateCase) {
        String result;
        // Both "today" groups share one header; GROUP_OTHER and unknown values get "others". A null
        // value throws on unboxing.
        switch (dateCase) {
            case BaseTaskProject.GROUP_DEADLINE_OVERDUE:
                result = context.getString(R.string.deadline_exceed);
                break;
            case BaseTaskProject.GROUP_DEADLINE_TODAY:
            case BaseTaskProject.GROUP_LASTACT_TODAY:
                result = context.getString(R.string.day_today);
                break;
            case BaseTaskProject.GROUP_LASTACT_YESTERDAY:
                result = context.getString(R.string.day_yesterday);
                break;
            case BaseTaskProject.GROUP_OTHER:
            default:
                result = context.getString(R.string.deadline_others);
                break;
        }
        return result;
    }

    @Override
    protected boolean needsSeparatorImpl(List<BaseTaskProject> list, int position) {
        // Compares group codes rather than header text. GROUP_DEADLINE_TODAY followed by
        // GROUP_LASTACT_TODAY therefore gets a second "today" header.
        return list.get(position).getGroup(now) != list.get(position - 1).getGroup(now);
    }
}
