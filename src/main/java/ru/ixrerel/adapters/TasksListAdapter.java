/*
 * Binds tasks and projects to list rows, each row with an optional section header, colored name,
 * people line, deadline, status icon and tag chips. createView inflates a row and attaches a
 * ViewHolder as its tag. bindView later reads that holder back, so the holder must already be
 * present on any view passed to it. The adapter's flags (finished list, full view) and tag
 * collections are shared by every row. ViewHolder's static helpers for color and status icon take
 * all their inputs as arguments and keep no state.
 */
package ru.ixrerel.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.ixrerel.R;
import ru.ixrerel.adapters.helper.TaskGroupHelper;
import ru.ixrerel.helpers.CollectionUtils;
import ru.ixrerel.helpers.Format;
import ru.ixrerel.helpers.ViewsHelper;
import ru.ixrerel.model.BaseTaskProject;
import ru.ixrerel.model.Employee;
import ru.ixrerel.model.Project;
import ru.ixrerel.model.ProjectTag;
import ru.ixrerel.model.Task;
import ru.ixrerel.model.TaskTag;
import ru.ixrerel.storage.TagDaoHelper;

public class TasksListAdapter extends BaseArrayAdapter<BaseTaskProject> {
    /**
     * Task and project tag collections plus the id-to-name map, passed unchanged to every
     * ViewHolder and on to TagDaoHelper.findTags.
     */
    private final Collection<TaskTag> taskTags;
    private final Collection<ProjectTag> projectTags;
    private final Map<Integer,String> tags;
    private final Employee currentUser;
    private boolean isFinishedList;
    /**
     * Built with the list size at construction; it is not rebuilt when the list changes.
     */
    private TaskGroupHelper groupHelper;
    private boolean fullView;

    public TasksListAdapter(Context context, List<BaseTaskProject> objects, Collection<TaskTag> taskTags, Collection<ProjectTag> projectTags, Map<Integer,String> tags, Employee currentUser, boolean fullView) {
        super(context, objects);
        this.taskTags = taskTags;
        this.projectTags = projectTags;
        this.tags = tags;
        this.currentUser = currentUser;
        this.fullView = fullView;
        this.groupHelper = new TaskGroupHelper(context, objects.size());
    }

    @Override
    protected void bindView(View view, final BaseTaskProject task, int position) {
        // The cast relies on createView having stored a ViewHolder as the view's tag.
        bindTaskView(task, position, (ViewHolder) view.getTag(), groupHelper, getObjects());
    }

    private void bindTaskView(BaseTaskProject task, int position, ViewHolder holder, TaskGroupHelper groupHelper, List<BaseTaskProject> tasks) {
        // The header is set up for every row because recycled views may still show a header from
        // an earlier position.
        if (groupHelper != null) {
            groupHelper.setupHeader(tasks, position, task, holder.sectionHeader, holder.sectionHeaderText);
        } else {
            holder.sectionHeader.setVisibility(View.GONE);
        }
        // The isFinishedList flag here decides which status string gets the complete icon.
        holder.fillTaskLayout(task, isFinishedList);
        holder.switchFullShortView(fullView);
    }

    @Override
    public View createView(ViewGroup parent) {
        View v = getInflater().inflate(R.layout.tasks_list_item_with_header, parent, false);
        v.setTag(new ViewHolder(v, taskTags, projectTags, tags, currentUser, getContext()));
        return v;
    }

    /**
     * Unlike setFullView, this does not refresh the list, so the new value appears only as rows
     * are bound again.
     */
    public void setIsFinishedList(boolean isFinishedList) {
        this.isFinishedList = isFinishedList;
    }

    public void setFullView(boolean full){
        this.fullView = full;
        // Rebinds visible rows so switchFullShortView runs with the new flag.
        notifyDataSetChanged();
    }

    /**
     * Caches a row's child views once per inflated row, along with the tag data and current user
     * needed to fill them. Every fill overwrites text, color, visibility and tags, so a recycled
     * row keeps nothing from its previous item.
     */
    public static class ViewHolder {
        public View sectionHeader, container;
        public TextView sectionHeaderText;
        public TextView taskName, taskProjectName, taskResponsibleAndOwner, taskDeadline;
        public ImageView favorite, status;
        public LinearLayout tagsContainer;
        private final Collection<TaskTag> taskTags;
        private final Collection<ProjectTag> projectTags;
        private final Map<Integer, String> tags;
        private final Employee currentUser;
        private final Context context;
        private final LayoutInflater layoutInflater;
        public View tagsScrollView;
        public View bottomContainer;

        public ViewHolder(View v, Collection<TaskTag> taskTags, Collection<ProjectTag> projectTags, Map<Integer, String> tags, Employee currentUser, Context context) {
            this.taskTags = taskTags;
            this.projectTags = projectTags;
            this.tags = tags;
            this.currentUser = currentUser;
            this.context = context;
            layoutInflater = (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            sectionHeader = v.findViewById(R.id.section_header);
            container = v.findViewById(R.id.section_container);
            sectionHeaderText = (TextView) v.findViewById(R.id.section_header_text);
            taskName = (TextView) v.findViewById(R.id.task_name);
            taskResponsibleAndOwner = (TextView) v.findViewById(R.id.task_responsible_and_owner);
            taskDeadline = (TextView) v.findViewById(R.id.task_deadline);
            favorite = (ImageView) v.findViewById(R.id.imageview_tasks_item_favorite);
            status = (ImageView) v.findViewById(R.id.imageview_tasks_item_status);
            taskProjectName = (TextView) v.findViewById(R.id.task_project_name);
            tagsContainer = (LinearLayout) v.findViewById(R.id.tags_layout);
            tagsScrollView = v.findViewById(R.id.tags_scroll_view);
            bottomContainer = v.findViewById(R.id.bottom_container);
        }

        public void switchFullShortView(boolean full){
            // One flag shows or hides both the responsible/owner line and the bottom container
            // together.
            ViewsHelper.setVisibility(full, taskResponsibleAndOwner, bottomContainer);
        }

        /**
         * Uses the default where "completed" gets the complete icon and "done" does not.
         */
        public void fillTaskLayout(BaseTaskProject task) {
            fillTaskLayout(task, false);
        }

        public void fillTaskLayout(BaseTaskProject task, boolean isCompletedList) {
            taskName.setText(task.getName());
            // Tasks and projects use different text styles, so a reused row can switch between
            // them.
            taskName.setTextAppearance(context, (task instanceof Task) ? R.style.list_item_task_name : R.style.list_item_project_name);
            taskResponsibleAndOwner.setText(getResponsibleAndOwner(task));

            setTaskColor(container, taskName, context, task);
            taskDeadline.setText(formatDeadline(task.getDeadline()));
            favorite.setVisibility(task.isFavorite() ? View.VISIBLE : View.GONE);
            Drawable statusIcon = getStatusIcon(context, task, isCompletedList);
            status.setVisibility(statusIcon != null ? View.VISIBLE : View.GONE);
            status.setImageDrawable(statusIcon);

            // This runs before the tag block below, because that block reads the project-name text
            // these overloads set.
            if (task instanceof Task) {
                fillTaskLayout((Task) task);
            } else if (task instanceof Project) {
                fillTaskLayout((Project) task);
            }

            // With tags, the project name is capped at 90dp and wraps its content, so the tag
            // strip gets the rest of the row. Without tags, it takes the remaining width by weight
            // 1. The tag scroll view is then hidden only when the project name has text, and shown
            // otherwise.
            boolean anyTag = fillTags(task);
            if (anyTag) {
                taskProjectName.setMaxWidth(ViewsHelper.convertDpToPixel(90, context));
                taskProjectName.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ViewsHelper.setVisibility(true, tagsScrollView);
            } else {
                taskProjectName.setMaxWidth(Integer.MAX_VALUE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.weight = 1.0f;
                taskProjectName.setLayoutParams(params);
                if (taskProjectName.getText().length() > 0) {
                    ViewsHelper.setVisibility(false, tagsScrollView);
                } else  {
                    ViewsHelper.setVisibility(true, tagsScrollView);
                }
            }
        }

        private String formatDeadline(Date deadline) {
            // Date and time when the deadline has a time part, otherwise date only.
            return Format.isTimeSet(deadline) ? Format.formatDateTime(deadline, context) : Format.formatDate(deadline, context);
        }

        /**
         * Status checks come before urgency. "completed" gets the complete icon only outside a
         * completed list, and "done" only inside one. "inprocess" gets the progress icon.
         * Otherwise an urgent item gets the fire icon. In any other case the result is null, and
         * the caller hides the icon view.
         */
        public static Drawable getStatusIcon(Context context, BaseTaskProject task, boolean isCompletedList) {
            int resId = 0;
            if ((task.getStatus().equals("completed") && !isCompletedList) || (task.getStatus().equals("done") && isCompletedList)) {
                resId = R.drawable.icon_complete;
            } else if (task.getStatus().equals("inprocess")) {
                resId = R.drawable.icon_in_progress;
            } else if (task.isUrgent(context)) {
                resId = R.drawable.icon_fire;
            }

            return resId == 0 ? null : context.getResources().getDrawable(resId);
        }

        /**
         * The responsible name is bold and goes first, followed by the owner. Both names are
         * HTML-encoded before being wrapped in markup, so characters in a name are not read as
         * tags. Example: if the current user is responsible and the owner is X, the result is the
         * uppercased "me" string in bold, then ", X". When the responsible name is empty, only the
         * owner is shown, and an owner "me" is uppercased instead.
         */
        private CharSequence getResponsibleAndOwner(BaseTaskProject task) {
            String responsible = getNameOrMe(task.getResponsibleId(), task.getResponsibleName(), true);
            String owner = getNameOrMe(task.getOwnerId(), task.getOwnerName(), responsible.length() == 0);
            String responsibleHtml = "<b>" + TextUtils.htmlEncode(responsible) + "</b>";
            String ownerHtml = TextUtils.htmlEncode(owner);
            return Html.fromHtml(responsible.length() == 0 ? ownerHtml : CollectionUtils.join(", ", responsibleHtml, ownerHtml));
        }

        /**
         * The id is compared with the current user's id. A match swaps the name for the localized
         * "me" string, uppercased when requested. With no current user, the given name is returned
         * unchanged.
         */
        private String getNameOrMe(int employeeId, String employeeName, boolean capitalizedMe) {
            if (currentUser != null && currentUser.getId() == employeeId) {
                employeeName = container.getContext().getString(R.string.me);
                if (capitalizedMe) {
                    employeeName = employeeName.toUpperCase();
                }
            }
            return employeeName;
        }

        private boolean fillTags(BaseTaskProject task) {
            boolean result = false;
            // Chips from the previous binding are cleared first; otherwise a recycled row would
            // accumulate tags.
            tagsContainer.removeAllViews();
            List<String> tagsNames = TagDaoHelper.findTags(task, taskTags, projectTags, tags);
            int textViewMaxWidth = ViewsHelper.convertDpToPixel(220, context);
            // Each tag name inflates one chip, capped at 220dp wide.
            for (String tag : tagsNames) {
                TextView tagText = (TextView) layoutInflater.inflate(R.layout.tag, tagsContainer, false);
                tagText.setMaxWidth(textViewMaxWidth);
                tagsContainer.addView(tagText);
                tagText.setText(tag);
            }

            if (tagsNames.size() > 0) {
                result = true;
            }

            return result;
        }

        private void fillTaskLayout(Task task) {
            // Hidden for a null or empty project name. The text is still set, so the tag layout
            // check later sees an empty length.
            taskProjectName.setVisibility(task.getProjectName() != null && !task.getProjectName().equals("") ? View.VISIBLE : View.GONE);
            taskProjectName.setText(task.getProjectName());
        }

        /**
         * The plain background is applied first, so a row reused from a gray item is reset.
         * Overdue takes priority and gives red text. "accepted" gives blue text. "completed",
         * "delayed" or "cancelled" give black text on the gray background. Any other status gives
         * green text.
         */
        public static void setTaskColor(View container, TextView taskName, Context context, BaseTaskProject task) {
            String status = task.getStatus();
            Resources resources = context.getResources();
            container.setBackgroundDrawable(resources.getDrawable(R.drawable.item_background));
            if(task.getIsOverdue()) {
                taskName.setTextColor(resources.getColor(R.color.text_red));
            } else if ("accepted".equals(status)) {
                taskName.setTextColor(resources.getColor(R.color.text_blue));
            } else if ("completed".equals(status) || "delayed".equals(status) || "cancelled".equals(status)) {
                taskName.setTextColor(resources.getColor(R.color.text_black));
                container.setBackgroundDrawable(resources.getDrawable(R.drawable.item_background_gray));
            } else {
                taskName.setTextColor(resources.getColor(R.color.text_green));
            }
        }

        private void fillTaskLayout(Project itemData) {
            // Same rule as for tasks, but using the parent project's name.
            taskProjectName.setVisibility(itemData.getSuperProjectName() != null && !itemData.getSuperProjectName().equals("") ? View.VISIBLE : View.GONE);
            taskProjectName.setText(itemData.getSuperProjectName());
        }
    }
}
