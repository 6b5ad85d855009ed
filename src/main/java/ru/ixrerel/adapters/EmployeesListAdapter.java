/*
 * Lists employees sorted and grouped either by name or by department, with a section header per
 * group, an online dot and quick actions on the avatar. The same groupByName flag picks both the
 * comparator and the AlphabetGroupHelper. Every change of order, grouping or data resets the
 * active helper's cell states for the current size and then resorts. Online ids are kept as a set
 * and looked up per row.
 */
package ru.ixrerel.adapters;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.ignition.core.widgets.RemoteImageView;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.ixrerel.R;
import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.adapters.helper.AlphabetGroupHelper;
import ru.ixrerel.adapters.helper.EmployeeQuickActions;
import ru.ixrerel.api.utils.ISelector;
import ru.ixrerel.model.Employee;

public class EmployeesListAdapter extends BaseArrayAdapter<Employee> {

	private boolean sortAscending = true;
	private boolean groupByName = true;
	/**
	 * Starts empty, so no one shows as online until setOnlineIds is called.
	 */
	private Set<Integer> onlineIds = new HashSet<Integer>();

	private EmployeeQuickActions employeeQuickActions;
	private AlphabetGroupHelper<Employee> nameGroupHelper;
	private AlphabetGroupHelper<Employee> departmentGroupHelper;
	private AlphabetGroupHelper<Employee> groupHelper;

	public EmployeesListAdapter(BaseActivity activity, List<Employee> employees) {
		super(activity, employees);
		sortValues();
		initGroupHelpers(employees);
		// Grouping starts by name, matching groupByName's initial value of true.
		groupHelper = nameGroupHelper;
		employeeQuickActions = new EmployeeQuickActions(activity);
	}

	private void initGroupHelpers(List<Employee> employees) {
		nameGroupHelper = new AlphabetGroupHelper<Employee>(
                employees.size(),
                true,
                new ISelector<Employee, String>() {
                    @Override
                    public String get(Employee object) {
                        return object.getName();
                    }
                });

		// Employees without a department are grouped under the no_department string.
		departmentGroupHelper = new AlphabetGroupHelper<Employee>(
                employees.size(),
                false,
                new ISelector<Employee, String>() {
                    @Override
                    public String get(Employee object) {
                        String departmentName = object.getDepartmentName();
                        if (TextUtils.isEmpty(departmentName))
                            departmentName = getContext().getString(R.string.no_department);
                        return departmentName;
                    }
                });
	}

	@Override
	protected View createView(ViewGroup parent) {
		View v = getInflater().inflate(R.layout.employees_list_item_with_header, parent, false);
		EmployeeListViewHolder holder = new EmployeeListViewHolder(v);
		v.setTag(holder);
		return v;
	}

	@Override
	protected void bindView(View view, final Employee employeeItem, int position) {
		final EmployeeListViewHolder holder = (EmployeeListViewHolder) view.getTag();
		// getObjects is the same list that ArrayAdapter sorts, so the helper sees rows in display
		// order.
		groupHelper.setupHeader(getObjects(), position, employeeItem, holder.sectionHeader, holder.sectionHeaderText);
		holder.fillEmployeeLayout(employeeItem, onlineIds.contains(employeeItem.getId()));
		employeeQuickActions.setup(holder.avatar, employeeItem);
	}

	/**
	 * changes sort order (ascending/descending) and resorts
	 */
	public void changeSortOrder() {
		sortAscending = !sortAscending;
		// States are reset because sorting moves items to new positions.
		groupHelper.resetCellStates(getObjects().size());
		sortValues();
	}

	public void changeGroupBy() {
		groupByName = !groupByName;
		// The helper is swapped before the reset, so the newly active helper is the one that gets
		// reset.
		groupHelper = groupByName ? nameGroupHelper : departmentGroupHelper;
		groupHelper.resetCellStates(getObjects().size());
		sortValues();
	}
	
    public boolean isGroupByName() {
    	return groupByName;
    } 

	private Comparator<Employee> nameComparator = new Comparator<Employee>() {
		@Override
		public int compare(Employee e1, Employee e2) {
			int compareRes = compareNames(e1, e2);
			// Flipping the sign reverses the order: with ascending false, "anna" before "Boris"
			// becomes "Boris" before "anna".
			return (sortAscending ? 1 : -1) * compareRes;
		}
	};

	private int compareNames(Employee e1, Employee e2) {
		return e1.getName().compareToIgnoreCase(e2.getName());
	}

    private int compareDepartmentsUsingSortDirection(Employee e1, Employee e2) {

		String lhsDepartmentName = e1.getDepartmentName();
		String rhsDepartmentName = e2.getDepartmentName();

		boolean lhsEmpty = TextUtils.isEmpty(lhsDepartmentName);
		boolean rhsEmpty = TextUtils.isEmpty(rhsDepartmentName);

		// Empty department names sort last in both directions, because the direction multiplier
		// applies only to the final branch. An employee in Sales returns -1 against one with no
		// department, whether ascending or descending.
		if (lhsEmpty && !rhsEmpty)
			return 1;
		else if (!lhsEmpty && rhsEmpty)
			return -1;
		else if (lhsEmpty)
			return 0;
		else
            return lhsDepartmentName.compareToIgnoreCase(rhsDepartmentName) * ((sortAscending ) ? 1 : -1);
	}	

	private Comparator<Employee> departmentComparator = new Comparator<Employee>() {
		@Override
		public int compare(Employee e1, Employee e2) {
            int departmentRes = compareDepartmentsUsingSortDirection(e1, e2);
			if (departmentRes != 0)
			    return departmentRes;

			// Within one department, or among employees with none, names break the tie and always
			// ascend, whatever sortAscending is.
			return compareNames(e1, e2);
		}
	};

	private void sortValues() {
		sort(groupByName ? nameComparator : departmentComparator);
	}

	public void setOnlineIds(Set<Integer> onlineIds) {
		// Repaints only when the set actually differs, and keeps the given set by reference.
		if (!this.onlineIds.equals(onlineIds)) {
			this.onlineIds = onlineIds;
			notifyDataSetChanged();
		}
	}
	
	public Set<Integer> getOnlineIds() {
		return onlineIds;
	}


	public void refresh(List<Employee> employees) {
		replaceObjects(employees);
		// The reset and sort follow replaceObjects, which has already notified; sort notifies
		// again with the final order.
		groupHelper.resetCellStates(getObjects().size());
		sortValues();
	}
	
	public static class EmployeeListViewHolder {
        public View sectionHeader;
    	public TextView sectionHeaderText;
		public View container;
		public View onlineStatus;
		public TextView employeeName;
		public TextView employeePosition;
		public RemoteImageView avatar;

		public EmployeeListViewHolder(View v) {
			sectionHeader = v.findViewById(R.id.section_header);
			sectionHeaderText = (TextView) v.findViewById(R.id.section_header_text);
			container = v.findViewById(R.id.employee_list_item);
			// The employee views are looked up inside the employee_list_item container, not the
			// whole row.
			onlineStatus = container.findViewById(R.id.online_status);
			employeeName = (TextView) container.findViewById(R.id.employee_name);
			employeePosition = (TextView) container.findViewById(R.id.employee_position);
			avatar = (RemoteImageView) container.findViewById(R.id.avatar);
		}

		public void fillEmployeeLayout(Employee itemData, boolean isCurrentEmployeeOnline) {

			// The online dot is set before the null check, so it updates even when the rest of the
			// row is left as it was.
			onlineStatus.setVisibility(isCurrentEmployeeOnline ? View.VISIBLE : View.INVISIBLE);

		    if ( itemData == null || employeeName == null || itemData.getName() == null)
			    return;
			employeeName.setText(itemData.getName());
			employeePosition.setText(itemData.getPositionName());

            avatar.setImageUrl(itemData.getAvatar());
            avatar.loadImage();
		}
		
		private boolean areEqual(String a, String b) {
			return (a == null && b == null) || ((a != null) && a.equals(b));
		}
	}
}
