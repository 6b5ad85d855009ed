/*
 * Single-method callback that is invoked with one value and may throw ApiException.
 */
package ru.ixrerel.helpers;

import ru.ixrerel.api.exception.ApiException;

public interface Callback<T> {
	public void run(T obj) throws ApiException;
}
