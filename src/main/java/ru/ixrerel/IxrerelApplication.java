/*
 * Process-wide application object. On start it sets up error reporting, keeps a static context,
 * relaxes StrictMode, turns off HTTP keep-alive, opens the private preferences file and installs a
 * shared remote image loader. Static fields serve as in-memory caches of the last task or project,
 * its checklist items and all tags. Activities fill these caches through the setters or reload
 * them from the database through the getters, which open and release an ORMLite helper around each
 * query. Instance methods wrap preference reads and writes for credentials and view flags, lazily
 * cache two creation rights, and track the file URIs being downloaded.
 */
package ru.ixrerel;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.github.ignition.core.widgets.RemoteImageView;
import com.github.ignition.support.cache.ImageCache;
import com.github.ignition.support.images.remote.RemoteImageLoader;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.ixrerel.helpers.ErrorReporter;
import ru.ixrerel.helpers.StrictModeHelper;
import ru.ixrerel.model.BaseTaskProject;
import ru.ixrerel.model.ChecklistItem;
import ru.ixrerel.model.RightType;
import ru.ixrerel.storage.ChecklistItemDaoHelper;
import ru.ixrerel.storage.DatabaseHelper;
import ru.ixrerel.storage.RightDaoHelper;
import ru.ixrerel.storage.TagDaoHelper;

public class IxrerelApplication extends Application {
	/**
	 * Settings passed to ImageCache in initRemoteImageView; the expiry works out to 60*24*30 =
	 * 43200 minutes, which is 30 days.
	 */
	private static final int INITIAL_CAPACITY = 100;
	private static final int EXPIRATION_IN_MINUTES =  60 * 24 * 30;
	private static final int MAX_CONCURRENT_THREADS =  2;

    /**
     * Name of the private preferences file; the static getAutologin(Context) opens the file by
     * this name too, so both paths read the same store.
     */
    private static final String PREFERENCES_NAME = "ixrerel_preferences";

    private RemoteImageLoader imageLoader;
    private SharedPreferences preferences;

    /**
     * Stays false until refreshStaticRightsCache finishes both right lookups; the two flags below
     * mean something only once it is true.
     */
    private boolean staticRightsInitialized;
    private boolean canCreateProject;
    private boolean canCreateEmployee;

	/**
	 * Built once per instance from the runtime class, giving for example
	 * "Ixrerel.IxrerelApplication"; changing LOG_PREFIX later does not change a tag that already
	 * exists.
	 */
	protected final String TAG = composeTag(this);
	/**
	 * Assigned in onCreate, so getAppContext returns null if it is called before the application
	 * is created.
	 */
	private static Context context;
	
	/**
	 * Static caches shared by every activity; they last as long as the process and are only
	 * replaced by the setters or by a reload, never cleared here.
	 */
	private static BaseTaskProject lastTaskProject = null;
	private static BaseTaskProject activeTaskProject = null;
	private static List<ChecklistItem> lastChecklistItems = null;	
	
	private static Map<Integer, String> lastTags;
	
	/**
	 * Key of the cached checklist list, the id and kind it was loaded for; -1 together with a null
	 * list means nothing is loaded yet.
	 */
	private static int lastChecklistItemsID = -1;
	private static boolean lastChecklistItemsIsProject = false;
	
	private Set<String> downloadingFiles = new HashSet<String>();

	/**
	 * Public and mutable; composeTag reads it each time it is called.
	 */
	public static String LOG_PREFIX="Ixrerel.";
	
	public static String composeTag(Object obj)
	{
		String clsName = obj.getClass().getSimpleName();
		return composeTag(clsName);
	}
	
	public static String composeTag(String clsName)
	{
		return LOG_PREFIX + clsName;
	}
	public void onCreate() {
		super.onCreate();

		ErrorReporter.init(getApplicationContext());

		context = getApplicationContext();

        // StrictMode exists from Gingerbread (API 9) on, so the helper is called only on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            StrictModeHelper.setPermitAllPolicy();
        }

        // Turns off persistent connections for every HttpURLConnection in the process.
        System.setProperty("http.keepAlive", "false");

        preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        initRemoteImageView();
	}

    public static Context getAppContext() {
		return context;
	}
    
	public static BaseTaskProject getLastTaskProject()
	{		
		return lastTaskProject;
	}

    /**
     * Returns the cached entity unless one of these holds: a refresh is forced, nothing is cached,
     * the cached entity is of the other kind (project vs task) or has another id, or its rights
     * are not loaded. In those cases it queries the project or task DAO by id and replaces the
     * cache. Example: with task 5 cached, a call with (5, true, false) reloads project 5 because
     * the kind differs.
     */
    public static BaseTaskProject getLastTaskProject(int baseTaskProjectId, boolean baseTaskIsProject, boolean obligatoryRefresh) {
        if (obligatoryRefresh || lastTaskProject == null ||
                lastTaskProject.isProject() != baseTaskIsProject || lastTaskProject.getId() != baseTaskProjectId || !lastTaskProject.isRightsLoaded())
        {
            // Each getHelper is paired with one releaseHelper, so the helper's usage count returns
            // to where it was.
            DatabaseHelper dbHelper = OpenHelperManager.getHelper(getAppContext(), DatabaseHelper.class);
            if (baseTaskIsProject)
                lastTaskProject = dbHelper.getProjectDao().queryForId(baseTaskProjectId);
            else
                lastTaskProject = dbHelper.getTaskDao().queryForId(baseTaskProjectId);
            OpenHelperManager.releaseHelper();
        }
        
        return lastTaskProject;
    }
    
    public static void setLastTaskProject(BaseTaskProject actualTaskProject) {
        lastTaskProject = actualTaskProject;
    }


    
	public static List<ChecklistItem> getLastChecklistItems()
	{		
		return lastChecklistItems;
	}
	
	/**
	 * Follows the same pattern, keyed by lastChecklistItemsID and lastChecklistItemsIsProject. The
	 * key is updated only after a load, so a later call with the same id and kind returns the
	 * cached list without touching the database.
	 */
	public static List<ChecklistItem> getLastChecklistItems(int baseTaskProjectId, boolean baseTaskIsProject, boolean obligatoryRefresh) {
        if (obligatoryRefresh || lastChecklistItems == null ||
        		lastChecklistItemsID != baseTaskProjectId || lastChecklistItemsIsProject != baseTaskIsProject)
        {
            DatabaseHelper dbHelper = OpenHelperManager.getHelper(getAppContext(), DatabaseHelper.class);
            if (baseTaskIsProject)
            	lastChecklistItems = ChecklistItemDaoHelper.getChecklistItemsForProject(dbHelper, baseTaskProjectId);
            else
            	lastChecklistItems = ChecklistItemDaoHelper.getChecklistItemsForTask(dbHelper, baseTaskProjectId);
            OpenHelperManager.releaseHelper();
            
            lastChecklistItemsID = baseTaskProjectId;
            lastChecklistItemsIsProject = baseTaskIsProject;
        }
        
        return lastChecklistItems;
    }
	
    public static void setLastTags(Map<Integer, String> actualTags) {
        lastTags = actualTags;
    }
	
	
    public static BaseTaskProject getActiveTaskProject() {
        return activeTaskProject;
    }
    
    public static void setActiveTaskProject(BaseTaskProject actualTaskProject) {
    	activeTaskProject = actualTaskProject;
    }
    

		
	/**
	 * Loads all tags once and reuses them until forceUpdate is true or setLastTags puts in another
	 * map; giving setLastTags null makes the next call reload.
	 */
	public static Map<Integer, String> getLastTags(boolean forceUpdate)
	{
        if (forceUpdate || lastTags == null)
        {
            DatabaseHelper dbHelper = OpenHelperManager.getHelper(getAppContext(), DatabaseHelper.class);
           lastTags = TagDaoHelper.getAllTags(dbHelper);
           OpenHelperManager.releaseHelper();
        }
		return lastTags;
	}

	
    /**
     * Stores the list together with its key, so a following getLastChecklistItems for the same id
     * and kind returns this list instead of querying.
     */
    public static void setLastChecklistItems(List<ChecklistItem> actualChecklistItems, int baseTaskProjectID, boolean isProject) {
    	lastChecklistItems = actualChecklistItems;
    	
    	lastChecklistItemsID = baseTaskProjectID;
    	lastChecklistItemsIsProject = isProject;
    }
	

	
    /**
     * Builds one image loader backed by a disk-enabled cache and makes it the shared loader for
     * every RemoteImageView.
     */
    private void initRemoteImageView() {
        imageLoader = new RemoteImageLoader(this);

        ImageCache imageCache = new ImageCache(INITIAL_CAPACITY, EXPIRATION_IN_MINUTES, MAX_CONCURRENT_THREADS);
        imageCache.enableDiskCache(this, 1);

        imageLoader.setImageCache(imageCache);
        RemoteImageView.setSharedImageLoader(imageLoader);
    }
    
    public RemoteImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * Writes all three credential keys through one editor and commits synchronously, so they are
     * stored together.
     */
    public void saveCredentials(String account, String login, String password)
    {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(Constants.PREFERENCE_LOGIN, login);
        edit.putString(Constants.PREFERENCE_PASSWORD, password);
        edit.putString(Constants.PREFERENCE_ACCOUNT, account);

        edit.commit();
    }

    public void setAutologin(boolean autologin) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(Constants.PREFERENCE_AUTO_LOGIN, autologin);
        edit.commit();
    }

    public boolean getAutologin() {
        return preferences.getBoolean(Constants.PREFERENCE_AUTO_LOGIN, false);
    }

    public void setC2dmEnabled(boolean enabled) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(Constants.PREFERENCE_C2DM_ENABLED, enabled);
        edit.commit();
    }

    /**
     * Unlike auto-login, push messaging and the three view flags default to true when they were
     * never set.
     */
    public boolean getC2dmEnabled() {
        return preferences.getBoolean(Constants.PREFERENCE_C2DM_ENABLED, true);
    }
    

    
    private void setBoolPreference(String name, boolean value) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(name, value);
        edit.commit();    	
    }
    
    public void setTasksFullView(boolean value) {
    	setBoolPreference(Constants.PREFERENCE_TASKS_FULL_VIEW, value);
    }
    
    public boolean getTasksFullView() {
        return preferences.getBoolean(Constants.PREFERENCE_TASKS_FULL_VIEW, true);
    }
  
    public void setOnlyWorkingEmployees(boolean value) {
    	setBoolPreference(Constants.PREFERENCE_EMPLOYEES_ONLY_WORKING, value);
    }
    
    public boolean getOnlyWorkingEmployees() {
        return preferences.getBoolean(Constants.PREFERENCE_EMPLOYEES_ONLY_WORKING, true);
    }   
    
    
    
    public void setTaskCardFullView(boolean value) {
    	setBoolPreference(Constants.PREFERENCE_TASK_CARD_FULL_VIEW, value);
    }
    
    public boolean getTaskCardFullView() {
        return preferences.getBoolean(Constants.PREFERENCE_TASK_CARD_FULL_VIEW, true);
    }   

    
    /**
     * Static variant for callers that lack the application instance; it reads the same file and
     * uses the same default as the instance getter.
     */
    public static boolean getAutologin(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        return preferences.getBoolean(Constants.PREFERENCE_AUTO_LOGIN, false);
    }

    /**
     * Each saved credential reads as an empty string when it was never stored.
     */
    public String getSavedLogin() {
        return preferences.getString(Constants.PREFERENCE_LOGIN, "");
    }

    public String getSavedPassword() {
        return preferences.getString(Constants.PREFERENCE_PASSWORD, "");
    }

    public String getSavedAccount() {
        return preferences.getString(Constants.PREFERENCE_ACCOUNT, "");
    }
    
    public SharedPreferences getPreferences() {
        return preferences;
    }


    /**
     * Loads both rights from the database on first use, then returns the cached flags until
     * refreshStaticRightsCache runs again, for example from BaseActivity after a database update.
     */
    public boolean canCreateProject() {
        if (!staticRightsInitialized) {
            refreshStaticRightsCache();
        }

        return canCreateProject;
    }
    
    public boolean canCreateEmployee() {
        if (!staticRightsInitialized) {
            refreshStaticRightsCache();
        }

        return canCreateEmployee;
    }

    /**
     * True for the user's own login or when the user may create employees; login must not be null,
     * because equals is called on it.
     */
    public boolean canEditEmployee(String login) {
        return login.equals(getSavedLogin()) || canCreateEmployee();
    }

    /**
     * The helper is released in finally even if a lookup throws. In that case
     * staticRightsInitialized is not set, so a cache that was never filled is retried on the next
     * check.
     */
    public void refreshStaticRightsCache() {
        DatabaseHelper dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        try {
        	canCreateEmployee = RightDaoHelper.hasRight(dbHelper, RightType.CREATE_EMPLOYEE);
            canCreateProject = RightDaoHelper.hasRight(dbHelper, RightType.CREATE_PROJECT);
            staticRightsInitialized = true;
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Set of file URIs being downloaded: adding a URI twice keeps one entry, and removing an
     * absent URI does nothing.
     */
    public void addDownloadingFile(String fileUri) {
        downloadingFiles.add(fileUri);
    }

    public void removeDownloadingFile(String fileUri) {
        downloadingFiles.remove(fileUri);
    }

    public boolean isDownloading(String fileUri) {
        return downloadingFiles.contains(fileUri);
    }
}
