/*
 * Decides once, at construction, whether the app runs in debug mode by checking the device's
 * Android ID against a fixed list of IDs. Every other device counts as release.
 */
package ru.ixrerel.helpers;

import android.content.Context;
import android.provider.Settings;

import java.util.Arrays;
import java.util.List;

public class Environment {
	private static String PHONE_ID_KIRILL_HTC = "9c18a4a0cc745482"; 
	
	private static final List<String> DEVELOPERS_PHONES = Arrays.asList(
			PHONE_ID_KIRILL_HTC
			);
	
	private boolean isDebug = false;
	
	public Environment(Context context){
		setIsDebug(context);
	}

	private void setIsDebug(Context context){
		String currentPhoneId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
		// An ID that is not in the list, null included, gives release mode.
		isDebug = DEVELOPERS_PHONES.contains(currentPhoneId);
	}
	
	public boolean isDebug(){
		return isDebug;
	}
	
	public boolean isRelease(){
		return !isDebug;
	}
}
