/*
 * Tracks the foreground activity and the app's foreground/background state from Application
 * lifecycle callbacks, and forwards these events to one Module. The current activity is held
 * weakly: it is set on resume and cleared on pause. getCurrentActivity therefore falls back to
 * reading ActivityThread records by reflection. A stop with no current activity counts as entering
 * background. inBackground makes onEnterBackground and onForeground fire once per transition.
 */
package com.lanviza.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lanviza.LogTags;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Map;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

	private final Module listener;
	
	/**
	 * Starts false, so the first resume does not report onForeground.
	 */
	private boolean inBackground = false;
	private String lastActivityName;
	private String currentActivityName;
	/**
	 * Weak, so the tracker never keeps an activity alive; get can return null after collection.
	 */
	private WeakReference activityRef;

	public ActivityTracker(Context context, Module listener) {
		this.listener = listener;

		if(context instanceof Activity) {
			setCurrentActivity((Activity)context);
		}
	}

	public Activity getCurrentActivity() {
		if (activityRef != null) {
			// When the reference is set but its activity was collected, this returns null without
			// trying the reflection fallback.
			return (Activity) activityRef.get();
		} else {
			return findResumedActivity();
		}
	}

	/**
	 * Tries to find any resumed (topmost) Activity via Android internals.
	 *
	 * @return the current resumed activity if any, or null if no resumed activity was found
	 */
	private static Activity findResumedActivity() {
		try {
			Class activityThreadClass = Class.forName("android.app.ActivityThread");
			Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
			Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
			activitiesField.setAccessible(true);

			// Returns the first record whose paused flag is false; any reflection failure ends in
			// null.
			for (Object activityRecord : ((Map) activitiesField.get(activityThread)).values()) {
				Class activityRecordClass = activityRecord.getClass();
				Field pausedField = activityRecordClass.getDeclaredField("paused");
				pausedField.setAccessible(true);

				if (!pausedField.getBoolean(activityRecord)) {
					Field activityField = activityRecordClass.getDeclaredField("activity");
					activityField.setAccessible(true);
					return (Activity) activityField.get(activityRecord);
				}
			}
		} catch (Exception e) {
			// can't help you
		}

		return null;
	}

	void setCurrentActivity(Activity activity) {
		activityRef = new WeakReference(activity);
	}

	//////////////////////////////////////
	// Application.ActivityLifecycleCallbacks
	//////////////////////////////////////

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {

	}

	@Override
	public void onActivityStarted(Activity activity) {
		
	}

	@Override
	public void onActivityResumed(Activity activity) {
		currentActivityName = activity.getClass().getName();
		// Reported only when the class name differs from the last one. For example, A, B, A gives
		// three reports, but resuming A twice in a row gives one.
		reportActivityChange();

		setCurrentActivity(activity);

		handleForeground(activity);

		Log.d(LogTags.logTag, "onActivityResumed " + currentActivityName);
		listener.onActivityVisible(activity);
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// Cleared on pause, so between activities getCurrentActivity relies on
		// findResumedActivity.
		activityRef = null;
		listener.onActivityPaused(activity);
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// If another activity already resumed, the reference is set again and no background event
		// fires.
		if (getCurrentActivity() == null) {
			handleBackground();
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		
	}
	
	//////////////////////////////////////
	// privates
	//////////////////////////////////////

	private void handleForeground(Activity activity) {
		if(inBackground) {
			listener.onForeground(activity);
		}

		inBackground = false;
	}

	private void handleBackground() {
		if (!inBackground) {
			listener.onEnterBackground();
		}

		inBackground = true;
	}

	private void reportActivityChange() {
		if (currentActivityName != null && !currentActivityName.equals(lastActivityName)) {
			lastActivityName = currentActivityName;
			listener.onActivityChanged(currentActivityName);
		}
	}
}
