/*
 * Turns a view into a trigger for a three-item popup (call, SMS, email) for one employee, then
 * runs the chosen item using that employee's mobile number or email address. The employee is
 * either passed in directly or looked up by id through the activity's DAO when the view is
 * clicked. One popup is built lazily and shared by every view set up through the same instance.
 * Each click swaps in a new item listener, so the action always applies to the employee of the
 * view clicked last.
 */
package ru.ixrerel.adapters.helper;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;

import ru.ixrerel.R;
import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.activities.EmployeeActions;
import ru.ixrerel.model.Employee;
import ru.ixrerel.model.PhoneType;
import ru.ixrerel.widgets.quickaction.ActionItem;
import ru.ixrerel.widgets.quickaction.QuickAction;
import ru.ixrerel.widgets.quickaction.QuickAction.OnActionItemClickListener;

public class EmployeeQuickActions {
	public static final int CALL_ACTION = 1;
	public static final int SMS_ACTION = 2;
	public static final int EMAIL_ACTION = 3; 
	private QuickAction quickAction;
	private BaseActivity activity;
	
	public EmployeeQuickActions(BaseActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Builds the popup on first use and reuses it afterwards. Item ids equal the action constants,
	 * so the id handed to the listener can go straight into performAction's switch.
	 */
	private QuickAction getQuickAction(Activity activity) {
		if (quickAction == null) {
			quickAction = new QuickAction(activity);
			quickAction.addActionItem(new ActionItem(CALL_ACTION, getDrawable(activity, R.drawable.employee_call)));
			quickAction.addActionItem(new ActionItem(SMS_ACTION, getDrawable(activity, R.drawable.employee_sms)));
			quickAction.addActionItem(new ActionItem(EMAIL_ACTION, getDrawable(activity, R.drawable.employee_email)));
		}
		return quickAction;
	}
	
	private static Drawable getDrawable(Activity activity, int resId) {
		return activity.getResources().getDrawable(resId);	
	}
	
	public void setup(View view, final int employeeId) {
		setup(view, null, employeeId);
	}
	
	public void setup(View view, final Employee employee) {
		setup(view, employee, -1);
	}
	
	/**
	 * employeeId is read only when employeeParam is null. The public overloads pass null or -1 for
	 * whichever one they do not use.
	 */
	private void setup(final View view, final Employee employeeParam, final int employeeId) {
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				// The by-id lookup runs on every click, so it sees the current database row. If no
				// row is found, employee is null and performAction does nothing.
				final Employee employee = employeeParam != null ? employeeParam : getEmployee(employeeId);
				
				getQuickAction(activity).setOnActionItemClickListener(new OnActionItemClickListener() {					
					@Override
					public void onItemClick(QuickAction source, int pos, int actionId) {
						performAction(actionId, employee);						
					}
				});					
				// Reads the field directly, which relies on the getQuickAction call just above
				// having created it.
				quickAction.show(view);								
			}
		});
	}
	
	private Employee getEmployee(int id) {
		return activity.getHelper().getEmployeeDao().queryForId(id);
	}
	
	/**
	 * A null employee or an unknown action id does nothing. Call and SMS both use the MOBILE
	 * phone, and a null or empty value shows no_mobile instead. Email shows no_email when the
	 * address is missing.
	 */
	public void performAction(int actionId, Employee employee) {
		if (employee != null) {
			switch (actionId) {
			case CALL_ACTION:
			case SMS_ACTION:
				String number = employee.getPhoneByType(PhoneType.MOBILE);
				if (TextUtils.isEmpty(number)) {
					activity.showError(R.string.no_mobile);
				} else if (actionId == CALL_ACTION) {
					EmployeeActions.call(number, activity);
				} else {
					EmployeeActions.sms(number, activity);
				}
				break;
			case EMAIL_ACTION:
				String email = employee.getEmail();
				if (TextUtils.isEmpty(email)) {
					activity.showError(R.string.no_email);
				} else {
					EmployeeActions.email(email, activity);
				}
				break;
			}
		}		
	}
}
