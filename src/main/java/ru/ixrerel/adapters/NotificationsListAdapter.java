/*
 * Shows notifications and approvals as one list, newest first, with day section headers supplied
 * by DayGroupHelper. The constructor wraps both model lists as NotificationViewModel items, then
 * sorts them by creation time. createView inflates a row and stores a ViewHolder as its tag, and
 * bindView reads that holder back to fill the title, icon, text, counter and a mark-read checkbox.
 * Checking the box on a notification row marks its view model and hands the notification to the
 * hosting NotificationsActivity, and a marked notification row is hidden when it is next bound.
 */
package ru.ixrerel.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

import ru.ixrerel.R;
import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.activities.NotificationsActivity;
import ru.ixrerel.adapters.helper.DayGroupHelper;
import ru.ixrerel.adapters.helper.NotificationViewModel;
import ru.ixrerel.api.utils.ISelector;
import ru.ixrerel.helpers.CollectionUtils;
import ru.ixrerel.helpers.CompareHelper;
import ru.ixrerel.model.Approval;
import ru.ixrerel.model.Notification;

public class NotificationsListAdapter extends BaseArrayAdapter<NotificationViewModel> {
	
	/**
	 * The context cast to BaseActivity, so the adapter must be built from an activity. The
	 * checkbox listener further casts it to NotificationsActivity.
	 */
	private BaseActivity activity;
	private DayGroupHelper<NotificationViewModel> groupHelper;
	
	/**
	 * Caches a row's child views so that findViewById runs once per inflated row rather than on
	 * every bind.
	 */
	private static class ViewHolder {
		
		public TextView title;
		public TextView text;
		public CheckBox markRead;
		public View sectionHeader;
		public TextView sectionHeaderText;
		public TextView counter;
		
		public ViewHolder(View v) {
			this.title = (TextView)v.findViewById(R.id.notification_title);
			this.text = (TextView)v.findViewById(R.id.notification_text);
			this.markRead = (CheckBox)v.findViewById(R.id.notification_mark_read);
			this.sectionHeader = v.findViewById(R.id.section_header);
			this.sectionHeaderText = (TextView)v.findViewById(R.id.section_header_text);
			this.counter = (TextView)v.findViewById(R.id.notification_counter);
		}
		
	}
	
	public NotificationsListAdapter(Context context, List<Notification> notifications, List<Approval> approvals) {
		// getViewModels is static because it runs inside the super call, before any instance field
		// can be used.
		super(context, getViewModels(context, notifications, approvals));
		
		this.activity = (BaseActivity)context;
		groupHelper = new DayGroupHelper<NotificationViewModel>(context, notifications.size(), new ISelector<NotificationViewModel, Date>() {
			public Date get(NotificationViewModel object) { return object.getTimeCreated(); }
		});
		// Negating the null-safe comparison reverses it, so later times come first.
		sort(new Comparator<NotificationViewModel>() {
			public int compare(NotificationViewModel n1, NotificationViewModel n2) {
				return -CompareHelper.nullSafeCompare(n1.getTimeCreated(), n2.getTimeCreated());
			}
		});
	}
	
	/**
	 * Notifications come first and approvals are appended after them, but the constructor sorts
	 * the combined list afterwards, so this order does not reach the screen.
	 */
	private static List<NotificationViewModel> getViewModels (final Context context, List<Notification> notifications, List<Approval> approvals) {
		List<NotificationViewModel> items = CollectionUtils.map(notifications, new ISelector<Notification, NotificationViewModel>() {
			public NotificationViewModel get(Notification object) { return new NotificationViewModel(context, object); }
		});
		items.addAll(CollectionUtils.map(approvals, new ISelector<Approval, NotificationViewModel>() {
			public NotificationViewModel get(Approval object) { return new NotificationViewModel(context, object); }
		}));
		return items;
	}
	
	@Override
	protected void bindView(View view, final NotificationViewModel notificationVm, int position) {
		ViewHolder holder = (ViewHolder)view.getTag();
		
		groupHelper.setupHeader(getObjects(), position, notificationVm, holder.sectionHeader, holder.sectionHeaderText);
		
		holder.title.setText(notificationVm.getTitle());
		holder.title.setCompoundDrawablesWithIntrinsicBounds(notificationVm.isNotification() ? R.drawable.notification_icon : R.drawable.request_icon, 0, 0, 0);
		holder.text.setText(notificationVm.getText());
		
		holder.counter.setText(notificationVm.isNotification() ? notificationVm.getNotification().getCounter() : "");
		// The checkbox appears only on notification rows whose counter is the empty string;
		// approval rows never show it.
		holder.markRead.setVisibility((notificationVm.isNotification() && notificationVm.getNotification().getCounter().equals("")) ? View.VISIBLE : View.GONE);
		// Rows are recycled, so the previous item's listener is removed before setChecked below;
		// otherwise it would fire for the wrong view model.
		holder.markRead.setOnCheckedChangeListener(null);

		// Only marked notifications are hidden; approval rows always stay visible.
		if (notificationVm.isMarked() && notificationVm.isNotification()) {
			view.setVisibility(View.GONE);
		}
		else {
			view.setVisibility(View.VISIBLE);
		}
		
		holder.markRead.setChecked(notificationVm.isMarked());

		if (notificationVm.isNotification()) {
			holder.markRead.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Only a change to checked is acted on, so unchecking the box does nothing.
					if (buttonView.isChecked()) {
						notificationVm.setMarked();
						((NotificationsActivity)NotificationsListAdapter.this.activity).addMarkedNotification(notificationVm.getNotification());
					}
				}
			});
		}
	}
	
	@Override
	protected View createView(ViewGroup parent) {
		View v = getInflater().inflate(R.layout.notifications_list_item_with_header, parent, false);
		v.setTag(new ViewHolder(v));
		return v;
	}
}
