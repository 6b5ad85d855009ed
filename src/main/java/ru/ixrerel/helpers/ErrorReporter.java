/*
 * Central error handling. Each exception goes to the two registered reporters, and is then turned
 * into a user message and shown. Translation checks the cause for missing-file and unknown-host
 * errors, then ApiException empty results, then known lowercase fragments in the message that map
 * to localized strings. A message appears as an alert on a running activity and as a toast
 * otherwise, with straight double quotes paired into guillemets.
 */
package ru.ixrerel.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ixrerel.R;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.helpers.errorReporting.CrittercismErrorReporter;
import ru.ixrerel.helpers.errorReporting.IErrorReporter;
import ru.ixrerel.helpers.errorReporting.LogErrorReporter;

public class ErrorReporter {
	private static List<IErrorReporter> errorReporters = Arrays.asList(new CrittercismErrorReporter(), new LogErrorReporter());

	public static void init(Context context) {
		for (IErrorReporter errorReporter : errorReporters)
			errorReporter.init(context);
	}

	public static void processHandledException(Exception error) {
		for (IErrorReporter errorReporter : errorReporters) {
			// Failures from one reporter are swallowed so the remaining reporters still run and
			// reporting never throws to the caller.
			try {
				errorReporter.logHandledError(error);
			} catch (Exception e) {
			}
		}
	}

	private static final String TIMED_OUT = "timed out";
	private static final String NETWORK_UNREACHABLE = "network unreachable";
	private static final String NETWORK_IS_UNREACHABLE = "network is unreachable";
	private static final String HOST_IS_UNRESOLVED = "host is unresolved";
	/**
	 * Keys are lowercase because they are matched against the lowercased message, and a key found
	 * anywhere in the message selects its string.
	 */
	private static Map<String, Integer> messages = new HashMap<String, Integer>();
	static {
		messages.put("no user with such login", R.string.wrong_login);
		messages.put("password is not correct", R.string.wrong_password);

		messages.put(TIMED_OUT, R.string.read_timed_out);
		messages.put(NETWORK_UNREACHABLE, R.string.check_connection);
		messages.put(NETWORK_IS_UNREACHABLE, R.string.check_connection);
		messages.put(HOST_IS_UNRESOLVED, R.string.check_connection);
		
		messages.put("403", R.string.wrong_task_action);
	}

	private static String translateApiException(Context context, Exception exception) {
		String result = null;
		// Cause checks come before the message text: a FileNotFoundException cause means a wrong
		// host, and an UnknownHostException cause means a lost connection.
		if (exception.getCause() != null && FileNotFoundException.class.isInstance(exception.getCause())) {
			result = context.getString(R.string.wrong_host);
		} else if (exception.getCause() != null && UnknownHostException.class.isInstance(exception.getCause())) {
			result = context.getString(R.string.check_connection);
		} else if (ApiException.class.isInstance(exception)
				&& ((ApiException)exception).getError() == ApiException.Error.EMPTY_RESULT) {
			result = context.getString(R.string.empty_server_result);
		} else if (exception.getMessage() != null) {
			String message = exception.getMessage().toLowerCase();
			// With no matching key, the raw message is shown unchanged.
			result = exception.getMessage();
			for (String errorMessage : messages.keySet()) {
				if (message.contains(errorMessage)) {
					int messageId = messages.get(errorMessage);
					result = context.getString(messageId);
					break;
				}
			}
		} else if (exception instanceof NullPointerException) {
			result = "NullPointerException";
		}
		return result;
	}

	/**
	 * Counts as a network error an UnknownHostException cause or a message containing the timeout,
	 * unreachable-network or unresolved-host fragments, ignoring case.
	 */
	public static boolean isNetworkException(Exception exception) {
		boolean result = false;
		if (exception.getCause() != null && UnknownHostException.class.isInstance(exception.getCause())) {
			result = true;
		} else if (exception.getMessage() != null) {
			String message = exception.getMessage().toLowerCase();
			result = message.contains(TIMED_OUT) || message.contains(NETWORK_UNREACHABLE) || message.contains(NETWORK_IS_UNREACHABLE)
					|| message.contains(HOST_IS_UNRESOLVED);
		}
		return result;
	}

	public static void showError(final Context context, String errorMessage) {
		try {
			errorMessage = replaceQuotesToRussian(errorMessage);
			// A finishing activity cannot host a new dialog, so in that case the toast uses the
			// application context.
			if (Activity.class.isInstance(context)) {
				Activity activity = (Activity)context;
				if (activity.isFinishing()) {
					showToast(activity.getApplicationContext(), errorMessage);
				} else {
					showAlert(activity, errorMessage);
				}
			} else {
				showToast(context, errorMessage);
			}
		} catch (Exception e) {
			processHandledException(e);
		}
	}

	private static String replaceQuotesToRussian(String errorMessage) {
		// Only complete pairs are replaced. With three quotes the limit is 3/2*2 = 2, so the first
		// becomes «, the second », and the third stays straight.
		int maxNumberToReplace = countDoubleQuotes(errorMessage) / 2 * 2;
		StringBuilder stringBuilder = new StringBuilder();
		int doubleQuotedCount = 0;
		for (char c : errorMessage.toCharArray()) {
			if (c == '"') {
				if (doubleQuotedCount < maxNumberToReplace) {
					if (doubleQuotedCount % 2 == 0) {
						c = '\u00ab';
					} else {
						c = '\u00bb';
					}
				}
				doubleQuotedCount++;
			}
			stringBuilder.append(c);
		}
		return stringBuilder.toString();
	}

	private static int countDoubleQuotes(String message) {
		int count = 0;
		for (char c : message.toCharArray()) {
			if (c == '"') {
				count++;
			}
		}
		return count;
	}

	public static void showError(Context context, int errorMessageId) {
		try {
			showError(context, context.getString(errorMessageId));
		} catch (Exception e) {
			processHandledException(e);
		}
	}

	private static void showToast(final Context context, final String message) {
		try {
			// Posting to the main looper lets this be called from any thread.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
			});
		} catch (Exception e) {
		}
	}

	private static void showAlert(Activity activity, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(activity.getString(R.string.error));
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setMessage(message);
		builder.create().show();
	}

	public static void processException(Context context, Exception exception) {
		processException(context, exception, null);
	}

	/**
	 * The exception is always reported; a non-empty friendly message takes precedence over the
	 * translated text.
	 */
	public static void processException(Context context, Exception exception, String userFriendlyMessage) {
		processHandledException(exception);
		if (!TextUtils.isEmpty(userFriendlyMessage)) {
			ErrorReporter.showError(context, userFriendlyMessage);
		} else {
			String errorMessage = translateApiException(context, exception);
			ErrorReporter.showError(context, errorMessage);
		}
	}
}
