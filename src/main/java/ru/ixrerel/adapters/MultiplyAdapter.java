/*
 * Shows one mixed list of comments, tasks, projects and employees. Every row inflates a single
 * layout holding all three sub-layouts. Its holder wraps the view holders of the comments, tasks
 * and employees adapters, fills the one that fits the item's type and hides the other two. Section
 * headers come from FavoriteGroupHelper and are drawn into the task holder's header views. The
 * fullView flag, read at bind time, picks the long or short form.
 */
package ru.ixrerel.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.ixrerel.R;
import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.adapters.helper.EmployeeQuickActions;
import ru.ixrerel.adapters.helper.FavoriteGroupHelper;
import ru.ixrerel.adapters.helper.GroupHelper;
import ru.ixrerel.model.Attach;
import ru.ixrerel.model.BaseIdModel;
import ru.ixrerel.model.BaseTaskProject;
import ru.ixrerel.model.Comment;
import ru.ixrerel.model.Employee;
import ru.ixrerel.model.Project;
import ru.ixrerel.model.ProjectTag;
import ru.ixrerel.model.Task;
import ru.ixrerel.model.TaskTag;

public class MultiplyAdapter extends BaseArrayAdapter<BaseIdModel> {
	private final Employee currentUser;
	private List<TaskTag> taskTags;
   	private List<ProjectTag> projectTags;
   	private Map<Integer, String> tags;
	private boolean fullView;

   	private EmployeeQuickActions employeeQuickActions;
	private GroupHelper groupHelper;
	private List<BaseIdModel> itemDataList;
	private BaseActivity activity;

	public MultiplyAdapter(BaseActivity activity, List<BaseIdModel> objects, List<TaskTag> taskTags,
			List<ProjectTag> projectTags, Map<Integer, String> tags, Employee currentUser, boolean fullView) {
		super(activity, objects);
		this.activity = activity;
		this.taskTags = taskTags;
		this.projectTags = projectTags;
		this.tags = tags;
		this.currentUser = currentUser;
		this.fullView = fullView;

		this.employeeQuickActions = new EmployeeQuickActions(activity);
		// Sized to the initial item count; refresh resets it for each new list.
		this.groupHelper = new FavoriteGroupHelper(objects.size(), activity.getResources());
		// This is the same list ArrayAdapter holds, so after replaceObjects it already contains
		// the new items.
		this.itemDataList = objects;
	}

	@Override
	protected void bindView(View view, BaseIdModel itemData, int position) {
		MultiplyViewHolder holder = (MultiplyViewHolder) view.getTag();
		
		holder.showNeededLayout(itemData);
		
		// The header is set up after the content for every item type, using the task holder's
		// header views.
		groupHelper.setupHeader(itemDataList, position, itemData, holder.getHeaderLayout(), holder.getHeaderText());
	}

	@Override
	protected View createView(ViewGroup parent) {
		View v = getInflater().inflate(R.layout.multiply_list_item, parent, false);
		// Tag lists are handed over when the view is created. refresh fills the same lists, so
		// views created before it read the new tags.
		v.setTag(new MultiplyViewHolder(v, taskTags, projectTags, tags, currentUser));
		return v;
	}

	public void refresh(List<BaseIdModel> objects, List<TaskTag> taskTags,
   			List<ProjectTag> projectTags, Map<Integer, String> tags) {
		this.taskTags.clear();
		this.taskTags.addAll(taskTags);
		this.projectTags.clear();
		this.projectTags.addAll(projectTags);
		this.tags.clear();
		this.tags.putAll(tags);
		// The header states are worked out anew for the new items.
		groupHelper.resetCellStates(objects.size());
		replaceObjects(objects);
	}
 	
	public void setFullView(boolean fullView) {
		// Rebinding through notifyDataSetChanged makes every visible row apply the new mode.
		this.fullView = fullView;
		notifyDataSetChanged();
	}

	public class MultiplyViewHolder {

		TaskCommentsAdapter.CommentsListViewHolder commentsViewHolder;
		EmployeesListAdapter.EmployeeListViewHolder employeesViewHolder;
		TasksListAdapter.ViewHolder taskViewHolder;

		/**
		 * Each wrapped holder looks up its own views in the same inflated row, so all three
		 * reference one view tree.
		 */
		public MultiplyViewHolder(View v, List<TaskTag> taskTags,
				List<ProjectTag> projectTags, Map<Integer, String> tags, Employee currentUser) {
			taskViewHolder = new TasksListAdapter.ViewHolder(v,
					taskTags, projectTags, tags, currentUser, getContext());
			commentsViewHolder = new TaskCommentsAdapter.CommentsListViewHolder(v, getContext());
			employeesViewHolder = new EmployeesListAdapter.EmployeeListViewHolder(v);
		}
		
		/**
		 * Comments are checked first, then tasks and projects together, then employees. An item of
		 * any other type leaves every container as it was.
		 */
		public void showNeededLayout(BaseIdModel itemData) {
		      
		      if (itemData instanceof Comment) { 
		    	  showCommentLayout((Comment) itemData);
		    	  
		      } else {
		    	  if (itemData instanceof Task || itemData instanceof Project){
			    	  showTaskProjectLayout((BaseTaskProject) itemData);
			      } else {
			    	  if (itemData instanceof Employee){
				    	  showEmployeeLayout((Employee) itemData);
				      }
			      }
		      }
		}

		private void showTaskProjectLayout(BaseTaskProject itemData) {
			taskViewHolder.fillTaskLayout(itemData);
	    	// The mode is applied after filling, on each bind, so recycled rows follow the current
	    	// fullView.
	    	taskViewHolder.switchFullShortView(fullView);
	    	
			taskViewHolder.container.setVisibility(View.VISIBLE);
			commentsViewHolder.container.setVisibility(View.GONE);
			employeesViewHolder.container.setVisibility(View.GONE);
		}

		private void showCommentLayout(Comment itemData) {
			// The attachments are passed as a new ArrayList copy of the comment's collection.
			commentsViewHolder.fillLayout(itemData, employeeQuickActions, new ArrayList<Attach>(itemData.getAttaches()), activity);
			commentsViewHolder.switchFullShortView(fullView);
			
			commentsViewHolder.container.setVisibility(View.VISIBLE);
			taskViewHolder.container.setVisibility(View.GONE);
			employeesViewHolder.container.setVisibility(View.GONE);
		}
		
		private void showEmployeeLayout(Employee itemData) {
			// Online status is always passed as false, so the online dot stays hidden in this
			// list.
			employeesViewHolder.fillEmployeeLayout(itemData, false);
			
			employeesViewHolder.container.setVisibility(View.VISIBLE);
			commentsViewHolder.container.setVisibility(View.GONE);
			taskViewHolder.container.setVisibility(View.GONE);	
		}


		public View getHeaderLayout() {
	         // Whatever the item type, the header views come from the task holder.
	         return taskViewHolder.sectionHeader;
        }

		public TextView getHeaderText() {
	         return taskViewHolder.sectionHeaderText;
        }
		
	}
}
