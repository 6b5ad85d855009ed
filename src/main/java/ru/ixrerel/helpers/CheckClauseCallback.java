/*
 * Callback that records whether any value passed to it satisfied a predicate; the any flag only
 * ever changes from false to true.
 */
package ru.ixrerel.helpers;

import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.api.utils.ISelector;

public class CheckClauseCallback<T> implements Callback<T> {
	private final ISelector<T, Boolean> _clause;
	public boolean any;

	public CheckClauseCallback(ISelector<T, Boolean> clause) {
		_clause = clause;
		any = false;
	}

	@Override
	public void run(T obj) throws ApiException {
		if (_clause.get(obj))
			any = true;
	}
}
