/*
 * Shows a task's or project's comments and history items as one list sorted by creation time,
 * under a header card for the task. It also provides a compose box that grows when focused and
 * shrinks when the list is touched, and it sends new comments with attachments. The static
 * intentActivity overloads put the subject id, the project flag and an optional comment id into
 * the intent extras. buildLayout reads those extras, builds the list, and then either scrolls to a
 * comment, quotes it into the reply box, or jumps to the first unread comment. Every refresh
 * rebuilds the view models, the header, the unread counter and the options menu from the object
 * that loadObject provides. Unsent text is kept per subject id in the "WatchText" preferences and
 * cleared when a comment is sent.
 */
package ru.ixrerel.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import ru.ixrerel.R;
import ru.ixrerel.adapters.TaskCommentsAdapter;
import ru.ixrerel.adapters.TasksListAdapter;
import ru.ixrerel.adapters.helper.CommentViewModel;
import ru.ixrerel.api.utils.ISelector;
import ru.ixrerel.controller.requests.AddOrRemoveFromFavoriteRequest;
import ru.ixrerel.controller.requests.BaseTaskActivity;
import ru.ixrerel.controller.requests.CreateCommentRequest;
import ru.ixrerel.controller.requests.RefreshTaskRequest;
import ru.ixrerel.helpers.CollectionUtils;
import ru.ixrerel.helpers.CompareHelper;
import ru.ixrerel.helpers.CustomDialog;
import ru.ixrerel.helpers.KeyboardHelper;
import ru.ixrerel.helpers.SelectorButtonsHelper;
import ru.ixrerel.helpers.TextWatchHelper;
import ru.ixrerel.helpers.ViewsHelper;
import ru.ixrerel.model.Attach;
import ru.ixrerel.model.AttachesMap;
import ru.ixrerel.model.BaseTaskProject;
import ru.ixrerel.model.Comment;
import ru.ixrerel.model.Employee;
import ru.ixrerel.model.HistoryItem;
import ru.ixrerel.model.Project;
import ru.ixrerel.model.ProjectTag;
import ru.ixrerel.model.Task;
import ru.ixrerel.model.TaskTag;
import ru.ixrerel.storage.TagDaoHelper;
import ru.ixrerel.widgets.AttachesLayout;
import ru.ixrerel.widgets.CustomMenu;
import ru.ixrerel.widgets.CustomMenuItem;

public class TaskCommentsActivity extends BaseTaskActivity {

	public static void intentActivity(Context context, Comment comment,
			int topLeftButtonTextRes) {
		intentActivity(context, comment, topLeftButtonTextRes, false);
	}

	/**
	 * Passes reply as false, so the comment is only scrolled to, not quoted.
	 */
	public static void intentActivity(Context context, Comment comment,
			int topLeftButtonTextRes, boolean flagActivityNewTask) {
		intentActivity(context, comment, topLeftButtonTextRes,
				flagActivityNewTask, false);

	}

	/**
	 * With a null comment, only the button text is stored, so buildLayout reads the missing
	 * subject and comment ids as 0. REPLY is only written when true; a missing key reads back as
	 * false in buildLayout.
	 */
	public static void intentActivity(Context context, Comment comment,
			int topLeftButtonTextRes, boolean flagActivityNewTask,
			boolean reply) {
		Intent intent = new Intent(context, TaskCommentsActivity.class);
		if (comment != null) {
			intent.putExtra(SUBJECT_ID, comment.getSubjectId());
			intent.putExtra(IS_PROJECT, comment.isSubjectProject());
			intent.putExtra(COMMENT_ID, comment.getId());
			if (reply)
				intent.putExtra(REPLY, reply);
		}
		intent.putExtra(TOP_LEFT_BUTTON_TEXT_RES, topLeftButtonTextRes);
		// NEW_TASK together with MULTIPLE_TASK lets a caller without an activity context, or one
		// wanting a separate task, start this screen.
		if (flagActivityNewTask) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		}

		context.startActivity(intent);
	}

	public static void intentActivity(Context context, int id,
			boolean isProject, int topLeftButtonTextRes,
			boolean asActivityWithoutAnimation) {
		intentActivity(context, id, isProject, topLeftButtonTextRes,
				asActivityWithoutAnimation, false);
	}

	/**
	 * Opens the screen by raw subject id with no target comment, so it ends up on the first unread
	 * or the last comment. NO_ANIMATION is only checked for presence in onResume.
	 */
	public static void intentActivity(Context context, int id,
			boolean isProject, int topLeftButtonTextRes,
			boolean asActivityWithoutAnimation, boolean flagActivityNewTask) {
		Intent intent = new Intent(context, TaskCommentsActivity.class);
		intent.putExtra(SUBJECT_ID, id);
		intent.putExtra(IS_PROJECT, isProject);
		intent.putExtra(TOP_LEFT_BUTTON_TEXT_RES, topLeftButtonTextRes);
		if (asActivityWithoutAnimation) {
			intent.putExtra(NO_ANIMATION, true);
		}
		if (flagActivityNewTask) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		}

		context.startActivity(intent);
	}

	private static final String COMMENT_ID = "comment_id";
	private static final String REPLY = "reply";

	private static final int REQUEST_DIALOG_CODE = 1;
	private ListView listView;
	private EditText commentText;
	private View sendAttachButtons;
	private AttachesLayout attachesLayout;
	private int commentId;

	private BaseTaskProject taskProject;

	private TaskCommentsAdapter adapter;

	/**
	 * readCommentsShown is flipped by the show/hide button. While isUnreadCommentsMarked is true,
	 * scrolling, database updates and resume no longer mark visible comments as read.
	 */
	private boolean readCommentsShown, isUnreadCommentsMarked;

	private boolean reply;

	private Employee currentUser;

	private static final int ANIMATION_PERIOD = 300;
	/**
	 * These are static, so the compose box metrics captured by the first expandCollapse call are
	 * shared by every instance and are only read again while they are not positive.
	 */
	private static int initialHeight, initialMargin, minimalMargin;

	/**
	 * EDIT to REFRESH are ids for the options menu. MENU_* are paired by position with the entries
	 * of the comment context-menu string arrays when onPrepareContextMenu builds its list.
	 */
	private static final int EDIT = 0, TASK_SENSE = 1, CREATE_TASK = 2,
			SEARCH = 3, REFRESH = 4, MENU_REPLY = 0, MENU_QUOTE = 1,
			MENU_GOTO_EMPLOYEE = 2, MENU_DOWNLOAD_ATTACH = 3,
			MENU_ADD_REMOVE_TO_FAVORITES = 4;
	/**
	 * Shared by all instances; prepareCustomMenu copies it into a new list before removing items,
	 * so this array itself stays complete.
	 */
	private static CustomMenuItem[] allMenuItems = new CustomMenuItem[] {
			new CustomMenuItem(R.string.edit, R.drawable.menu_edit, EDIT),
			new CustomMenuItem(R.string.task_sense, R.drawable.menu_task_sense,
					TASK_SENSE),
			new CustomMenuItem(R.string.create_task, R.drawable.menu_add,
					CREATE_TASK),
			new CustomMenuItem(R.string.search, R.drawable.menu_search, SEARCH),
			new CustomMenuItem(R.string.refresh, R.drawable.menu_refresh,
					REFRESH), };
	private CustomMenu customMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void buildLayout() {
		isUnreadCommentsMarked = false;

		Bundle extras = getIntent().getExtras();
		// getInt and getBoolean return 0 and false for absent keys, so commentId is 0 when no
		// target comment was passed.
		taskProjectId = extras.getInt(SUBJECT_ID);
		isProject = extras.getBoolean(IS_PROJECT);
		commentId = extras.getInt(COMMENT_ID);
		reply = extras.getBoolean(REPLY);

		setTopLeftButtonTextRes(extras.getInt(TOP_LEFT_BUTTON_TEXT_RES));
		setContentView(R.layout.task_card_comments);
		commentText = (EditText) findViewById(R.id.edittext_taskcardcomments_create_comment);
		sendAttachButtons = findViewById(R.id.linearlayout_taskcardcomments_buttons);
		// The first call, with zero duration, makes the static fields record the layout's full
		// height, its right margin and its left margin (as the minimal margin) before the box is
		// shrunk below.
		expandCollapse(commentText, sendAttachButtons, false, 0);
		// Starts collapsed at two text lines, with the right margin reduced and the send/attach
		// buttons hidden, matching the state a collapse animation ends in.
		commentText.getLayoutParams().height = 2 * commentText.getLineHeight();
		((ViewGroup.MarginLayoutParams) commentText.getLayoutParams()).rightMargin = minimalMargin;
		sendAttachButtons.setVisibility(View.GONE);
		commentText.requestLayout();
		commentText
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						expandCollapse(hasFocus);
					}
				});
		// Returns false so the EditText still receives the touch and can take focus and place the
		// cursor.
		commentText.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				expandCollapse(true);
				return false;
			}
		});
		// The order matters: loadObject must run before buildCommentsListView, which checks
		// baseTaskProject to set up the context menu. refresh needs the list view to attach the
		// adapter, and the scroll searches the adapter that refresh fills.
		loadObject();
		buildCommentsListView();
		refresh();
		if (baseTaskProject != null && baseTaskProject.isSaved()) {
			runAsyncLoad();
		}
		scrollToCommentOrReply();

		// restore the unsent comment text saved for this task
		SharedPreferences watchTextPreferences = getSharedPreferences("WatchText", MODE_PRIVATE);
		// The watcher is added before the stored text is set, so restoring the draft also passes
		// through it. The key is the subject id, so each task or project has its own draft.
		commentText.addTextChangedListener(new TextWatchHelper(commentText,
				watchTextPreferences, String.valueOf(taskProjectId)));
		commentText.setText(watchTextPreferences.getString(String.valueOf(taskProjectId), ""));
	}

	/**
	 * Commits a RefreshTaskRequest for this subject in the background behind a progress dialog
	 * that cannot be cancelled. The dismiss is wrapped so that a dialog whose window is already
	 * gone does not throw.
	 */
	private void runAsyncRefreshTask() {
		new AsyncTask<Void, Void, Void>() {
			private ProgressDialog pg;

			@Override
			public void onPreExecute() {
				pg = new ProgressDialog(TaskCommentsActivity.this);
				pg.setMessage(getString(R.string.loading));
				pg.setIndeterminate(true);
				pg.setCancelable(false);
				pg.show();
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
				new RefreshTaskRequest(TaskCommentsActivity.this, taskProjectId,
						isProject).commit();
				return null;
			}

			@Override
			public void onPostExecute(Void result) {
				try {
					pg.dismiss();
				} catch (Exception e) {
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

	/**
	 * The background step does no loading itself. refreshUI posts refresh() to the UI thread, so
	 * all view work happens there while the dialog is shown.
	 */
	private void runAsyncLoad() {
		new AsyncTask<Void, Void, Void>() {
			private ProgressDialog pg;

			@Override
			public void onPreExecute() {
				try {
					pg = new ProgressDialog(TaskCommentsActivity.this);
					pg.setMessage(getString(R.string.loading));
					pg.setIndeterminate(true);
					pg.setCancelable(false);
					pg.show();
				} catch (Exception e) {
				}
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
				refreshUI();
				return null;
			}

			@Override
			public void onPostExecute(Void result) {
				try {
					pg.dismiss();
				} catch (Exception e) {
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

	private void refreshUI() {
		runOnUiThread(new Runnable() {
			public void run() {
				refresh();
			}
		});

	}

	private void buildCommentsListView() {
		listView = (ListView) findViewById(R.id.list);
		listView.setFocusable(true);

		// The header is added before refresh() sets the adapter. Older ListView versions only
		// accept header views added before setAdapter.
		View header = View.inflate(this, R.layout.task_card_comments_header, null);
		header.findViewById(R.id.linearlayout_task_card_header)
				.setBackgroundDrawable(
						getResources().getDrawable(
								R.drawable.employee_card_header_background));
		listView.addHeaderView(header);
		attachesLayout = new AttachesLayout(this);
		listView.setFocusable(true);

		// Any touch on the list collapses the compose box. Returning false leaves scrolling and
		// clicks to the list.
		listView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				expandCollapse(false);
				return false;
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// On every scroll callback, the rows on screen are marked as read unless marking
				// was turned off through setIsMarkingUnreadComments.
				if (!isUnreadCommentsMarked) {
					ViewsHelper.markVisibleCommentsAsReadSilently(
							TaskCommentsActivity.this, listView, adapter);
				}
			}
		});
		// The context menu is only registered for objects already saved; unsaved ones get no
		// long-press menu.
		if (baseTaskProject != null && baseTaskProject.isSaved())
			setupContextMenu(listView, R.string.comment,
					R.array.comments_list_context_menu_not_favorite, null);
	}

	private void replyImpl() {
		commentText.requestFocus();
		KeyboardHelper.showKeyboard(TaskCommentsActivity.this, commentText);
	}

	/**
	 * Prefixes each line with "> " and ends each with a newline, e.g. "hi\nthere" becomes "> hi\n>
	 * there\n". The loop runs while a non-whitespace token remains, so lines after the last token
	 * are not copied. Empty or null input is returned unchanged.
	 */
	private String addQuoteMarks(String string) {
		if (!TextUtils.isEmpty(string)) {
			StringBuilder sb = new StringBuilder();
			Scanner sc = new Scanner(string);
			while (sc.hasNext()) {
				sb.append("> ").append(sc.nextLine()).append("\n");
			}
			string = sb.toString();
		}
		return string;
	}

	/**
	 * A positive commentId comes from the comment-based intent. With the reply flag, the comment's
	 * text is quoted into the compose box; otherwise the list scrolls to it. Without a comment id,
	 * the first unread comment is shown if there is one, else the newest comment.
	 */
	private void scrollToCommentOrReply() {
		if (commentId > 0) {
			if (reply) {
				CommentViewModel viewModel = findViewModel(commentId);
				if (viewModel != null) {
					replyWithQuote(viewModel.getComment().getText());
				}
			} else {
				scrollToComment(commentId);
			}
		} else {
			if (hasUnreadComment()) {
				scrollToFirstUnread();
			} else {
				scrollToLastComment();
			}
		}
	}

	/**
	 * Skips null entries and history rows, since only comment rows carry an unread state.
	 */
	private boolean hasUnreadComment() {
		if (adapter != null) {
			for (CommentViewModel viewModel : adapter.getObjects()) {
				if (viewModel != null && viewModel.isComment()
						&& viewModel.getComment().isUnread())
					return true;
			}
		}
		return false;
	}

	private CommentViewModel findViewModel(int commentId) {
		if (adapter != null) {
			for (CommentViewModel model : adapter.getObjects()) {
				if (model != null && model.isComment()
						&& model.getComment().getId() == commentId) {
					return model;
				}
			}
		}
		return null;
	}

	private void scrollToLastComment() {
		CommentViewModel lastCommentViewModel = findLastComment();

		if (lastCommentViewModel != null) {
			scrollToComment(lastCommentViewModel.getComment().getId());
		}

	}

	/**
	 * The last matching comment wins because the list is sorted by time. An exception during the
	 * scan, such as a null adapter, ends it and returns what was found so far.
	 */
	private CommentViewModel findLastComment() {
		CommentViewModel commentViewModel = null;
		try {
			for (CommentViewModel viewModel : adapter.getObjects())
				if (viewModel.isComment()) {
					commentViewModel = viewModel;
				}

		} catch (Exception e) {
		}

		return commentViewModel;
	}

	/**
	 * Relies on hasUnreadComment having returned true first; otherwise findFirstUnread yields null
	 * and getComment fails.
	 */
	private void scrollToFirstUnread() {
		CommentViewModel firstUnreadCommentViewModel = findFirstUnread();
		scrollToComment(firstUnreadCommentViewModel.getComment().getId());
	}

	/**
	 * Unlike hasUnreadComment, this does not skip null entries.
	 */
	private CommentViewModel findFirstUnread() {
		for (CommentViewModel viewModel : adapter.getObjects()) {
			if (viewModel.isComment() && viewModel.getComment().isUnread()) {
				return viewModel;
			}
		}
		return null;
	}

	/**
	 * Ids with no matching comment row leave the scroll position unchanged.
	 */
	private void scrollToComment(int commentId) {
		CommentViewModel viewModel = findViewModel(commentId);
		if (viewModel != null) {
			listView.requestFocus();
			listView.setSelection(adapter.getPosition(viewModel));
		}
	}

	@Override
	protected boolean showContextDialog() {
		// The flag is true for the header and for history rows, and false only for comment rows,
		// whose items onPrepareContextMenu fills in.
		boolean showDialog = true;
		CommentViewModel viewModel = (CommentViewModel) getContextMenuObject();
		if (viewModel == null) { // Пользователь тапнул на шапку задачи
			showHeaderContextMenu();
		} else {
			if (viewModel.isComment()) { // Пользователь тапнул на комментарий
				showDialog = false;
			}
		}

		return showDialog;
	}

	@Override
	protected void onPrepareContextMenu(CustomDialog customDialog) {
		super.onPrepareContextMenu(customDialog);
		if (getContextMenuObject() != null) {
			final Comment comment = ((CommentViewModel) getContextMenuObject())
					.getComment();
			if (comment != null) {
				// menuNumbers and items run in parallel. removeMenuItem takes out the entry for a
				// number from both lists so they stay aligned when the dialog maps a click back to
				// a MENU_* constant.
				List<Integer> menuNumbers = new ArrayList<Integer>(Arrays.asList(
						MENU_REPLY, MENU_QUOTE, MENU_GOTO_EMPLOYEE,
						MENU_DOWNLOAD_ATTACH, MENU_ADD_REMOVE_TO_FAVORITES));
				List<String> items = ViewsHelper.getStrings(this,
						comment.isFavorite() ? R.array.comments_list_context_menu_favorite
								: R.array.comments_list_context_menu_not_favorite);
				// The download entry only appears when the comment has attachments, and the
				// favorite entry only for comments already saved.
				if (comment.getAttaches().size() == 0)
					ViewsHelper.removeMenuItem(items, menuNumbers,
							MENU_DOWNLOAD_ATTACH);
				if (comment.isUnsaved())
					ViewsHelper.removeMenuItem(items, menuNumbers,
							MENU_ADD_REMOVE_TO_FAVORITES);
				customDialog.setItems(items, menuNumbers);
				customDialog
						.setOnClickListener(new CustomDialog.Listener() {

							@Override
							public void onClick(final int menuItemNumber,
									int id) {
								switch (menuItemNumber) {
								case MENU_REPLY:
									reply();
									break;
								case MENU_QUOTE:
									replyWithQuote(comment.getText());
									break;
								case MENU_GOTO_EMPLOYEE:
									EmployeeCardActivity.intentActivity(
											TaskCommentsActivity.this,
											comment.getAuthorId(),
											R.string.comments, false);
									break;
								case MENU_DOWNLOAD_ATTACH:
									showAttachmentsDialog(id);
									break;
								case MENU_ADD_REMOVE_TO_FAVORITES:
									// Sends the opposite of the current favorite state for the id
									// the dialog reports. The list changes later through the usual
									// database update path.
									new AddOrRemoveFromFavoriteRequest(
											TaskCommentsActivity.this,
											id,
											"comment",
											!comment.isFavorite()
													? true
													: false).commit();
									break;
								}
							}
						});
			}
		}
	}

	/**
	 * Posted with a 100 ms delay so the context dialog can close before focus and the keyboard
	 * move to the compose box. A newline is added first when there is already text, so the quote
	 * starts on its own line.
	 */
	private void replyWithQuote(final String text) {
		getHandler().postDelayed(new Runnable() {
			public void run() {
				if (commentText.getText().length() > 0)
					commentText.append("\n");
				commentText.append(addQuoteMarks(text));
				replyImpl();
			}
		}, 100);
	}

	private void reply() {
		getHandler().postDelayed(new Runnable() {
			public void run() {
				replyImpl();
			}
		}, 100);
	}

	/**
	 * Attachments are looked up in the adapter's map by comment id. None means nothing happens; a
	 * single one downloads at once; several open a chooser whose clicked index maps back into the
	 * same list order.
	 */
	private void showAttachmentsDialog(int commentId) {
		final ArrayList<Attach> attaches = adapter.getAttaches().get(commentId);
		if (attaches == null || attaches.size() == 0)
			return;
		if (attaches.size() == 1) {
			ViewsHelper.downloadAttach(this, attaches.get(0).getUrl());
		} else {
			List<String> attachNames = CollectionUtils.map(attaches,
					new ISelector<Attach, String>() {

						@Override
						public String get(Attach attach) {
							return attach.getName();
						}
					});
			CustomDialog customDialog = new CustomDialog(this,
					R.string.choose_file, attachNames);
			customDialog.setOnClickListener(new CustomDialog.Listener() {

				@Override
				public void onClick(int menuItemNumber, int id) {
					ViewsHelper.downloadAttach(TaskCommentsActivity.this,
							attaches.get(menuItemNumber).getUrl());
				}
			});
			customDialog.show();
		}
	}

	/**
	 * Replaces this screen with the task card for the same subject and finishes this activity, so
	 * going back does not return here. The keep-screen-on flag is set in a guarded block.
	 */
	private void openTask() {
		try{
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}catch(Exception ex){}
		TaskCardActivity.intentActivity(this, taskProjectId, isProject,
				getTopLeftButtonTextRes(), true);
		finish();
	}

	/**
	 * Same dialog pattern as runAsyncLoad, but openTask runs directly inside doInBackground.
	 */
	private void runAsyncOpenTask() {
		new AsyncTask<Void, Void, Void>() {
			private ProgressDialog pg;

			@Override
			public void onPreExecute() {
				pg = new ProgressDialog(TaskCommentsActivity.this);
				pg.setMessage(getString(R.string.loading));
				pg.setIndeterminate(true);
				pg.setCancelable(false);
				pg.show();
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
				openTask();
				return null;
			}

			@Override
			public void onPostExecute(Void result) {
				try {
					pg.dismiss();
				} catch (Exception e) {
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

	/**
	 * Only the collection for the subject's kind is filled; the other stays an empty list. The
	 * header reuses the task list's ViewHolder, so it looks like a list row, minus the section
	 * header and with the card background.
	 */
	protected void fillTaskHeaderItem(BaseTaskProject task) {
		Collection<ProjectTag> projectTags = new ArrayList<ProjectTag>();
		Collection<TaskTag> taskTags = new ArrayList<TaskTag>();
		if (task.isProject()) {
			projectTags = ((Project) task).getProjectTags();
		} else {
			taskTags = ((Task) task).getTaskTags();
		}
		Map<Integer, String> tags = TagDaoHelper.getAllTags(getHelper());
		TasksListAdapter.ViewHolder holder = new TasksListAdapter.ViewHolder(
				findViewById(R.id.linearlayout_task_card_header), taskTags,
				projectTags, tags, currentUser, this);
		holder.fillTaskLayout(task);
		holder.sectionHeader.setVisibility(View.GONE);
		holder.container
				.setBackgroundResource(R.drawable.employee_card_header_background);
	}

	/**
	 * Toggles between the show and hide labels and flips readCommentsShown, which is the only
	 * state it changes.
	 */
	public void onClickShowComments(View view) {
		Button button = (Button) view;
		if (readCommentsShown)
			button.setText(getResources().getString(
					R.string.task_card_comments_show_comments));
		else
			button.setText(getResources().getString(
					R.string.task_card_comments_hide_comments));
		readCommentsShown = !readCommentsShown;
	}

	public void onClickCreateComment(View v) {
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getText(R.string.sending_data));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		// Consuming every key, including Back, keeps the dialog on screen until the request either
		// finishes or reports invalid parameters.
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return true;
			}
		});
		progressDialog.show();

		// clear the saved unsent comment text
		SharedPreferences prefs = getSharedPreferences("WatchText", MODE_PRIVATE);
		// The comment is gathered before the saved draft is cleared, so the text being sent comes
		// from the EditText, not the preference.
		final Comment comment = gatherCommentData();
		SharedPreferences.Editor editor = prefs.edit();
        editor.putString(String.valueOf(taskProjectId), "");
        editor.commit();
		new CreateCommentRequest(this, comment) {

			@Override
			protected void onFinish(final Integer resultCommentId) {
				// After a successful send, the list is reloaded, the pending attachments and the
				// text are cleared, and the keyboard is hidden. The scroll to the new id is
				// delayed by 100 ms so that it runs after the refreshed rows are in place.
				TaskCommentsActivity.this.refresh();
				attachesLayout.hideAttaches();
				commentText.setText("");
				KeyboardHelper.hideKeyboard(TaskCommentsActivity.this,
						commentText);
				TaskCommentsActivity.this.getHandler().postDelayed(new Runnable() {
					public void run() {
						scrollToComment(resultCommentId);
					}
				}, 100);
				progressDialog.dismiss();
			}

			// Dismisses the blocking dialog first, so the default error handling in the superclass
			// is not hidden behind it.
			@Override
			protected void onInvalidParameters(List<String> errors) {
				progressDialog.dismiss();
				super.onInvalidParameters(errors);
			}
		}.commit();
	}

	private Comment gatherCommentData() {
		Comment comment = new Comment();
		comment.setText(commentText.getText().toString());
		// The subject is sent as the string "project" or "task" together with its id, and the
		// attachments as the URIs currently held by attachesLayout.
		comment.setSubject(isProject ? "project" : "task", taskProjectId);
		comment.setAttachUris(attachesLayout.getAttachesUris());
		return comment;
	}

	public void onClickAddAttachToComment(View v) {
		FileIxrerelAttacherActivity.intentActivityForResult(this,
				REQUEST_DIALOG_CODE);
	}

	public void onClickRemoveAttach(View v) {
		attachesLayout.removeAttach(v);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_DIALOG_CODE: {
			if (resultCode == RESULT_OK) {
				try {
					Uri uri = data.getData();
					onFileSelect(uri);
				} catch (Exception e) {
					onFileError(e);
				}
			} else if (resultCode == RESULT_CANCELED) {
				onFileSelectCancel();
			}
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void onFileSelectCancel() {
	}

	private void onFileError(Exception e) {
		processException(e);
	}

	private void onFileSelect(Uri uri) {
		Log.d(TAG, "File selected: " + uri.getPath());
		attachesLayout.addAttach(uri);
	}

	@Override
	public void refresh() {
		if (loadObject()) {
			currentUser = getCurrentUser();
			fillTaskHeaderItem(baseTaskProject);
			ArrayList<Comment> comments = new ArrayList<Comment>(
					baseTaskProject.getComments());
			if (comments == null) {
				comments = new ArrayList<Comment>();
			}
			ArrayList<HistoryItem> history = new ArrayList<HistoryItem>(
					baseTaskProject.getHistoryItems());
			AttachesMap attaches = new AttachesMap(baseTaskProject.getAttaches());
			List<CommentViewModel> viewModels = getViewModels(comments, history);
			if (adapter == null) {
				adapter = new TaskCommentsAdapter(this, viewModels, attaches);
				listView.setAdapter(adapter);
				adapter.registerDataSetObserver(new DataSetObserver() {

					@Override
					public void onChanged() {
						updateCommentsCounter();
					}
				});
			} else {
				adapter.refresh(viewModels, attaches);
			}
			updateCommentsCounter();

			// Rebuilt on every refresh because the edit item depends on the object's current
			// rights.
			prepareCustomMenu();
		}
	}

	/**
	 * Comments are added before history items, and Collections.sort is stable, so when a comment
	 * and a history item share a creation time the comment comes first. nullSafeCompare handles
	 * missing timestamps.
	 */
	private List<CommentViewModel> getViewModels(ArrayList<Comment> comments,
			ArrayList<HistoryItem> history) {
		ArrayList<CommentViewModel> list = new ArrayList<CommentViewModel>();

		for (Comment comment : comments) {
			list.add(new CommentViewModel(comment));
		}
		for (HistoryItem historyItem : history) {
			list.add(new CommentViewModel(historyItem));
		}
		Collections.sort(list, new Comparator<CommentViewModel>() {

			@Override
			public int compare(CommentViewModel vm1, CommentViewModel vm2) {
				return CompareHelper.nullSafeCompare(vm1.getTimeCreated(),
						vm2.getTimeCreated());
			}
		});
		return list;
	}

	@Override
	protected void onDbUpdated() {
		super.onDbUpdated();
		refresh();

		if (!isUnreadCommentsMarked) {
			ViewsHelper.markVisibleCommentsAsReadSilently(
					TaskCommentsActivity.this, listView, adapter);
		}
	}

	private void prepareCustomMenu() {
		if (customMenu != null) {
			customMenu.hide();
		}
		ArrayList<CustomMenuItem> items = new ArrayList<CustomMenuItem>(Arrays.asList(allMenuItems));
		// The edit entry is removed unless the object grants the "act_edit" right.
		if (!baseTaskProject.hasRight("act_edit")) {
			CustomMenu.removeItem(items, EDIT);
		}

		customMenu = new CustomMenu(this, items);
	}

	@Override
	public void onCustomMenuClicked(int itemId, CustomMenu.MenuUpdater menuUpdater) {
		super.onCustomMenuClicked(itemId, menuUpdater);

		switch (itemId) {
		case EDIT:
			TaskEditActivity.intentActivity(this, taskProjectId, isProject);
			break;
		case TASK_SENSE:
			runAsyncOpenTask();
			break;
		case CREATE_TASK:
			TaskEditActivity.intentActivity(this);
			break;
		case SEARCH:
			searchSpecifiedItems();
			break;
		case REFRESH:
			refreshFromServer();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reads the extras again, so an intent without extras would fail here as in buildLayout. A
		// zero transition suppresses the entry animation.
		if (getIntent().getExtras().containsKey(NO_ANIMATION))
			overridePendingTransition(0, 0);

		// The left button stays on comments; any selection change leaves for the task card through
		// runAsyncOpenTask.
		SelectorButtonsHelper.init(this, R.string.comments,
				isProject ? R.string.project : R.string.task, true,
				new SelectorButtonsHelper.Listener() {

					@Override
					public void selectionChanged(boolean isLeft) {
						runAsyncOpenTask();
					}
				});
		updateCommentsCounter();

		if (!isUnreadCommentsMarked) {
			ViewsHelper.markVisibleCommentsAsReadSilently(
					TaskCommentsActivity.this, listView, adapter);
		}
	}

	/**
	 * A null adapter counts as zero, which hides the counter badge instead of showing 0.
	 */
	private void updateCommentsCounter() {
		int count = adapter == null ? 0 : adapter.getUnreadCount();
		if (count == 0) {
			SelectorButtonsHelper.hideCounter(this);
		} else {
			SelectorButtonsHelper.showCounter(this);
			SelectorButtonsHelper.setCounterValue(this, count);
		}
	}

	@Override
	protected CustomMenu getCustomMenu() {
		return customMenu;
	}

	@Override
	public void searchSpecifiedItems() {
		intentSearch(false, false, true, false);
	}

	/**
	 * The keyboard is shown or hidden together with the resize. commentText's window token is
	 * needed to hide it.
	 */
	protected void expandCollapse(boolean expand) {
		if (expand) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(commentText, 0);
		} else {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(commentText.getWindowToken(), 0);
		}

		expandCollapse(commentText, sendAttachButtons, expand,
				ANIMATION_PERIOD);
	}

	/**
	 * Returns null without animating when the box is already in the requested state: full height
	 * when expanding, two lines or less when collapsing. Otherwise it sets the start height (two
	 * lines when expanding, the full height when collapsing) and returns an animation that
	 * interpolates between the two.
	 */
	public static Animation expandCollapse(final EditText v,
			final View relative, final boolean expand, int animationPeriod) {
		int currentHeight = v.getLayoutParams().height;
		v.measure(
				View.MeasureSpec.makeMeasureSpec(
						((View) v.getParent()).getMeasuredWidth(),
						View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, 0));
		// Captured only while the stored values are not positive. Later calls reuse them, even
		// from another activity instance.
		if (initialHeight <= 0) {
			initialHeight = v.getLayoutParams().height;
		}
		if (initialMargin <= 0) {
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v
					.getLayoutParams();
			initialMargin = layoutParams.rightMargin;
			minimalMargin = layoutParams.leftMargin;
		}
		final int minimalCommentHeight = 2 * v.getLineHeight();

		Animation result = null;

		if (expand && currentHeight == initialHeight
				|| !expand && currentHeight <= minimalCommentHeight) {
			return result;
		} else {
			if (expand) {
				v.getLayoutParams().height = minimalCommentHeight;
			} else {
				v.getLayoutParams().height = initialHeight;
			}
			// Height and right margin move linearly; collapse uses 1 - t. For example, with a 40
			// px minimum, a 120 px full height and t = 0.5, the height is 40 + 80 * 0.5 = 80. The
			// buttons become visible only at the end of an expand and are hidden at the start of a
			// collapse.
			result = new Animation() {
				@Override
				protected void applyTransformation(float interpolatedTime,
						Transformation t) {
					int newHeight;
					int newRightMargin;
					if (expand) {
						newHeight = computeNewMeasure(minimalCommentHeight,
								initialHeight, interpolatedTime);
						newRightMargin = computeNewMeasure(minimalMargin,
								initialMargin, interpolatedTime);
					} else {
						newHeight = computeNewMeasure(minimalCommentHeight,
								initialHeight, 1 - interpolatedTime);
						newRightMargin = computeNewMeasure(minimalMargin,
								initialMargin, 1 - interpolatedTime);
					}
					v.getLayoutParams().height = newHeight;
					((ViewGroup.MarginLayoutParams) v.getLayoutParams()).rightMargin = newRightMargin;
					v.requestLayout();
					if (interpolatedTime == 0 && !expand) {
						relative.setVisibility(View.GONE);
					} else if (interpolatedTime == 1 && expand) {
						relative.setVisibility(View.VISIBLE);
					}
				}

				private int computeNewMeasure(int minimal, int initial,
						float interpolatedTime) {
					return (int) (minimal + (initial - minimal)
							* interpolatedTime);
				}

				@Override
				public boolean willChangeBounds() {
					return true;
				}
			};
			result.setDuration(animationPeriod);
			// A running animation is not replaced. The new one is still returned but not attached,
			// so a quick second toggle does not interrupt the first.
			if (v.getAnimation() == null || v.getAnimation().hasEnded()) {
				v.setAnimation(result);
			}

		}
		return result;
	}

	/**
	 * Passing true stops the three automatic mark-as-read calls; buildLayout resets the flag to
	 * false.
	 */
	public void setIsMarkingUnreadComments(boolean isMarking) {
		isUnreadCommentsMarked = isMarking;
	}
}
