/*
 * Callback that counts its invocations in a public field that starts at zero.
 */
package ru.ixrerel.helpers;

import ru.ixrerel.api.exception.ApiException;

public class CounterCallback<T> implements Callback<T> {
	public int count;

	@Override
	public void run(T obj) throws ApiException {
		count++;
	}
}
