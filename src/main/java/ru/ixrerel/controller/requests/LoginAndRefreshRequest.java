/*
 * Optionally logs in and then refreshes the local data. If a login is requested or no API exists
 * yet, it builds and authorizes a new API and installs it in ApiProvider. Unless the activity is
 * finishing, it then uploads unsaved comments and ages out the image cache. When a refresh is
 * requested or the database looks empty, it reloads employees, tasks, projects, comments, filters,
 * references, checklists, rights, notifications and approvals, in that order. On completion it may
 * play a notification sound, preloads the employee avatars collected during the refresh, and
 * updates the current activity.
 */
package ru.ixrerel.controller.requests;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Message;
import android.util.Log;

import com.github.ignition.support.images.remote.RemoteImageLoader;
import com.github.ignition.support.images.remote.RemoteImageLoaderHandler;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.ixrerel.R;
import ru.ixrerel.activities.BaseActivity;
import ru.ixrerel.api.ApiProvider;
import ru.ixrerel.api.IxrerelApi;
import ru.ixrerel.api.exception.ApiException;

public class LoginAndRefreshRequest extends BaseRefreshRequest {
	
	private String account;
	private String oneTimeKey;
	private String login;
	private String password;
	/**
	 * doLogin forces a new authorization even when ApiProvider is already initialized, and it also
	 * turns on parameter validation.
	 */
	private boolean doLogin = false;
	/**
	 * refreshData set to false skips the reload, unless the severity table is empty.
	 */
	private boolean refreshData = true;
	private boolean showLoggingProgress = true;
	/**
	 * employeeAvatars is filled by refreshEmployees in the background step and read by
	 * preloadAvatars in onFinish. It stays null if the refresh did not run or failed before that
	 * step.
	 */
	private List<String> employeeAvatars;
	
	public LoginAndRefreshRequest(BaseActivity activity) {
		super(activity);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		setProgressTitle(showLoggingProgress ? R.string.logging_in : R.string.refreshing);
	}

	@Override
	@SuppressLint("NewApi")
	protected final Void doInBackground() throws ApiException {
		// The connection-error flag is reset at the start of every run, so the first host-lookup
		// failure in this run is reported in full.
		isShowedCheckConnectionError = false;
		if (doLogin || !ApiProvider.isInitialized()) {
			IxrerelApi api = new IxrerelApi(account);
			// If authorize throws, the ApiException leaves doInBackground before ApiProvider.set
			// runs, so the previous API, if any, stays in place.
			api.authorize(login, password, oneTimeKey);
			ApiProvider.set(api);
		}
		if(!getActivity().isFinishing()){
			// Unsaved comments are sent with the current API before any tables can be cleared
			// below.
			CreateUnsavedResourcesRequest.createUnsavedComments(getHelper(), getApi());
	                List<File> files = getApp().getImageLoader().getImageCache().getCachedFiles();
	                File firstCache = files.isEmpty()?new File(""):files.get(0);
	                // The cache is cleared when the first cached file was last modified more than
	                // five days ago, which is 432,000,000 ms converted from TimeUnit.DAYS.
	                if (firstCache.lastModified() + TimeUnit.MILLISECONDS.convert(5, TimeUnit.DAYS)
	                		< new Date().getTime()){
	                    getApp().getImageLoader().clearImageCache();
                        Log.i("cache", "clearImageCache");
                    }
	                if (files.isEmpty())
	                	firstCache.delete();
			try {
				if (refreshData || isDatabaseEmpty()) {
					// Switching to a different login or account wipes every table before the
					// reload. This comparison calls equals on login and account, so both must be
					// non-null once this line is reached.
					if (!login.equals(getApp().getSavedLogin()) || !account.equals(getApp().getSavedAccount()))
						getHelper().clearAllTables();
					setProgressTitle(R.string.getting_employees);
					// Employees are loaded first, and their avatar list is kept for onFinish.
					employeeAvatars = refreshEmployees();
					setProgressTitle(R.string.getting_tasks);
					refreshTasks(true, true);
					setProgressTitle(R.string.getting_projects);
					refreshProjects();
					setProgressTitle(R.string.getting_comments);
					refreshCommentsAndAttaches();
					setProgressTitle(R.string.getting_filters);
					refreshFilters();
					setProgressTitle(R.string.getting_references);
					refreshSeverities();
					setProgressTitle(R.string.getting_checklists);
					refreshChecklists();
					setProgressTitle(R.string.getting_rights);
					refreshStaticRights();
					setProgressTitle(R.string.getting_notifications);
					refreshNotifications();
					refreshApprovals();
				}
			} catch (Exception e) {
				// Any failure in the reload steps stops the remaining steps, and the result of
				// processExceptionWhileRefreshing is returned.
				return processExceptionWhileRefreshing(e);
			}
		}
		return null;
	}
	
	private boolean isDatabaseEmpty() {
		// An empty severity table is the test used to tell whether the database has never been
		// filled.
		return getHelper().getSeverityDao().countOf() == 0L;
	}
	
	@Override
	protected void onFinish(Void result) {
		// The sound plays only when the "need" preference in "needWave" is true (it defaults to
		// true) and the current activity's class name does not contain "LoginActivity".
		if (getApp().getSharedPreferences("needWave", 0).getBoolean("need", true)
				&& !getActivity().getLocalClassName().contains("LoginActivity")){
		// The sound is created and started on its own thread. Any exception there is swallowed, so
		// playback failures never reach the request.
		new Thread() { 
		    public void run() { 
		    	try {
					MediaPlayer mp= MediaPlayer.create(getActivity(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));      
					// The player is released once the sound has played.
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer player) {
							player.release();
						}
					});
				    mp.start();
		    	} catch (Exception e) {}
		    }
		}.start();
		}
		preloadAvatars();
		updateCurrentActivity();
	}
	
	private void preloadAvatars() {
		if (employeeAvatars != null) {
			// This handler ignores every loaded bitmap, so each loadImage call below fetches the
			// image without updating any view.
			RemoteImageLoaderHandler dummyHandler = new RemoteImageLoaderHandler(null, null, null) {
				@Override
				protected boolean handleImageLoaded(Bitmap bitmap, Message msg) {
					return false;
				}
			};
			RemoteImageLoader imageLoader = getApp().getImageLoader();
			for (String avatar : employeeAvatars)
				imageLoader.loadImage(avatar, null, dummyHandler);
		}
	}
	
	@Override
	protected String onException(ApiException e){
		// An API error turns autologin off and returns null.
		getApp().setAutologin(false);
		return null;		
	}
	
	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getOneTimeKey() {
		return oneTimeKey;
	}

	public void setOneTimeKey(String oneTimeKey) {
		this.oneTimeKey = oneTimeKey;
	}

	@Override
	protected void validateParameters(List<String> errors) {
		// Fields are checked only for a login run. account must be non-null here, because its
		// length is read directly.
		if (doLogin) {
			if (account.length() == 0)
			errors.add(getApp().getString(R.string.error_url_not_filled));
			checkFilled(login, R.string.login, errors);
			//доступ по однократному ключу не нуждается в пароле
			if (oneTimeKey == null) 
				checkFilled(password, R.string.password, errors);
		}
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setRefreshData(boolean refreshData) {
		this.refreshData = refreshData;
	}

	public void setDoLogin(boolean doLogin) {
		this.doLogin = doLogin;
	}

	public void setShowLoggingProgress(boolean showLoggingProgress) {
		this.showLoggingProgress = showLoggingProgress;
	}
}
