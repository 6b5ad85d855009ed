/*
 * Shows one task or project as a card: name, status and deadline, tags, parent object, sub-items,
 * statement with checklist, attachments and the people involved, plus the action buttons the
 * object's status and rights allow. buildLayout reads the extras, inflates the layout and calls
 * refresh, which loads the object, checklist, tags and unread comment count and then runs
 * fillTaskCard and rebuilds the custom menu. Every fill method reads the shared baseTaskProject,
 * so it must be loaded before any of them run. Action buttons and employee choosers send requests;
 * a chosen employee comes back through onActivityResult. Switching the selector to comments
 * replaces this card with the comments screen.
 */
package ru.ixrerel.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import ru.ixrerel.IxrerelApplication;
import ru.ixrerel.R;
import ru.ixrerel.adapters.TasksListAdapter;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.api.utils.ApiHelper;
import ru.ixrerel.controller.requests.BaseTaskActivity;
import ru.ixrerel.controller.requests.CreateUpdateTaskRequest;
import ru.ixrerel.controller.requests.DelegateRequest;
import ru.ixrerel.controller.requests.GetEmployeesToDelegateRequest;
import ru.ixrerel.controller.requests.TaskActionRequest;
import ru.ixrerel.helpers.CompareHelper;
import ru.ixrerel.helpers.CustomDialog;
import ru.ixrerel.helpers.Format;
import ru.ixrerel.helpers.ListLayoutHelper;
import ru.ixrerel.helpers.SelectorButtonsHelper;
import ru.ixrerel.helpers.ViewsHelper;
import ru.ixrerel.model.Attach;
import ru.ixrerel.model.BaseTaskProject;
import ru.ixrerel.model.ChecklistItem;
import ru.ixrerel.model.Employee;
import ru.ixrerel.model.Project;
import ru.ixrerel.model.ProjectTag;
import ru.ixrerel.model.Task;
import ru.ixrerel.model.TaskTag;
import ru.ixrerel.storage.CommentDaoHelper;
import ru.ixrerel.storage.TagDaoHelper;
import ru.ixrerel.storage.TaskProjectDaoHelper;
import ru.ixrerel.widgets.CustomMenu;
import ru.ixrerel.widgets.CustomMenuItem;

/**
 * Card screen built on BaseTaskActivity, which supplies baseTaskProject, taskProjectId, isProject
 * and the request, database and menu plumbing used here.
 */
public class TaskCardActivity extends BaseTaskActivity {
	
	/**
	 * Height in dp of a dated version row inside an expanded attachment group; converted to pixels
	 * in addVersionedAttach.
	 */
	private static final int HALF_ITEM_HEIGHT_DP = 34;
	/**
	 * Dialog id passed to showDialog from the content long-press and matched in onCreateDialog.
	 */
	private static final int TASK_CONTENT_CONTEXT_DIALOG = 1;
	
	/**
	 * The two request codes tell onActivityResult whether the chosen employee is a delegate target
	 * or the new responsible person.
	 */
	private static final int CHOOSE_EMPLOYEE_TO_DELEGATE_REQUEST = 1000001;
	private static final int CHOOSE_EMPLOYEE_TO_EDIT_REQUEST = 1000002;
	
	/**
	 * Menu item ids; each is stored in its CustomMenuItem and matched again in
	 * onCustomMenuClicked.
	 */
	private static final int CREATE_TASK = 0;
	private static final int COMMENTS = 1;
	private static final int EDIT = 2;
	private static final int SEARCH = 3;
	private static final int REFRESH = 4;
	private static final int EXPAND_COLLAPSE = 5;
	/**
	 * Shared template of all menu items; prepareCustomMenu copies it into a new list each time, so
	 * removing EDIT never changes this array.
	 */
	private static CustomMenuItem[] allMenuItems = new CustomMenuItem[] {
		new CustomMenuItem(R.string.create_task, R.drawable.menu_add, CREATE_TASK),
		new CustomMenuItem(R.string.comments, R.drawable.menu_comments, COMMENTS),
		new CustomMenuItem(R.string.edit, R.drawable.menu_edit, EDIT),
		new CustomMenuItem(R.string.search, R.drawable.menu_search, SEARCH),
		new CustomMenuItem(R.string.refresh, R.drawable.menu_refresh, REFRESH),
		new CustomMenuItem(R.string.collapsed, R.drawable.menu_collapsed, EXPAND_COLLAPSE),
	};
	
	/**
	 * Renders the statement and checklist as HTML built in prepareStatementHtml.
	 */
	private WebView taskContextWebView;
	private LayoutInflater layoutInflater;
	/**
	 * Adds rows to the list sections and fills employee rows; its label depends on whether the
	 * card shows a project or a task.
	 */
	private ListLayoutHelper listLayoutHelper;
	/**
	 * Rebuilt on every successful refresh; null until the first one.
	 */
	private CustomMenu customMenu;
	private ViewGroup rootLayout;
	/**
	 * Holds the table of action buttons that initActions rebuilds from scratch each time.
	 */
	private ViewGroup taskActionButtonsWrapper;
	
	/**
	 * Name of the one attachment group whose versions are listed; null keeps every group
	 * collapsed.
	 */
	private String attachNameGroup = null;
	/**
	 * True while the comments side of the selector is chosen; starts true so onResume shows the
	 * unread counter.
	 */
	private boolean isSelectorLeft = true;
	/**
	 * False during the refresh made from buildLayout and true afterwards; passed to loadObject and
	 * the cached-data lookups.
	 */
	private boolean isLayoutOk = false;
	
	/**
	 * Tag map from the application cache, handed to TagDaoHelper to turn the object's tags into
	 * display strings.
	 */
	private Map<Integer, String> tags;
	/**
	 * Must be loaded before fillTaskCard, because fillTaskContent and getChecklistHtml read its
	 * size without a null check.
	 */
	private List<ChecklistItem> checklistItems;
	/**
	 * Drives the counter on the comments selector button; zero hides the counter.
	 */
	private int unreadCommentsCount;
	
	@Override
	protected void buildLayout() {
		Log.d("777", "--- 30 --------------");
		// Keeps the screen on while the card is open.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		layoutInflater = getLayoutInflater();
		
		Bundle extras = getIntent().getExtras();
		// The id is put into the intent as a long and narrowed to int here.
		taskProjectId = (int) extras.getLong(SUBJECT_ID);
		isProject = extras.getBoolean(IS_PROJECT);
		setTopLeftButtonTextRes(extras.getInt(TOP_LEFT_BUTTON_TEXT_RES));
		// Needs isProject, so it runs after the extras are read.
		listLayoutHelper = new ListLayoutHelper(this, isProject ? R.string.project : R.string.task);
		
		setContentView(R.layout.task_card);
		findViews();
		initViews();
		
		BaseTaskProject lastTaskProject = IxrerelApplication.getLastTaskProject(taskProjectId, isProject, true);
		if(lastTaskProject == null) {
			// Asks the server only when nothing is cached; refresh runs next in both cases, so the
			// card is filled from local data whenever it is present.
			refreshFromServer();
		}
		refresh();
		
		// Set after the first refresh so that later refreshes pass true to loadObject and the
		// cache lookups.
		isLayoutOk = true;
		Log.d("777", "--- 39");
	}
	
	/**
	 * Must run after setContentView, since the views come from the inflated task_card layout.
	 */
	private void findViews() {
		rootLayout = (ViewGroup) findViewById(R.id.task_brief_layout);
		taskActionButtonsWrapper = (ViewGroup) findViewById(R.id.task_action_buttons_wrapper);
		taskContextWebView = (WebView) findViewById(R.id.textview_task_content);
	}
	
	/**
	 * Projects get no long-press; for tasks the handler consumes the long-press and opens the
	 * content menu only with the "act_edit" right.
	 */
	private void initViews() {
		taskContextWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		taskContextWebView.getSettings().setDefaultFontSize(14);
		
		if(isProject == false) {
			taskContextWebView.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View view) {
					if(baseTaskProject.hasRight("act_edit")) {
						showDialog(TASK_CONTENT_CONTEXT_DIALOG);
					}
					return true;
				}
			});
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TASK_CONTENT_CONTEXT_DIALOG: {
				CustomDialog customDialog = new CustomDialog(this, R.string.task, R.array.task_content_context_menu);
				customDialog.setOnClickListener(new CustomDialog.Listener() {
					public void onClick(int menuItemNumber, int id) {
						if (menuItemNumber == 0) {
							TaskEditActivity.intentActivityEditTaskContent(TaskCardActivity.this, taskProjectId);
						}
					}
				});
				dialog = customDialog.getDialog();
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * Choosing the left (comments) button opens the comments screen and closes this card, so the
	 * two screens replace each other instead of stacking.
	 */
	private void changeSelector(boolean isChanged) {
		isSelectorLeft = isChanged;
		if(isSelectorLeft) {
			openComments();
		}
	}
	
	/**
	 * Passes on the same top-left label and asks for the no-animation start, then finishes this
	 * card.
	 */
	private void openComments() {
		TaskCommentsActivity.intentActivity(this, taskProjectId, isProject, getTopLeftButtonTextRes(), true);
		finish();
	}
	
	/**
	 * Order matters only at the end: initActions runs last and reads the status and rights of the
	 * same loaded object.
	 */
	private void fillTaskCard() {
		fillTags();
		fillSuperObject();
		fillObjectName();
		fillTimeCreated();
		fillDeadline();
		fillSubTasks();
		fillTaskContent();
		fillAttachments();
		fillTaskCustomer();
		fillTaskOwner();
		fillTaskResponsible();
		fillTaskExecutors();
		fillTaskAuditors();
		
		initActions();
	}
	
	/**
	 * Rebuilds the action buttons on each fill: inflates the full table, then removes every button
	 * the status or rights do not allow, and hides the wrapper when none are left.
	 */
	private void initActions() {
		taskActionButtonsWrapper.setVisibility(View.VISIBLE);
		taskActionButtonsWrapper.removeAllViews();
		
		// Inflated with attachToRoot false and added by hand, so the old table removed just above
		// is replaced, not kept next to the new one.
		TableLayout buttonsTable = (TableLayout) getLayoutInflater().inflate(R.layout.task_action_buttons, taskActionButtonsWrapper, false)
				.findViewById(R.id.task_actions_table);
		ViewGroup buttonsRow = (ViewGroup) buttonsTable.getChildAt(0);
		taskActionButtonsWrapper.addView(buttonsTable);
		
		String status = baseTaskProject.getStatus();
		// Delegate is offered for tasks in "assigned" or "accepted"; designate and cancel only for
		// rejected tasks; projects get none of the three.
		boolean showDelegate = !isProject && (status.equals("assigned") || status.equals("accepted"));
		boolean showDesignate = !isProject && status.equals("rejected");
		boolean showCancel = !isProject && status.equals("rejected");
		
		// A button survives only if both checks pass: first the status check below, then the right
		// check; for example a rejected task with "act_cancel" keeps cancel, while an accepted
		// task loses it.
		removeButtonIfNoRight(buttonsRow, showDelegate, R.id.button_delegate_task);
		removeButtonIfNoRight(buttonsRow, showDesignate, R.id.button_designate_task);
		removeButtonIfNoRight(buttonsRow, showCancel, R.id.button_cancel_task);
		
		removeButtonIfNoRight(buttonsRow, baseTaskProject.hasRight("act_done"), R.id.button_done_task);
		removeButtonIfNoRight(buttonsRow, baseTaskProject.hasRight("act_delegate"), R.id.button_delegate_task);
		// Designate is kept only with the "act_cancel" right, the same right that keeps the cancel
		// button.
		removeButtonIfNoRight(buttonsRow, baseTaskProject.hasRight("act_cancel"), R.id.button_designate_task);
		removeButtonIfNoRight(buttonsRow, baseTaskProject.hasRight("act_cancel"), R.id.button_cancel_task);
		
		// Accept or reject of the task appears only for "assigned" objects, accept or reject of
		// the work only for "done" ones; every other status removes all four.
		if(baseTaskProject.getStatus().equals("assigned")) {
			removeButtonIfNoRight(buttonsRow, false, R.id.button_accept_work);
			removeButtonIfNoRight(buttonsRow, false, R.id.button_reject_work);
			removeButtonIfNoRight(buttonsRow, baseTaskProject.hasRight("act_accept_task"), R.id.button_accept_task);
			removeButtonIfNoRight(buttonsRow, baseTaskProject.hasRight("act_reject_task"), R.id.button_reject_task);
		} else if(baseTaskProject.getStatus().equals("done")) {
			removeButtonIfNoRight(buttonsRow, baseTaskProject.hasRight("act_accept_work"), R.id.button_accept_work);
			removeButtonIfNoRight(buttonsRow, baseTaskProject.hasRight("act_reject_work"), R.id.button_reject_work);
			removeButtonIfNoRight(buttonsRow, false, R.id.button_accept_task);
			removeButtonIfNoRight(buttonsRow, false, R.id.button_reject_task);
		} else {
			removeButtonIfNoRight(buttonsRow, false, R.id.button_accept_work);
			removeButtonIfNoRight(buttonsRow, false, R.id.button_reject_work);
			removeButtonIfNoRight(buttonsRow, false, R.id.button_accept_task);
			removeButtonIfNoRight(buttonsRow, false, R.id.button_reject_task);
		}
		
		// Nothing in the row means no allowed action, so the whole button area is hidden.
		if(buttonsRow.getChildCount() == 0) {
			taskActionButtonsWrapper.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Removes the view with the given id from the row when hasRight is false and leaves the row
	 * unchanged otherwise.
	 */
	private void removeButtonIfNoRight(ViewGroup viewGroup, boolean hasRight, int viewId) {
		if(hasRight == false) {
			viewGroup.removeView(viewGroup.findViewById(viewId));
		}
	}

	/**
	 * Shows the object's tags as a vertical stack; a project uses its project tags and a task its
	 * task tags, while the other collection stays an empty list for TagDaoHelper.
	 */
	private void fillTags() {
		Collection<ProjectTag> projectTags = new ArrayList<ProjectTag>();
		Collection<TaskTag> taskTags = new ArrayList<TaskTag>();
		if(isProject) {
			projectTags = ((Project) baseTaskProject).getProjectTags();
		} else {
			taskTags = ((Task) baseTaskProject).getTaskTags();
		}
		
		ViewGroup tagsWrapper = (ViewGroup) findViewById(R.id.task_brief_tags_wrapper);
		ViewGroup tagsContainer = (ViewGroup) findViewById(R.id.task_brief_tags);
		// Cleared first because refresh may call this many times.
		tagsContainer.removeAllViews();
		
		List<String> tagsList = TagDaoHelper.findTags(baseTaskProject, taskTags, projectTags, tags);
		// An empty result hides the whole tags section, header included.
		if (tagsList.size() == 0) {
			tagsWrapper.setVisibility(View.GONE);
		} else {
			tagsWrapper.setVisibility(View.VISIBLE);

			boolean isFirstChild = true;
			for (String tagText : tagsList) {
				TextView tagView = (TextView) layoutInflater.inflate(R.layout.tag, tagsContainer, false);
				tagView.setText(tagText);
				// Lifts any width cap from the tag layout so long tag text is not cut at a fixed
				// width.
				tagView.setMaxWidth(Integer.MAX_VALUE);
				
				ViewGroup.LayoutParams layoutParams = tagView.getLayoutParams();
				// Every tag but the first gets new LinearLayout params copied from the inflated
				// ones with a 5-pixel top margin, which leaves the first tag's params untouched.
				if (isFirstChild == false) {
					layoutParams = new LinearLayout.LayoutParams(layoutParams);
					((LinearLayout.LayoutParams) layoutParams).topMargin = 5;
				} else {
					isFirstChild = false;
				}

				tagsContainer.addView(tagView, layoutParams);
			}
		}
	}

	/**
	 * Lists attachments sorted by name, so same-named files sit next to each other and form one
	 * group; a group shows one bold header, and only the group named by attachNameGroup also lists
	 * its dated versions.
	 */
	private void fillAttachments() {
		LinearLayout attachesLayout = (LinearLayout) findViewById(R.id.all_attaches_layout);
		ArrayList<Attach> attachCollection = new ArrayList<Attach>(baseTaskProject.getAttaches());
		// Names can be null; nullSafeCompare keeps the sort from failing on them.
		Collections.sort(attachCollection, new Comparator<Attach>() {
			public int compare(Attach arg0, Attach arg1) {
				return CompareHelper.nullSafeCompare(arg0.getName(), arg1.getName());
			}
		});
		
		View attachesSectionHeader = findViewById(R.id.attaches_section_header);
		View attachesSectionHeaderAlt = findViewById(R.id.attaches_section_header_alt);
		View attachesSectionHeaderAltWrapper = findViewById(R.id.attaches_section_header_alt_wrapper);
		
		if(attachCollection.size() > 0) {
			// Header visibility follows the full or compact view setting before the rows are
			// rebuilt.
			setupSectionHeaders(attachesSectionHeader, attachesSectionHeaderAlt, attachesSectionHeaderAltWrapper, attachesLayout);
				
			attachesLayout.removeAllViews();
			Attach[] attaches = attachCollection.toArray(new Attach[] {});
			// attaches with the same name form one group; only the expanded group lists its versions
			boolean skipFlag = false;
			
			// Compares each attachment with the next; the last one has no next, so it is handled
			// after the loop. Example with names a, b, b, c and no expanded group: a is added, the
			// first b adds a collapsed header and sets skipFlag, the second b is skipped, then c
			// is added after the loop.
			for(int i = 0; i < attaches.length - 1; i++) {
				String currentAttachName = CompareHelper.nullSafe(attaches[i].getName());
				String nextAttachName = CompareHelper.nullSafe(attaches[i + 1].getName());
				
				// Start or middle of a run of equal names; skipFlag is true after the first of
				// them, so the header is added only once per run.
				if (currentAttachName.equals(nextAttachName)) {
					
					// With attachNameGroup "b" in the example, the first b adds an expanded header
					// plus its own version row, and every later b adds only a version row.
					if (currentAttachName.equals(attachNameGroup)) {
						
						if(skipFlag == false) {
							View commonAttachLayout = addAttachView(attachesLayout, currentAttachName, attaches[i].getUrl());
							setExpanded(commonAttachLayout);
							addVersionedAttach(attachesLayout, attaches[i]);
						} else {
							addVersionedAttach(attachesLayout, attaches[i]);
						}
						
					} else {
						
						if(skipFlag == false) {
							View commonAttachLayout = addAttachView(attachesLayout, currentAttachName, attaches[i].getUrl());
							setExpandable(commonAttachLayout, currentAttachName);
						}
						
					}
					
					skipFlag = true;
				} else {
					
					// Last member of a run, or a lone file: in the expanded group it adds one more
					// version row; otherwise a lone file (skipFlag false) gets a plain row and the
					// end of a collapsed run adds nothing.
					if (currentAttachName.equals(attachNameGroup)) {
						addVersionedAttach(attachesLayout, attaches[i]);
					} else {
						if(skipFlag == false) {
							addAttachView(attachesLayout, currentAttachName, attaches[i].getUrl());
						}
					}
					
					// Reset so the next name starts a new run.
					skipFlag = false;
				}
			}
			
			// Closes the final run by the same rules; a single attachment never enters the loop
			// and is added here as a plain row.
			String currentAttachName = CompareHelper.nullSafe(attaches[attaches.length-1].getName());
			if(currentAttachName.equals(attachNameGroup)) {
				addVersionedAttach(attachesLayout, attaches[attaches.length-1]);
			} else if(skipFlag == false) {
				addAttachView(attachesLayout, currentAttachName, attaches[attaches.length-1].getUrl());
			}
			
		} else {
			attachesSectionHeader.setVisibility(View.GONE);
			attachesSectionHeaderAltWrapper.setVisibility(View.GONE);
			
			attachesLayout.setVisibility(View.GONE);
			attachesLayout.removeAllViews();
		}
	}

	/**
	 * Adds one dated row for a member of the expanded group: the label is the attach date and its
	 * download button fetches that version's url.
	 */
	private void addVersionedAttach(LinearLayout attachesLayout, Attach currentAttach) {

		String attachDate = Format.formatDateTime(currentAttach.getAttachDate(), this);
		View expandableAttachLayoutView = layoutInflater.inflate(R.layout.attach_item, null);
		View attachLayoutView = expandableAttachLayoutView.findViewById(R.id.attach_container);
		
		addCommonAttach(attachesLayout, attachDate, currentAttach.getUrl(), attachLayoutView);
		
		// изменяем внешний вид для вложения, входящего в группу (версия от даты)
		View icon = attachLayoutView.findViewById(R.id.imageview_attach_item_icon);
		// INVISIBLE rather than GONE keeps the icon's space, so version rows stay aligned with the
		// header row above them.
		icon.setVisibility(View.INVISIBLE);
		// Version rows are given a fixed height of HALF_ITEM_HEIGHT_DP converted to pixels for
		// this screen.
		TableLayout.LayoutParams itemParam = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewsHelper.convertDpToPixel(HALF_ITEM_HEIGHT_DP, TaskCardActivity.this));
		attachLayoutView.setLayoutParams(itemParam);
		
	}
	
	/**
	 * Turns a group header into an expanded one: its button, taken from the view tag, now
	 * collapses all groups instead of downloading.
	 */
	private void setExpanded(View attachLayoutView) {
		ImageView expandButton = (ImageView) attachLayoutView.getTag();
		expandButton.setImageResource(R.drawable.button_dropdown_down);
		expandButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setExpandedAttachGroup(null);
			}
		});
	}
	
	/**
	 * Remembers which group is open and rebuilds the whole attachments section, so opening one
	 * group closes any other.
	 */
	private void setExpandedAttachGroup(String attachGroupName) {
		this.attachNameGroup = attachGroupName;
		fillAttachments();
	}
	
	/**
	 * Turns a group header into a collapsed one whose button opens that group; this replaces the
	 * download listener set by addCommonAttach.
	 */
	private void setExpandable(View attachLayoutView, final String attachName) {
		ImageView expandButton = (ImageView) attachLayoutView.getTag();
		expandButton.setImageResource(R.drawable.button_dropdown_right);
		expandButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setExpandedAttachGroup(attachName);
			}
		});
	}
	
	/**
	 * Adds a plain or group-header row with the name in bold and returns the row so callers can
	 * make it expandable.
	 */
	private View addAttachView(LinearLayout attachesLayout, String attachName, final String attachUrl) {
		// Inflated with no parent; only the inner attach_container is added to the list.
		View expandableAttachLayoutView = layoutInflater.inflate(R.layout.attach_item, null);
		View attachLayoutView = expandableAttachLayoutView.findViewById(R.id.attach_container);
		
		TextView attachNameView = (TextView) attachLayoutView.findViewById(R.id.textview_attach_name);
		attachNameView.setTypeface(null, Typeface.BOLD);
		
		addCommonAttach(attachesLayout, attachName, attachUrl, attachLayoutView);
		return attachLayoutView;
    }
	
    /**
     * Shared row setup: the name passes through Html.fromHtml, the expand-or-download button
     * downloads attachUrl, and that button is stored as the row's tag for setExpanded and
     * setExpandable to find.
     */
    private void addCommonAttach(LinearLayout attachesLayout, String attachName, final String attachUrl, View attachLayoutView) {
		TextView attachNameView = (TextView) attachLayoutView.findViewById(R.id.textview_attach_name);
		attachNameView.setText(Html.fromHtml(attachName));

		attachLayoutView.setBackgroundResource(R.drawable.attach_background);
		attachLayoutView.findViewById(R.id.imageview_attach_expand_or_download).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						ViewsHelper.downloadAttach(TaskCardActivity.this, attachUrl);
					}
				});
		
		View expandOrDownloadButton = attachLayoutView.findViewById(R.id.imageview_attach_expand_or_download);
		attachLayoutView.setTag(expandOrDownloadButton);
		listLayoutHelper.addViewToLayout(attachesLayout, attachLayoutView);

	}
    
    /**
     * Project team for projects and co-executors for tasks, read from the local database by object
     * id.
     */
    private void fillTaskExecutors() {
    	List<Employee> executorsList;
		if (isProject) {
			executorsList = TaskProjectDaoHelper.getProjectExecutors(getHelper(), baseTaskProject.getId());
		} else {
			executorsList = TaskProjectDaoHelper.getTaskExecutors(getHelper(), baseTaskProject.getId());
		}
    	listLayoutHelper.fillEmployees(
    			rootLayout, R.id.task_executors_section_header, R.id.task_executors_section_header_text,
    			R.id.linearlayout_task_executors, executorsList, isProject ? R.string.project_team : R.string.coexecutors, true);
    }
    
    /**
     * Auditors come from the local database by object id; the section header text is the same for
     * tasks and projects.
     */
    private void fillTaskAuditors() {
    	List<Employee> auditorsList;
    	if(isProject) {
    		auditorsList = TaskProjectDaoHelper.getProjectAuditors(getHelper(), baseTaskProject.getId());
    	} else {
    		auditorsList = TaskProjectDaoHelper.getTaskAuditors(getHelper(), baseTaskProject.getId());
    	}
    	
    	listLayoutHelper.fillEmployees(
    			rootLayout, R.id.task_auditors_section_header, R.id.task_auditors_section_header_text,
    			R.id.linearlayout_task_auditors, auditorsList, R.string.auditors, true);
    }
	
	/**
	 * Shows the customer from the name and id stored on the object itself, not from the employee
	 * table, and always without an avatar; an empty name hides the section.
	 */
	private void fillTaskCustomer() {
    	LinearLayout employeeContainer = (LinearLayout) findViewById(R.id.linearlayout_task_customer);
    	
    	View sectionHeader = findViewById(R.id.linearlayout_task_customer_section_header);
    	if(TextUtils.isEmpty(baseTaskProject.getCustomerName()) == false) {
    		sectionHeader.setVisibility(View.VISIBLE);
    		employeeContainer.setVisibility(View.VISIBLE);
    		
    		Employee customer = new Employee();
    		customer.setId(baseTaskProject.getCustomerId());
    		customer.setName(baseTaskProject.getCustomerName());
    		
    		listLayoutHelper.fillEmployee(customer, (LinearLayout)employeeContainer.findViewById(R.id.employee_list_item));
    		employeeContainer.findViewById(R.id.employee_list_item).findViewById(R.id.employee_avatar).setVisibility(View.GONE);
    	} else {
    		sectionHeader.setVisibility(View.GONE);
    		employeeContainer.setVisibility(View.GONE);
    	}
    	
    	// The customer row is made non-clickable in every case, even when the section is hidden.
    	View employeesListItem = findViewById(R.id.linearlayout_task_customer).findViewById(R.id.employee_list_item);
		employeesListItem.setClickable(false);
    }
	
    private void fillTaskResponsible() {
    	fillSingleEmployee(
    			R.id.linearlayout_task_responsible, R.id.linearlayout_task_responsible_section_header,
    			baseTaskProject.getResponsibleName(), baseTaskProject.getResponsibleId());
    }

	private void fillTaskOwner() {
    	fillSingleEmployee(
    			R.id.linearlayout_task_owner, R.id.linearlayout_task_owner_section_header,
    			baseTaskProject.getOwnerName(), baseTaskProject.getOwnerId());
    }
	
	/**
	 * Owner and responsible rows show the avatar by default.
	 */
	private void fillSingleEmployee(int layoutResId, int headerResId, String name, int id) {
		fillSingleEmployee(layoutResId, headerResId, name, id, true);
	}

	/**
	 * An empty name hides both header and row; otherwise the employee is loaded from the local
	 * employee table by id and shown in the row.
	 */
	private void fillSingleEmployee(int layoutResId, int headerResId, String name, int id, boolean withAvatar) {
		final LinearLayout employeeContainer = (LinearLayout) findViewById(layoutResId);
		
		View sectionHeader = findViewById(headerResId);
		if(TextUtils.isEmpty(name) == false) {
			sectionHeader.setVisibility(View.VISIBLE);
			employeeContainer.setVisibility(View.VISIBLE);
			
    		Employee employee = getHelper().getEmployeeDao().queryForId(id);
    		listLayoutHelper.fillEmployee(employee, (LinearLayout) employeeContainer.findViewById(R.id.employee_list_item));
    		employeeContainer.findViewById(R.id.employee_list_item).findViewById(R.id.employee_avatar)
    			.setVisibility(withAvatar ? View.VISIBLE : View.GONE);
		} else {
    		sectionHeader.setVisibility(View.GONE);
    		employeeContainer.setVisibility(View.GONE);
    	}
	}
    
    @SuppressWarnings("unchecked")
	private void fillSubTasks() {
    	LinearLayout subTasksLayout = (LinearLayout) findViewById(R.id.subtasks_layout);
		subTasksLayout.removeAllViews();
    	
		// A single ArrayList is filled through unchecked casts, which works because generic types
		// are erased at run time; its elements are all BaseTaskProject.
		List<? extends BaseTaskProject> subTasks = new ArrayList<BaseTaskProject>();
		if (baseTaskProject instanceof Task) {
			((List<Task>) subTasks).addAll(((Task) baseTaskProject).getSubTasks());
		} else {
			((List<Project>) subTasks).addAll(((Project) baseTaskProject).getSubProjects());
			((List<Task>) subTasks).addAll(((Project) baseTaskProject).getSubtasks());
		}
		fillSubTasksList(subTasksLayout, subTasks);
    }
    
    /**
     * Hides the whole section when there are no children; otherwise each child becomes a row that
     * opens its own card when tapped.
     */
    private <T extends BaseTaskProject> void fillSubTasksList(LinearLayout subtasksLayout, Collection<T> subTasks) {
		View subtasksSectionHeader = findViewById(R.id.subtasks_section_header);
		View subtasksSectionHeaderAlt = findViewById(R.id.subtasks_section_header_alt);
		View subtasksSectionHeaderAltWrapper = findViewById(R.id.subtasks_section_header_alt_wrapper);
		
		if(subTasks != null && subTasks.size() > 0) {
			setupSectionHeaders(subtasksSectionHeader, subtasksSectionHeaderAlt, subtasksSectionHeaderAltWrapper, subtasksLayout);
		} else {
			subtasksSectionHeader.setVisibility(View.GONE);
			subtasksSectionHeaderAltWrapper.setVisibility(View.GONE);
			subtasksLayout.setVisibility(View.GONE);
			return;
		}
		
		for(final T taskProject: subTasks) {
			LinearLayout subtaskView = (LinearLayout) layoutInflater.inflate(R.layout.subtask_item, null);
			
			TextView textViewSubtask = (TextView) subtaskView.findViewById(R.id.task_name);
			textViewSubtask.setText(taskProject.getName());
			
			subtaskView.setBackgroundResource(R.drawable.item_background);
			subtaskView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					openObject(taskProject.getId(), taskProject.isProject());
				}
			});
			listLayoutHelper.addViewToLayout(subtasksLayout, subtaskView);
		}
		
		subtasksLayout.invalidate();
    }
    
    /**
     * Full view shows the normal header and the content; compact view shows the alternative
     * header, which ViewsHelper wires to show and hide the content.
     */
    private void setupSectionHeaders(View sectionHeader, View sectionHeaderAlt, View sectionHeaderAltWrapper, View sectionContent) {
    	if(getApp().getTaskCardFullView() == true) {
    		sectionHeader.setVisibility(View.VISIBLE);
    		sectionHeaderAltWrapper.setVisibility(View.GONE);
    		sectionContent.setVisibility(View.VISIBLE);
		} else {
			sectionHeader.setVisibility(View.GONE);
    		sectionHeaderAltWrapper.setVisibility(View.VISIBLE);
			
			ViewsHelper.setupVisibilityToggling(
					sectionHeaderAlt, sectionContent, false, false);
		}
    }
    
    /**
     * Shows the statement section when the statement has non-blank text or the checklist has
     * items; the HTML is loaded with the account host as base URL so relative links and images in
     * the statement resolve against that server.
     */
    private void fillTaskContent() {
    	final String statement = baseTaskProject.getStatement();
    	View contentSectionHeader = findViewById(R.id.content_section_header);
		View contentSectionHeaderAlt = findViewById(R.id.content_section_header_alt);
		View contentSectionHeaderAltWrapper = findViewById(R.id.content_section_header_alt_wrapper);
		View contentLayout = findViewById(R.id.content_layout);
    	
    	if ((statement != null && statement.trim().length() > 0) || checklistItems.size() > 0) {
    		setupSectionHeaders(contentSectionHeader, contentSectionHeaderAlt, contentSectionHeaderAltWrapper, contentLayout);
		} else {
			contentSectionHeader.setVisibility(View.GONE);
			contentSectionHeaderAltWrapper.setVisibility(View.GONE);
			contentLayout.setVisibility(View.GONE);
    		return;
		}
    	
		String fullHost = ApiHelper.getFullHost(getSavedAccount());
		String baseUrl = "http://" + fullHost;
    	
		taskContextWebView.loadDataWithBaseURL(baseUrl, prepareStatementHtml(), "text/html", "UTF-8", null);
    }
    
    /**
     * Wraps the checklist and the statement in one UTF-8 page; the statement goes in as HTML as it
     * is, while checklist titles are escaped in getChecklistHtml.
     */
    private String prepareStatementHtml() {
    	return
    		"<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
    		"<html><body style=\"font-family: sans-serif; margin-bottom: 1.5em\">\n" +
    		getChecklistHtml() + "\n" +
    		baseTaskProject.getStatement() + "\n" +
    		"</body></html>";
    }
    
    /**
     * Builds a bulleted list from the checklist, skipping null items and items without a title;
     * done items are grey and struck through.
     */
    private String getChecklistHtml() {
    	if (checklistItems.size() == 0) {
			return "";
		} else {
			StringBuilder result = new StringBuilder();
			result.append("<ul style=\"padding-left: 1.3em; margin-bottom: 1.5em\">\n");
			
			for (ChecklistItem item : checklistItems) {
				if (item == null || item.getTitle() == null) {
					continue;
				}
				
				result.append("<li style=\"margin-bottom: 0.4em\">");
				result.append(item.isDone() ? "<span style=\"color: #999; text-decoration: line-through\">" : "<span>");
				result.append(TextUtils.htmlEncode(item.getTitle()));
				result.append("</span>");
				result.append("</li>\n");
			}
			result.append("</ul>\n");
			
			return result.toString();
		}
    }
	
    /**
     * A project shows its super-project; a task shows its project when it has one and its
     * super-task otherwise, matching the order openSuperObject uses.
     */
    private void fillSuperObject() {
    	if(isProject) {
    		fillSuperObject(((Project) baseTaskProject).getSuperProjectName(), R.string.super_project);
    	} else {
    		Task task = (Task) baseTaskProject;
    		if (task.getProject() != null) {
    			fillSuperObject(task.getProjectName(), R.string.project);
    		} else {
    			String superTaskName = task.getSuperTaskName();
    			fillSuperObject(superTaskName, R.string.super_task);
    		}
    	}
    }
    
    /**
     * Opens the same parent that fillSuperObject displayed, with the project taking precedence
     * over the super-task for tasks.
     */
    private void openSuperObject() {
    	if(isProject) {
    		Project superProject = ((Project) baseTaskProject).getSuperProject();
    		if(superProject != null) {
    			openObject(superProject.getId(), true);
    		}
    	} else {
    		Task task = (Task) baseTaskProject;
    		if(task.getProject() != null) {
    			openObject(task.getProject().getId(), true);
    		} else if(task.getSuperTask() != null) {
    			openObject(task.getSuperTask().getId(), false);
    		}
    	}
    }
	
	/**
	 * Opens another card on top of this one; its top-left label names the kind of object the user
	 * came from.
	 */
	private void openObject(int id, boolean objectIsProject) {
		TaskCardActivity.intentActivity(this, id, objectIsProject, isProject ? R.string.project : R.string.task, false);
	}
    
    /**
     * A null or blank name hides the parent section; the header text is still set, and the click
     * handler is attached only when a parent exists.
     */
    private void fillSuperObject(String name, int headerResId) {
    	boolean superObjectExists = (name != null && !name.trim().equals(""));
    	int visibility = superObjectExists ? LinearLayout.VISIBLE : LinearLayout.GONE;
    	findViewById(R.id.superobject_section_header).setVisibility(visibility);
    	
    	((TextView) findViewById(R.id.superobject_header_text)).setText(headerResId);
    	
    	LinearLayout section = (LinearLayout) findViewById(R.id.superobject_section);
    	section.setVisibility(visibility);
    	
    	if (superObjectExists) {
    		TextView nameTextView = (TextView) section.findViewById(R.id.superobject_name);
    		nameTextView.setText(name);

    		section.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					openSuperObject();
				}
			});
    	}
    }
    
	/**
	 * Shows the object name under a task or project header and colours the section with the tasks
	 * list adapter's helper.
	 */
	private void fillObjectName() {
		((TextView) findViewById(R.id.object_name_header_text)).setText(isProject ? R.string.project : R.string.task);
		
		LinearLayout section = (LinearLayout) findViewById(R.id.linearlayout_task_section);
		TextView taskName = (TextView) findViewById(R.id.textview_task_name);
		taskName.setText(baseTaskProject.getName() + "");
		TasksListAdapter.ViewHolder.setTaskColor(section, taskName, this, baseTaskProject);
	}
    
	private void fillTimeCreated() {
		((TextView) findViewById(R.id.task_create_date_header_text)).setText(isProject ? R.string.project_create_time : R.string.task_create_time);
		((TextView) findViewById(R.id.task_create_date)).setText(Format.formatDateTime(baseTaskProject.getTimeCreated(), this));
	}
	
	/**
	 * Fills the status line: status text, a fire icon only for urgent objects, and the formatted
	 * deadline or the "not set" text when the formatted value is empty.
	 */
	private void fillDeadline() {
		String formattedDeadline = Format.formatDateTime(baseTaskProject.getDeadline(), this);
		Drawable imageDrawable = baseTaskProject.isUrgent(this) ?
				getResources().getDrawable(R.drawable.icon_fire) : null;
		String statusText = BaseTaskProject.getStatusText(this, baseTaskProject.getStatus(), baseTaskProject.isProject());
		
		ViewGroup section = (ViewGroup) findViewById(R.id.deadline_section);
		((TextView) section.findViewById(R.id.task_status_text)).setText(statusText);
		((ImageView) section.findViewById(R.id.task_status_icon)).setImageDrawable(imageDrawable);
		
		boolean forecastExists = !TextUtils.isEmpty(formattedDeadline);
		TextView forecastView = (TextView) section.findViewById(R.id.textview_task_deadline);
		if (forecastExists) {
			forecastView.setText(formattedDeadline);
		} else {
			forecastView.setText(R.string.deadline_not_set);
		}
	}
	
	/**
	 * Delegate and designate open an employee chooser; every other button maps to an action
	 * string, the same string whose right kept the button visible, which TaskActionRequest sends
	 * for this object.
	 */
	public void onClickTaskAction(View view) {
		String action = null;
		switch(view.getId()) {
			case R.id.button_delegate_task:
				chooseEmployeeToDelegate();
				break;
				
			case R.id.button_designate_task:
				designate();
				break;
			case R.id.button_cancel_task:
				action = "act_cancel";
				break;
				
			case R.id.button_done_task:
				action = "act_done";
				break;
				
			case R.id.button_accept_work:
				action = "act_accept_work";
				break;
				
			case R.id.button_reject_work:
				action = "act_reject_work";
				break;
			case R.id.button_accept_task:
				action = "act_accept_task";
				break;
				
			case R.id.button_reject_task:
				action = "act_reject_task";
				break;
		}
		if(action != null) {
			new TaskActionRequest(this, getHelper(), taskProjectId, action, isProject).commit();
		}
	}
	
	/**
	 * Fetches the employee ids from the API in this call, drops the current responsible and the
	 * current user, then opens the chooser or shows an error if nobody remains.
	 */
	private void designate() {
		try {
			List<Integer> employeeIds = getApi().getEmployeeIds();
			// The cast to Object makes List.remove match by value; for ids [5, 7, 9] and
			// responsible 7 it removes 7, while remove(int) would treat 7 as an index.
			employeeIds.remove((Object) baseTaskProject.getResponsibleId());
			Employee currentUser = getCurrentUser();
			if (currentUser != null) {
				employeeIds.remove((Object) currentUser.getId());
			}
			if(employeeIds.size() == 0) {
				showError(R.string.no_employees_to_delegate);
			} else {
				EmployeesListActivity.intentActivityAsChooser(this, CHOOSE_EMPLOYEE_TO_EDIT_REQUEST, employeeIds);
			}
		} catch (ApiException e) {
			processException(e);
		}
	}
	
	/**
	 * Same filtering as designate, but the ids come from an asynchronous request and the chooser
	 * opens in its onFinish callback.
	 */
	private void chooseEmployeeToDelegate() {
		new GetEmployeesToDelegateRequest(this, taskProjectId) {
			@Override
			protected void onFinish(List<Integer> employeeIds) {
				employeeIds.remove((Object) baseTaskProject.getResponsibleId());
				Employee currentUser = TaskCardActivity.this.getCurrentUser();
				if (currentUser != null) {
					employeeIds.remove((Object) currentUser.getId());
				}
				if(employeeIds.size() == 0) {
					TaskCardActivity.this.showError(R.string.no_employees_to_delegate);
				} else {
					EmployeesListActivity.intentActivityAsChooser(TaskCardActivity.this, CHOOSE_EMPLOYEE_TO_DELEGATE_REQUEST, employeeIds);
				}
			}
		}.commit();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == RESULT_OK) {
			Bundle extras = intent.getExtras();
			int employeeId = extras.getInt(EmployeesListActivity.EMPLOYEE_ID);
			if (requestCode == CHOOSE_EMPLOYEE_TO_DELEGATE_REQUEST) {
				new DelegateRequest(this, taskProjectId, employeeId).commit();
			} else if (requestCode == CHOOSE_EMPLOYEE_TO_EDIT_REQUEST) {
				// Changing the responsible person edits the loaded object and saves it; once
				// saved, the list, comments and card screens are marked for update and this card
				// closes.
				baseTaskProject.setResponsibleId(employeeId);
				// The urgency goes out as it is stored, as the edit screen sends it.
				if (baseTaskProject instanceof Task) {
					((Task) baseTaskProject).updateIsUrgent(this);
				}
				new CreateUpdateTaskRequest(this, baseTaskProject, false, null) {
					@Override
					protected void onFinish(Void value) {
						UpdateNotifier.setNeedsUpdating(TasksListActivity.class);
						UpdateNotifier.setNeedsUpdating(TaskCommentsActivity.class);
						UpdateNotifier.setNeedsUpdating(TaskCardActivity.class);
						TaskCardActivity.this.finish();
					}
				}.commit();
			}
		}
	}
	
	@Override
	public void refresh() {
		Log.d("777", "--- REFRESH 1");
		if(loadObject(isLayoutOk)) {
			Log.d("777", "--- REFRESH 2");
			// Loaded before fillTaskCard because fillTags and fillTaskContent read these fields.
			checklistItems = IxrerelApplication.getLastChecklistItems(taskProjectId, isProject, isLayoutOk);
			tags = IxrerelApplication.getLastTags(isLayoutOk);
			unreadCommentsCount = CommentDaoHelper.getUnreadCount(getHelper(), baseTaskProject);
			updateCommentsCounter();
			fillTaskCard();
			prepareCustomMenu();
			prepareHeaderContextMenu();
			Log.d("777", "--- REFRESH 3");
		}
	}

	/**
	 * Only saved objects get the long-press menu on the name header.
	 */
	private void prepareHeaderContextMenu() {
		if(baseTaskProject.isSaved()) {
			View headerView = findViewById(R.id.textview_task_name);
			headerView.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View view) {
					showHeaderContextMenu();
					return true;
				}
			});
		}
	}

	/**
	 * Hides the previous menu before replacing it, removes EDIT without the "act_edit" right, and
	 * syncs the expand/collapse item with the stored view mode.
	 */
	private void prepareCustomMenu() {
		if(customMenu != null) {
			customMenu.hide();
		}
		
		ArrayList<CustomMenuItem> items = new ArrayList<CustomMenuItem>(Arrays.asList(allMenuItems));
		if (baseTaskProject.hasRight("act_edit") == false) {
			CustomMenu.removeItem(items, EDIT);
		}
		
		customMenu = new CustomMenu(this, items);
		updateExpandCollapseMenu(getApp().getTaskCardFullView());
	}

	@Override
	protected void onDbUpdated() {
		super.onDbUpdated();
		refresh();
	}
	
	@Override
	public void onCustomMenuClicked(int menuId, CustomMenu.MenuUpdater menuUpdater) {
		super.onCustomMenuClicked(menuId, menuUpdater);
		switch(menuId) {
			case CREATE_TASK:
				TaskEditActivity.intentActivity(this);
				break;
			case EDIT:
				TaskEditActivity.intentActivity(this, taskProjectId, isProject);
				break;
			case COMMENTS:
				openComments();
				break;
			case SEARCH:
				searchSpecifiedItems();
				break;
			case REFRESH:
				refreshFromServer();
				break;
			case EXPAND_COLLAPSE:
				// Flips the stored full-view setting and refills the card, which redraws every
				// section header in the new mode.
				boolean taskCardFullView = !getApp().getTaskCardFullView();
				getApp().setTaskCardFullView(taskCardFullView);
				refresh();
				updateExpandCollapseMenu(taskCardFullView);
				break;

		}
	}
	
	/**
	 * Needs a built customMenu, so it is only called after prepareCustomMenu.
	 */
	private void updateExpandCollapseMenu(boolean taskCardFullView) {
		CustomMenu.MenuUpdater menuUpdater = customMenu.getMenuUpdater(EXPAND_COLLAPSE);
		menuUpdater.setText(taskCardFullView ? R.string.collapsed : R.string.expanded);
		menuUpdater.setIcon(taskCardFullView ? R.drawable.menu_collapsed : R.drawable.menu_expanded);
	}
	
	@Override
	public void searchSpecifiedItems() {
		boolean canAddTask = false;
		boolean canAddComment = false;
		intentSearch(true, true, canAddTask, canAddComment);
	}
	
	/**
	 * Short form: never adds new-task flags and passes false for the update extra.
	 */
	public static void intentActivity(Context context, long taskProjectId, boolean isProject, int topLeftButtonTextRes, boolean slideUp) {
		Log.d("777", "--- 10 ---------------------------------");
		intentActivity(context, taskProjectId, isProject, topLeftButtonTextRes, slideUp, false, false);
		Log.d("777", "--- 19");
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
    	
		// Only the presence of the key is checked, so any value of NO_ANIMATION turns the
		// transition off.
		if(getIntent().getExtras().containsKey(NO_ANIMATION)) {
			overridePendingTransition(0, 0);
		}
		
		SelectorButtonsHelper.init(this, R.string.comments, isProject ? R.string.project : R.string.task,
				false, new SelectorButtonsHelper.Listener() {
					public void selectionChanged(boolean buttonIsLeft) {
						changeSelector(buttonIsLeft);
					}
				});

		if(isSelectorLeft == true) {
			updateCommentsCounter();
		}
	}
    
    /**
     * Zero hides the counter; any other count shows it with that number.
     */
    private void updateCommentsCounter() {
    	if(unreadCommentsCount == 0) {
			SelectorButtonsHelper.hideCounter(this);
		} else {
			SelectorButtonsHelper.showCounter(this);
			SelectorButtonsHelper.setCounterValue(this, unreadCommentsCount);
		}
    }
	
	/**
	 * Puts every value buildLayout reads into the intent; slideUp adds NO_ANIMATION, and
	 * flagActivityNewTask adds the new-task and multiple-task flags.
	 */
	public static void intentActivity(Context context, long taskProjectId, boolean isProject, int topLeftButtonTextRes, boolean slideUp, boolean flagActivityNewTask, boolean needRefresh) {
		Intent intent = new Intent(context, TaskCardActivity.class);
		intent.putExtra(SUBJECT_ID, taskProjectId);
		intent.putExtra(IS_PROJECT, isProject);
		intent.putExtra(TOP_LEFT_BUTTON_TEXT_RES, topLeftButtonTextRes);
		if(slideUp) {
			intent.putExtra(NO_ANIMATION, true);
		}
		intent.putExtra(NEED_UPDATE, needRefresh);
		if(flagActivityNewTask) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		}
		context.startActivity(intent);
		
		Log.d("777", "--- 29");
	}

	@Override
	protected CustomMenu getCustomMenu() {
		return customMenu;
	}
}
