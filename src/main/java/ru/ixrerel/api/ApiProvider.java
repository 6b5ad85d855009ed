/*
 * Holds one process-wide API client, created on the first get by authorizing with the
 * application's saved account, login and password. set replaces the client, and isInitialized
 * reports whether one exists.
 */
package ru.ixrerel.api;

import ru.ixrerel.IxrerelApplication;
import ru.ixrerel.api.exception.ApiException;

public class ApiProvider {

	private static final Object lock = new Object();
	private static volatile IxrerelApi api;

	/**
	 * Uses double-checked locking over the volatile field. If authorize throws, api stays null and
	 * the next call tries again.
	 */
	public static IxrerelApi get(IxrerelApplication application) throws ApiException {
		if (api == null) {
			synchronized (lock) {
				if (api == null) {
					api = initApi(application.getSavedAccount(), application.getSavedLogin(), application.getSavedPassword());
				}
			}
		}
		return api;
	}

	private static IxrerelApi initApi(String account, String login, String password) throws ApiException {
		IxrerelApi api = new IxrerelApi(account);
		api.authorize(login, password);
		return api;
	}
	
	/**
	 * Passing null makes the next get authorize again.
	 */
	public static void set(IxrerelApi api) {
		synchronized (lock) {
			ApiProvider.api = api;
		}
	}
	
	public static boolean isInitialized() {
		synchronized (lock) {
			return ApiProvider.api != null;
		}
	}
}
