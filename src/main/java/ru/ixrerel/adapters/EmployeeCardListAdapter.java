/*
 * Binds the rows of an employee card. Chief, subordinate and coordinator rows each render a whole
 * employee list through ListLayoutHelper, while every other row shows a name, a value and up to
 * two action icons. The about-me row starts collapsed to one ellipsized line and gets an expand
 * button only once a layout pass shows the text was cut. The item remembers both that finding and
 * the expanded state, so recycled rows restore them. Icon clicks go to EmployeeActions with the
 * row's item.
 */
package ru.ixrerel.adapters;

import android.text.Layout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.ixrerel.R;
import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.activities.EmployeeActions;
import ru.ixrerel.adapters.helper.EmployeeCardItem;
import ru.ixrerel.helpers.ListLayoutHelper;
import ru.ixrerel.helpers.ViewsHelper;
import ru.ixrerel.model.Employee;
import ru.ixrerel.widgets.CustomTextView;

public class EmployeeCardListAdapter extends BaseArrayAdapter<EmployeeCardItem> {

	/**
	 * Built once per adapter with the button text id and reused for every employee-list row.
	 */
	private final ListLayoutHelper listLayoutHelper;
	private final List<Employee> chiefs;
	private final List<Employee> subordinates;
	private final List<Employee> coordinators;

	public EmployeeCardListAdapter(BaseActivity context, int topLeftButtonTextId, List<EmployeeCardItem> infoValues,
			List<Employee> chiefs, List<Employee> subordinates, List<Employee> coordinators) {
		super(context, infoValues);
		this.chiefs = chiefs;
		this.subordinates = subordinates;
		this.coordinators = coordinators;
		listLayoutHelper = new ListLayoutHelper(context, topLeftButtonTextId);
	}

	@Override
	protected View createView(ViewGroup parent) {
		View v = getInflater().inflate(R.layout.employee_card_list_item, parent, false);
		ViewHolder holder = new ViewHolder(v);
		v.setTag(holder);
		return v;
	}

	@Override
	protected void bindView(View view, final EmployeeCardItem item, int position) {
		final ViewHolder holder = (ViewHolder) view.getTag();

		// These three types share one layout branch and differ only in which employee list and
		// header string they pass on.
		if (item.type == EmployeeCardItem.Type.CHIEFS || item.type == EmployeeCardItem.Type.SUBORDINATES
				|| item.type == EmployeeCardItem.Type.COORDINATORS) {
			ViewsHelper.setVisibility(false, holder.mainContainer);
			ViewsHelper.setVisibility(true, holder.employeesListContainer);

			List<Employee> employees;
			int headerTextId;
			if (item.type == EmployeeCardItem.Type.CHIEFS) {
				employees = chiefs;
				headerTextId = R.string.chiefs;
			} else if (item.type == EmployeeCardItem.Type.SUBORDINATES) {
				employees = subordinates;
				headerTextId = R.string.subordinates;
			} else {
				employees = coordinators;
				headerTextId = R.string.coordinators;
			}
			listLayoutHelper.fillEmployees(holder.employeesListContainer, R.id.employees_list_header,
					R.id.employees_list_header_text, R.id.employees_list_layout, employees, headerTextId, false);
		} else {
			ViewsHelper.setVisibility(true, holder.mainContainer);
			ViewsHelper.setVisibility(false, holder.employeesListContainer);
			initExpanding(holder, item);
			holder.nameTextView.setText(item.name);
			// Photo rows leave the value text empty and rely on their icon instead.
			holder.valueTextView.setText((item.type == EmployeeCardItem.Type.PHOTO) ? "" : item.value);
			addIcons(holder, item);
		}
	}

	private void initExpanding(final ViewHolder holder, final EmployeeCardItem item) {
		final CustomTextView valueTextView = holder.valueTextView;
		final ImageView expandCollapseButton = holder.expandCollapseButton;

		boolean isAboutMe = item.type == EmployeeCardItem.Type.ABOUT_ME;

		// Resets to collapsed first, since a recycled view may still be expanded from an about-me
		// row bound earlier.
		setExpanded(expandCollapseButton, valueTextView, false);

		if (isAboutMe) {
			if (item.ellipsizedAboutMe) { // already checked and know that ellipsized
				ViewsHelper.setVisibility(true, expandCollapseButton);
				setExpanded(expandCollapseButton, valueTextView, item.expanded);
			} else {
				ViewsHelper.setVisibility(false, expandCollapseButton);
				// Before layout it is unknown whether the text is cut, so the button stays hidden
				// until the listener sees the laid-out text ellipsized. The item is then flagged
				// so later binds skip this check.
				valueTextView.setOnLayoutListener(new CustomTextView.OnLayoutListener() {
					@Override
					public void onLayout() {
						if (isEllipsized(valueTextView)) {
							item.ellipsizedAboutMe = true;
							ViewsHelper.setVisibility(true, expandCollapseButton);
						}
					}
				});
			}
			expandCollapseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag lives on the item, not the view, so the choice survives scrolling
					// and recycling.
					item.expanded = !item.expanded;
					setExpanded(expandCollapseButton, valueTextView, item.expanded);
				}
			});

		} else {
			// Clearing the listener keeps a view recycled from the about-me row from flagging this
			// item or showing its button.
			valueTextView.setOnLayoutListener(null);
			ViewsHelper.setVisibility(false, expandCollapseButton);
		}
	}

	private void setExpanded(ImageView expandCollapseButton, CustomTextView valueTextView, boolean isExpanded) {
		expandCollapseButton.setImageResource(isExpanded ? R.drawable.button_dropdown_round : R.drawable.button_dropdown_right);
		if (isExpanded) {
			valueTextView.setSingleLine(false);
			valueTextView.setEllipsize(null);
		} else {
			valueTextView.setSingleLine(true);
			valueTextView.setEllipsize(TextUtils.TruncateAt.END);
		}
	}

	/**
	 * Only the last line is checked, which in the collapsed single-line state is the only line. A
	 * layout that is still null before the first pass counts as not ellipsized.
	 */
	private boolean isEllipsized(TextView tv) {
	    Layout layout = tv.getLayout();
	    if (layout != null) {
		    int lines = layout.getLineCount();
		    if (lines > 0) {
		        int ellipsisCount = layout.getEllipsisCount(lines - 1);
		        if (ellipsisCount > 0) {
		            return true;
		        }
		    }
		}
	    return false;
	}

	private void addIcons(ViewHolder holder, final EmployeeCardItem item) {
		// All icons and the divider are hidden first, so a recycled row keeps nothing from its
		// previous type. Types not in the switch, such as ABOUT_ME, end with no icons.
		holder.icon1.setVisibility(View.GONE);
		holder.icon2.setVisibility(View.GONE);
		holder.divider.setVisibility(View.GONE);

		final View.OnClickListener defaultActionListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EmployeeActions.defaultAction(item, getContext());
			}
		};

		switch (item.type) {
		case MOBILE_PHONE:
		case WORK_PHONE:
		case OTHER_PHONE:
			setIcon(holder.icon1, R.drawable.employee_call, defaultActionListener);
			holder.divider.setVisibility(View.VISIBLE);
			// For example, a WORK_PHONE row shows the call icon with the default action, the
			// divider, and an SMS icon whose click passes item.value to EmployeeActions.sms.
			setIcon(holder.icon2, R.drawable.employee_sms, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EmployeeActions.sms(item.value, getContext());
				}
			});
			break;
		case HOME_PHONE:
		case FAX_PHONE:
		case ADDITIONAL_PHONE:
			setIcon(holder.icon1, R.drawable.employee_call, defaultActionListener);
			holder.divider.setVisibility(View.VISIBLE);
			// make stub - show but dont have action (a recycled view's image and action are cleared)
			setIcon(holder.icon2, 0, null);
			break;
		case EMAIL:
			// Email and photo rows use only the right-hand slot, so no divider is shown.
			setIcon(holder.icon2, R.drawable.employee_email, defaultActionListener);
			break;
		case SKYPE:
			setIcon(holder.icon1, R.drawable.employee_call, defaultActionListener);
			holder.divider.setVisibility(View.VISIBLE);
			setIcon(holder.icon2, R.drawable.employee_sms, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EmployeeActions.skypeMessage(item.value, getContext());
				}
			});
			break;
		case PHOTO:
			setIcon(holder.icon2, R.drawable.employee_large_photo, defaultActionListener);
			break;
		}
	}

	/**
	 * Always makes the icon visible, so a resource of 0 with a null listener leaves a visible slot
	 * with no image and no click action.
	 */
	private void setIcon(ImageView icon, int iconResource, View.OnClickListener onClickListener) {
		icon.setVisibility(View.VISIBLE);
		icon.setImageResource(iconResource);
		icon.setOnClickListener(onClickListener);
	}

	private class ViewHolder {
		public final ViewGroup mainContainer;
		public final ViewGroup employeesListContainer;
		public TextView nameTextView;
		public final CustomTextView valueTextView;
		public final ImageView expandCollapseButton;
		public final ImageView icon1;
		public final ImageView icon2;
		public final View divider;

		public ViewHolder(View v) {
			mainContainer = (ViewGroup) v.findViewById(R.id.main_container);
			employeesListContainer = (ViewGroup) v.findViewById(R.id.employees_list_container);
			nameTextView = (TextView) v.findViewById(R.id.name);
			valueTextView = (CustomTextView) v.findViewById(R.id.value);
			expandCollapseButton = (ImageView) v.findViewById(R.id.expand_collapse_button);
			icon1 = (ImageView) v.findViewById(R.id.action_icon1);
			icon2 = (ImageView) v.findViewById(R.id.action_icon2);
			divider = v.findViewById(R.id.icons_divider);
		}
	}
}
