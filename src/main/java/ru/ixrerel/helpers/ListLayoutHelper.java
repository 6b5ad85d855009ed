/*
 * Fills a screen section with employee rows: each row is inflated, filled by the employee list
 * adapter's view holder, opens the employee card on tap and gets quick actions on its avatar. The
 * activity and back-button text resource from the constructor serve every row, and addViewToLayout
 * appends rows with dividers. fillEmployees hides the whole section when the list is empty.
 */
package ru.ixrerel.helpers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.List;

import ru.ixrerel.R;
import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.activities.EmployeeCardActivity;
import ru.ixrerel.adapters.EmployeesListAdapter;
import ru.ixrerel.adapters.helper.EmployeeQuickActions;
import ru.ixrerel.model.Employee;

public class ListLayoutHelper {
    private EmployeeQuickActions employeeQuickActions;
    private BaseActivity activity;
    private int topLeftButtonTextRes;
    /**
     * Row height for addViewToLayout's fixed-height mode, which adds DIVIDER_HEIGHT_PX on top.
     */
    private static final int ITEM_HEIGHT_DP = 67;
    private static final int DIVIDER_HEIGHT_PX = 2;

    public ListLayoutHelper(BaseActivity activity, int topLeftButtonTextRes) {
        this.activity = activity;
        this.topLeftButtonTextRes = topLeftButtonTextRes;
        this.employeeQuickActions = new EmployeeQuickActions(activity);
    }

    public void fillEmployees(ViewGroup layoutView, int containerId, int headerId, int employeesListId, List<Employee> employees, int headerTextId, boolean addDividerAfterLastItem) {
        View containerLayout = layoutView.findViewById(containerId);
        TextView headerText = (TextView) layoutView.findViewById(headerId);
        LinearLayout employeeListLayout = (LinearLayout) layoutView.findViewById(employeesListId);

        headerText.setText(headerTextId);
        // Clearing first makes repeated calls replace the rows instead of appending to them.
        employeeListLayout.removeAllViews();
        if (employees.size() > 0) {
            containerLayout.setVisibility(View.VISIBLE);

            for (int i = 0; i < employees.size(); i++) {
                Employee employee = employees.get(i);

                // Inflated without a parent, so the row's layout params are set explicitly in
                // fillEmployee.
                LinearLayout employeeItemLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.employees_list_item, null);
                fillEmployee(employee, employeeItemLayout);
                // A divider follows every row but the last unless addDividerAfterLastItem is set:
                // three employees give two dividers, or three with the flag.
                addViewToLayout(employeeListLayout, employeeItemLayout, i < employees.size() - 1 || addDividerAfterLastItem, true);
            }
        } else {
            containerLayout.setVisibility(View.GONE);
        }
    }

    public void fillEmployee(final Employee employee, LinearLayout employeeItemLayout) {
        EmployeesListAdapter.EmployeeListViewHolder vh = new EmployeesListAdapter.EmployeeListViewHolder(employeeItemLayout);
        vh.fillEmployeeLayout(employee, false);

        employeeItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A row built for a null employee ignores taps.
                if (employee != null) {
                    EmployeeCardActivity.intentActivity(activity, employee.getId(), topLeftButtonTextRes, false);
                }
            }
        });

        LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        employeeItemLayout.setLayoutParams(itemParam);

        employeeQuickActions.setup(vh.avatar, employee);
        employeeItemLayout.invalidate();
    }

    /**
     * Fixed-height mode with a divider: the row gets ITEM_HEIGHT_DP converted by
     * ViewsHelper.convertDpToPixel, plus 2 px.
     */
    public void addViewToLayout(LinearLayout layout, View view) {
        addViewToLayout(layout, view, true, false);
    }

    public void addViewToLayout(LinearLayout layout, View view, boolean drawDivider, boolean heightWrapContentForView) {
        LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                heightWrapContentForView ? ViewGroup.LayoutParams.WRAP_CONTENT :
                        ViewsHelper.convertDpToPixel(ITEM_HEIGHT_DP, activity) + DIVIDER_HEIGHT_PX);
        view.setLayoutParams(itemParam);
        layout.addView(view);

        if (drawDivider) {
            LinearLayout dividerItem = new LinearLayout(activity);
            // TableLayout.LayoutParams extends LinearLayout.LayoutParams, so the LinearLayout
            // parent accepts it; the 2 px height equals DIVIDER_HEIGHT_PX.
            ViewGroup.LayoutParams params = new TableLayout.LayoutParams();
            params.height = 2;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            dividerItem.setLayoutParams(params);
            dividerItem.setBackgroundResource(R.drawable.list_divider);

            layout.addView(dividerItem);
        }
    }
}
