/*
 * Creates or updates an employee on the server, reads the employee card back by id, stores it
 * locally and returns that stored copy. Validation requires first name, last name, position and
 * email to be filled.
 */
package ru.ixrerel.controller.requests;

import java.util.List;

import ru.ixrerel.R;
import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.controller.requests.base.ForegroundRequest;
import ru.ixrerel.model.Employee;
import ru.ixrerel.storage.EmployeeDaoHelper;

public abstract class CreateUpdateEmployeeRequest extends ForegroundRequest<Employee> {

    private final Employee employee;
    private final boolean isNew;

    public CreateUpdateEmployeeRequest(BaseActivity activity, Employee employee, boolean isNew) {
        super(activity);
        this.employee = employee;
        this.isNew = isNew;
    }

    @Override
    protected Employee doInBackground()
            throws ApiException {
        int id;

        // A new employee takes the id returned by the server; an existing one keeps its own id
        // after the update.
        if (isNew) {
            id = getApi().createEmployee(employee);
        } else {
            getApi().updateEmployee(employee);
            id = employee.getId();
        }

        // Reading the card back makes both the local record and the result match the server's
        // version, not the edited object.
        Employee newEmployee = getApi().getEmployeeCard(id);
        EmployeeDaoHelper.updateEmployee(getHelper(), newEmployee);
        return newEmployee;
    }

    @Override
    protected void validateParameters(List<String> fails) {
        checkFilled(employee.getFirstName(), R.string.first_name, fails);
        checkFilled(employee.getLastName(), R.string.last_name, fails);
        checkFilled(employee.getPositionName(), R.string.position, fails);
        checkFilled(employee.getEmail(), R.string.email, fails);
    }

}
