package com.lanviza.lifecycle;

import android.app.Activity;
import android.content.Context;

import com.lanviza.core.screenshot.ScreenshotCapture;

import java.io.File;

import org.json.JSONObject;

/**
 * Modules that extend this class may override the respective notification methods that will be invoked
 * when relevant events occur (e.g activity changes etc)
 */
public abstract class Module {

	/**
	 * A session is starting with the given application context
	 * @param context
	 */
	public void onStart(Context context) {

	}

	/**
	 * The service could not be reached; events go to disk
	 */
	public void onOffline() {

	}

	/**
	 * App is in foreground
	 * @param context
	 */
	public void onForeground(Context context) {
		
	}
	
	/**
	 * Called from ActivityTracker with the activity being paused.
	 */
	public void onActivityPaused(Activity activity) {
		
	}
	
	/**
	 * Called on every resume, after onActivityChanged and onForeground.
	 */
	public void onActivityVisible(Activity activity) {
		
	}
	
	/**
	 * Called only if activity has changed
	 * @param activity
	 */
	public void onActivityChanged(String activity) {
		
	}
	
	/**
	 * App has entered background.
	 */
	public void onEnterBackground() {
		
	}
	
	/**
	 * App is on background
	 */
	public void onBackground(Context context) {
		
	}

	public void onSessionEvent(Context context, JSONObject eventData) {

	}
	
	public void onSessionEnd() {
		 
	}

	public void onSessionStart() {

	}

	public void onReport(Context context, ScreenshotCapture screenshotCapture) {

	}

	public void onCrash(Throwable e) {

	}
	
	public void onReportFile(File file) {

	}
}
