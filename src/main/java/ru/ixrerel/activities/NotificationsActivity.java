/*
 * Shows a list built from locally stored notifications and approvals, and marks notifications as
 * read on the server. refresh() reads both tables, hides notifications the user has marked, and
 * collapses comment notifications that share a subject name into one row with a counter. It then
 * either installs a new adapter or swaps the rows of the current one. Marks added through
 * addMarkedNotification are held until the refresh menu item is chosen or the activity stops. Two
 * flags set from the custom menu, never both true, limit the list to notifications or to
 * approvals.
 */
package ru.ixrerel.activities;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.ixrerel.R;
import ru.ixrerel.adapters.NotificationsListAdapter;
import ru.ixrerel.adapters.helper.NotificationViewModel;
import ru.ixrerel.controller.requests.MarkCommentsAsReadRequest;
import ru.ixrerel.controller.requests.MarkNotificationsAsReadRequest;
import ru.ixrerel.controller.requests.RefreshNotificationsAndApprovalsRequest;
import ru.ixrerel.helpers.NotificationHelper;
import ru.ixrerel.model.Approval;
import ru.ixrerel.model.Comment;
import ru.ixrerel.model.Notification;
import ru.ixrerel.widgets.CustomMenu;
import ru.ixrerel.widgets.CustomMenuItem;

public class NotificationsActivity extends BaseDashboardActivity {

	private ListView listView;
	private NotificationsListAdapter adapter;

	/**
	 * Passes a drawable and a title string to the base, so the header background is not a plain
	 * color.
	 */
	public NotificationsActivity() {
		super(R.drawable.notifications_top_background, R.string.dash_notifications);
		setHeaderBackgroundIsColor(false);
	}

	@Override
	protected void buildLayout(){
		setContentView(R.layout.notifications_list);
		// Must exist before the refresh() below, because isMarked iterates this list.
		markedNotifications=new ArrayList<Notification>();
		listView = (ListView)findViewById(R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final NotificationViewModel item = (NotificationViewModel)parent.getItemAtPosition(position);
				// Clicks on marked rows do nothing. Otherwise the notification is reported as
				// read, the list reloads when that request finishes, and the subject opens at once
				// without waiting.
				if (!item.isMarked()) {
					// Approval rows carry no notification, and ids below zero are not sent. The
					// object view still opens for them, with notification id 0.
					if(item!=null&&item.getNotification()!=null&&item.getNotification().getId()>-1){
						List<Integer> ids=new ArrayList<Integer>();
						ids.add(item.getNotification().getId());
						if(ids!=null&&ids.size()>0&&NotificationsActivity.this!=null){
							MarkNotificationsAsReadRequest request = new MarkNotificationsAsReadRequest(NotificationsActivity.this, ids,false) {
								@Override
								protected void onFinish(Void result) {
									NotificationsActivity.this.refresh();
								}
							};
							request.commit();
						}
					}
					NotificationHelper.openObjectView(getApp(), item.getSubjectType(), item.getSubjectId(), item.getNotification()!=null?item.getNotification().getId():0, getHelper());
				}
			}
		});
		refresh();

		// Built after the list is set up, because onCustomMenuClicked later asks it for the
		// updaters of other items.
		customMenu = new CustomMenu(this, menuItems);
	}

	@Override
	protected int getEmptyPlaceholderTextId() {
		return R.string.empty_notifications;
	}

	public static void intentActivity(Context context) {
		Intent intent = new Intent(context, NotificationsActivity.class);
		context.startActivity(intent);		
	}

	private void refresh() {
		refresh(false);
	}
	/**
	 * With liteRefresh the existing adapter stays on the list and only its rows change. A lite
	 * refresh therefore needs an earlier full refresh to have created the adapter.
	 */
	private void refresh(final boolean liteRefresh) {
		Log.d("777", "NotificationsActivity - REFRESH (onlyNotifications: "+onlyNotifications+", onlyApprovals: "+onlyApprovals);
		List<Notification> notifications = new ArrayList<Notification>();
		List<Approval> approvals = new ArrayList<Approval>();
		List<Notification> notificationsCompact=new ArrayList<Notification>();
		// When neither flag is set, both notifications and approvals are loaded.
		if(!onlyApprovals){
			notifications = getHelper().getNotificationDao().queryForAll();
			for(int i=0;i<notifications.size();i++){
				Notification notif=notifications.get(i);
				// Rows the user has already marked are dropped here and never reach the list.
				if(isMarked(notif))
					notif=null;
				if(notif!=null){
					notif.setCounter("");
					// Grouping example: for [A comment on "X", B comment on "X", C task] at i=0
					// the group is [A, B]. B, the last member, becomes the row with counter "2". A
					// and B leave the list, i goes back to -1, and the next pass reads C at index
					// 0.
					if("comment".equals(notif.getSubjectType())){
						List<Notification> tmpNotif=new ArrayList<Notification>();
						tmpNotif.add(notif);
						// Marked notifications join no group, so a marked row stays hidden.
						for(int j=i+1;j<notifications.size();j++){
							if(notif.getContentSubjectName().equals(notifications.get(j).getContentSubjectName())&&"comment".equals(notifications.get(j).getSubjectType())
									&&!isMarked(notifications.get(j)))
								tmpNotif.add(notifications.get(j));
						}
						int count=tmpNotif.size();
						if(count>1){
							notif=tmpNotif.get(tmpNotif.size()-1);
							notif.setCounter(""+count);
							notifications.removeAll(tmpNotif);
							// removeAll also removes the current element, so the index steps back
							// to read the element that shifted into its place.
							i--;
						}
					}
					notificationsCompact.add(notif);
				}
			}
		}
		if(!onlyNotifications){
			approvals = getHelper().getApprovalDao().queryForAll();
		}
		if(liteRefresh){
			// A temporary adapter is built only to produce the row objects, which the current
			// adapter then takes over.
			NotificationsListAdapter adapterTmp = new NotificationsListAdapter(this, notificationsCompact, approvals);
			adapter.replaceObjects(adapterTmp.getObjects());
		}
		else{
			adapter = new NotificationsListAdapter(this, notificationsCompact, approvals);
			listView.setAdapter(adapter);
		}
		showEmptyPlaceholderIfNecessary(listView);
	};

	@Override
	protected void onDbUpdated() {
		super.onDbUpdated();
		refresh();
	}

	/**
	 * Item ids of the custom menu, dispatched in onCustomMenuClicked.
	 */
	private static final int REFRESH = 0;
	private static final int ALL_NOTIFICATIONS = 1;
	private static final int SEARCH = 2;
	private static final int ALL_APPROVALS = 3;
	private static CustomMenuItem[] menuItems = new CustomMenuItem[]{
		new CustomMenuItem(R.string.refresh, R.drawable.menu_refresh, REFRESH),
		new CustomMenuItem(R.string.all_notifications, R.drawable.menu_comments, ALL_NOTIFICATIONS),
		new CustomMenuItem(R.string.search, R.drawable.menu_search, SEARCH),
		new CustomMenuItem(R.string.all_requests, R.drawable.menu_alert, ALL_APPROVALS)
	};


	private CustomMenu customMenu;
	private boolean onlyNotifications;
	private boolean onlyApprovals;
	/**
	 * Notifications the user marked that have not yet been sent to the server. The list is cleared
	 * only after the last request in markAsRead finishes.
	 */
	private List<Notification> markedNotifications;

	@Override
	public void onCustomMenuClicked(int itemId, CustomMenu.MenuUpdater menuUpdater) {
		super.onCustomMenuClicked(itemId, menuUpdater);
		switch(itemId){
		case REFRESH:
			// Sends pending marks first, then reloads from the server.
			markAsRead(true);
			break;
		case ALL_NOTIFICATIONS:
			// Turning the notifications filter on clears the approvals filter and restores that
			// item's label, which keeps the two flags exclusive.
			if(onlyNotifications){
				onlyNotifications = false;
				setAllNotificationsMenuItem(menuUpdater);
			}
			else{
				onlyNotifications = true;
				onlyApprovals = false;
				setCancelFilterMenuItem(menuUpdater);
				setAllRequestsMenuItem(customMenu.getMenuUpdater(ALL_APPROVALS));
			}
			refresh();
			break;
		case SEARCH:
			searchSpecifiedItems();
			break;
		case ALL_APPROVALS:
			if(onlyApprovals){
				onlyApprovals = false;
				setAllRequestsMenuItem(menuUpdater);
			}
			else{
				onlyApprovals = true;
				onlyNotifications = false;
				setCancelFilterMenuItem(menuUpdater);
				setAllNotificationsMenuItem(customMenu.getMenuUpdater(ALL_NOTIFICATIONS));
			}
			refresh();
			break;
		default:
		}
	}

	private void refreshFromServer() {
		new RefreshNotificationsAndApprovalsRequest(this).commit();
	}
	private void setAllRequestsMenuItem(CustomMenu.MenuUpdater menuUpdater) {
		menuUpdater.setText(R.string.all_requests);
		menuUpdater.setIcon(R.drawable.menu_alert);
	}
	private void setAllNotificationsMenuItem(CustomMenu.MenuUpdater menuUpdater) {
		menuUpdater.setText(R.string.all_notifications);
		menuUpdater.setIcon(R.drawable.menu_comments);
	}
	private void setCancelFilterMenuItem(CustomMenu.MenuUpdater menuUpdater) {
		menuUpdater.setText(R.string.cancel_filter);
		menuUpdater.setIcon(R.drawable.menu_no_filter);
	}

	@Override
	protected CustomMenu getCustomMenu() {
		return customMenu;
	}

	@Override
	public void searchSpecifiedItems() {
		intentSearch(true,true, true,true);
	}

	public void onClick(View v){
		markAboveAsRead();
	}

	private void markAboveAsRead(){
		int lastVisiblePosition = listView.getLastVisiblePosition();
		List<Integer> ids = new ArrayList<Integer>();
		// Covers rows 0 through the last visible one. Approval rows have no notification and are
		// skipped.
		for (int i = 0; i <= lastVisiblePosition; i++) {
			Notification notification = adapter.getItem(i).getNotification();
			if(notification!=null){
				ids.add(notification.getId());
			}
		}
		if(ids.size()>0){
			MarkNotificationsAsReadRequest request = new MarkNotificationsAsReadRequest(this, ids,false) {

				@Override
				protected void onFinish(Void result) {
					NotificationsActivity.this.refresh();
				}
			};
			request.commit();
		}
	}

	/**
	 * Comment notifications turn into every unread comment with the same subjectId as the notified
	 * comment, and all other notifications are sent by id. When both kinds exist, the comment
	 * request runs only after the notification request finishes. In each sending branch the
	 * pending list is cleared in the final onFinish, before an optional reload from the server.
	 */
	private void markAsRead(final boolean needUpdate){
		List<Comment> comments=new ArrayList<Comment>();
		List<Integer> idsOthers=new ArrayList<Integer>();
		for(int i=0;i<markedNotifications.size();i++){
			Notification notification=markedNotifications.get(i);
			if(notification!=null){
				if("comment".equals(notification.getSubjectType())){
					// The subject of a comment notification is the comment itself.
					Comment comment = getHelper().getCommentDao().queryForId(notification.getSubjectId());
					if(comment!=null){
						final HashMap<String, Object> map = new HashMap<String,Object>();
						map.put("subjectId", comment.getSubjectId());
						map.put("unread", true);
						comments.addAll(getHelper().getCommentDao().queryForFieldValues(map));
					}
				}
				else{
					idsOthers.add(notification.getId());
				}
			}
		}
		if(idsOthers.size()>0&&comments.size()>0){
			MarkNotificationsAsReadRequest request = new MarkNotificationsAsReadRequest(this, idsOthers,false) {
				@Override
				protected void onFinish(Void result) {
					MarkCommentsAsReadRequest requestC = new MarkCommentsAsReadRequest(NotificationsActivity.this, comments,false) {
						@Override
						protected void onFinish(Void result) {
							markedNotifications.clear();
							if(needUpdate)
								refreshFromServer();
						}
					};
					requestC.commit();
				}
			};
			request.commit();
		}
		else if(idsOthers.size()>0){
			MarkNotificationsAsReadRequest request = new MarkNotificationsAsReadRequest(this, idsOthers,false) {
				@Override
				protected void onFinish(Void result) {
					markedNotifications.clear();
					if(needUpdate)
						refreshFromServer();
				}
			};
			request.commit();
		}
		else if(comments.size()>0){
			MarkCommentsAsReadRequest request = new MarkCommentsAsReadRequest(this, comments,false) {
				@Override
				protected void onFinish(Void result) {
					markedNotifications.clear();
					if(needUpdate)
						refreshFromServer();
				}
			};
			request.commit();
		}
		else if(needUpdate)
			refreshFromServer();
	}
	
	@Override
	protected void onStop() {
		// Pending marks are sent without a server reload when the screen stops.
		markAsRead(false);
		super.onStop();
	}
	private boolean isMarked(Notification notification) {
		for (Notification marked : markedNotifications) {
			// Compares ids, so a different object for the same notification still counts as
			// marked.
			if (marked.getId() == notification.getId()) return true;
		}
		return false;
	}

	public void addMarkedNotification(Notification notification) // добавление к NotificationsActivity помеченных уведомлений
	{
		// Duplicates are not checked; the lite refresh hides the row at once.
		markedNotifications.add(notification);
		refresh(true);
	}
}
