/*
 * Shows an in-app feedback form with an optional screenshot, checks the message and email, and
 * uploads them through an ApiClient as form data. Its inputs arrive as a one-time map in
 * BundleStore whose id travels in the intent. onCreate takes that map and removes it, finishing if
 * it is missing. submitFeedback picks the session or anonymous upload by whether a session token
 * was supplied. FeedbackSendCallback then reports to the caller's callback, saves failed uploads
 * with FeedbackSender for a later attempt, and closes the activity shortly after a confirmation.
 * Back, the cancel button and cancelling the progress dialog all end in cancelFeedback.
 */
package com.lanviza.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.lanviza.FeedbackContent;
import com.lanviza.FeedbackOptions;
import com.lanviza.LogTags;
import com.lanviza.activities.ui.feedback.FeedbackListener;
import com.lanviza.activities.ui.feedback.FeedbackView;
import com.lanviza.feedback.FeedbackSender;
import com.lanviza.network.api.ApiClient;
import com.lanviza.network.http.FormData;
import com.lanviza.network.http.ResponseCallback;
import com.lanviza.util.ActivityHelper;
import com.lanviza.util.BundleStore;
import com.lanviza.util.DialogHelper;
import com.lanviza.util.EmailValidator;
import com.lanviza.util.ImageEncoder;
import com.lanviza.util.ParamKeys;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class represents the Dialog for the InAppFeedback
 */
public class ProvideFeedbackActivity extends Activity implements FeedbackListener {
	private static final String sendingTitle = "Sending Feedback..";
	public static final String emptyMessageError = "Can't send an empty message, please type something.";
	public static final String emailRequiredError = "Please enter your email address.";
	public static final String invalidEmailError = "Invalid email address, try again.";
	public static final String thankYouMessage = "Thank you for your feedback.";
	public static final String networkErrorMessage = "Oops! Something went wrong, Please check your internet connection.";
    private FeedbackOptions options;

	private FeedbackContent content;
	private FeedbackView feedbackView;
	private FeedbackOptions.Callback callback;
	private ProgressDialog progressDialog;
	/**
	 * Boxed, and filled by a cast from the bundle map in onCreate.
	 */
	private Boolean screenshotEnabled = false;
	private Bitmap screenshot;
	private ApiClient uploader;
	private float localTimestamp;
	private double utcTimestamp;
	private String screenName = "";
	private boolean portrait = true;
	private String sessionToken;
	private String token;
	private String email;

	private String pendingText;

	/**
	 * Private copy of the bundle map, read again in submitFeedback for the device and app fields.
	 */
	private Map bundleAttributes;

	/**
	 * Static and shared by all instances. It is true only between an instance's onResume and
	 * onPause.
	 */
	public static boolean resumed = false;

	@Override
	public void onBackPressed() {
		// Back first closes an enlarged screenshot and only cancels the feedback when none is
		// shown.
		if(feedbackView.isLargeScreenshotVisible()) {
			// hide large screenshot and unlock orientation
			feedbackView.hideLargeScreenshot();
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			return;
		}

		cancelFeedback();
	}

	@Override
	public void onCancelClick(View v) {
		cancelFeedback();
	}

	private void cancelFeedback() {
		Log.d(LogTags.logTag, ParamKeys.LOG_FEEDBACK_CANCELLED);

		callback.onFeedbackCancelled();

		finish();
	}

	@Override
	public void onSendClick(View v) {
		submitFeedback();
	}

	@Override
	public void onScreenshotClick(View v) {
		// With no screenshot there is nothing to enlarge, so the click is ignored.
		if(screenshot == null) {
			return;
		}

		feedbackView.showLargeScreenshot();

		// lock orientation
		if(portrait) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		hideKeyboard();
	}

	@Override
	public void onLargeScreenshotClose() {
		// hide large screenshot and unlock orientation
		feedbackView.hideLargeScreenshot();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	@Override
	public void onScreenshotHide() {
		// hide
		feedbackView.hideScreenshot();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Cancelling the sending dialog ends the activity through the same path as the cancel button.
	 */
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
			cancelFeedback();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();

		resumed = true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		resumed = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActivityHelper.setup(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		progressDialog = null;

		// Yields -1 when the intent or the id extra is missing.
		int bundleId = getBundleId(getIntent());
		Map bundleAttributes = BundleStore.getInstance().get(bundleId);
		// Removed right after reading, so each stored map serves a single activity launch.
		BundleStore.getInstance().remove(bundleId);

		Log.d(LogTags.logTag, "PFA bundleId = " + bundleId);
		if (bundleAttributes == null) {
			Log.d(LogTags.logTag, "PFA bundle is empty");
			finish();
			return;
		}

		this.bundleAttributes = new HashMap(bundleAttributes);
		options = (FeedbackOptions) bundleAttributes.get(ParamKeys.FEEDBACK_OPTIONS);
		screenshotEnabled = (Boolean) bundleAttributes.get(ParamKeys.SCREENSHOT_ENABLED);
		callback = options.getCallback();
		screenName = (String) bundleAttributes.get(ParamKeys.SCREEN_NAME);
		screenshot = (Bitmap) bundleAttributes.get(ParamKeys.SCREENSHOT);
		uploader = (ApiClient) bundleAttributes.get(ParamKeys.API_CLIENT);
		// LOCAL_TIMESTAMP and UTC_TIMESTAMP must be present, since they are unboxed into primitive
		// fields.
		localTimestamp = (Float) bundleAttributes.get(ParamKeys.LOCAL_TIMESTAMP);
		utcTimestamp = (Double) bundleAttributes.get(ParamKeys.UTC_TIMESTAMP);

		// Optional keys leave their fields null. A null sessionToken later selects the anonymous
		// upload.
		if (bundleAttributes.containsKey(ParamKeys.SESSION_TOKEN)) {
			sessionToken = (String) bundleAttributes.get(ParamKeys.SESSION_TOKEN);
		}

		if (bundleAttributes.containsKey(ParamKeys.TOKEN)) {
			token = (String) bundleAttributes.get(ParamKeys.TOKEN);
		}

		if (bundleAttributes.containsKey(ParamKeys.EMAIL)) {
			email = (String) bundleAttributes.get(ParamKeys.EMAIL);
		}

		if (screenshot != null) {
			// A square image counts as portrait. For example, 1080x1920 is portrait and 1920x1080
			// is landscape.
			portrait = screenshot.getWidth() <= screenshot.getHeight();
		}

		// create view
		String loadedEmail = loadSavedEmail();
		// The view also receives the number of feedback items already saved in the app's files
		// directory.
		feedbackView = new FeedbackView(this, options, loadedEmail, screenshot, this, FeedbackSender.countFeedback(getFilesDir().getAbsolutePath()), screenshotEnabled);
		setContentView(feedbackView);
	}

	private int getBundleId(Intent i) {
		if(i == null) {
			Log.d(LogTags.logTag, "PFA no intent");
			return -1;
		}

		Bundle extras = i.getExtras();
		if(extras == null) {
			Log.d(LogTags.logTag, "PFA no extras");
			return -1;
		}

		return extras.getInt(ParamKeys.BUNDLE_ID, -1);
	}

	private void submitFeedback() {

		String message = feedbackView.getMessageField().getText().toString().trim();
		String email = feedbackView.getEmailField().getText().toString().trim();

		boolean messageError = false;
		boolean emailError = false;
		AlertDialog.Builder builder;

		// A message is always required. The email is checked only when the options make it
		// mandatory. For example, message "hi" with an empty email gives emailRequiredError, and a
		// non-empty email the validator rejects gives invalidEmailError.
		if (message.isEmpty() || (options.getEmailMandatory() && (email.isEmpty() || !EmailValidator.isValid(email)))) {
			builder = DialogHelper.createAlertDialogBuilder(this);

			if (message.isEmpty()) {
				builder.setMessage(emptyMessageError);
				messageError = true;
			} else if (email.isEmpty()) {
				builder.setMessage(emailRequiredError);
				emailError = true;
			} else if (!EmailValidator.isValid(email)) {
				builder.setMessage(invalidEmailError);
				emailError = true;
			}

			// Dismissing the error dialog moves focus back to the field that failed.
			if (messageError) {
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						feedbackView.focusMessage();
					}
				});
			} else if (emailError) {
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						feedbackView.focusEmail();
					}
				});
			}

			builder.setCancelable(true);
			AlertDialog dialog = builder.create();

			if (!isFinishing()) {
				dialog.show();
			}
			feedbackView.onValidationFailed();
			return;
		}

		// save email
		saveEmail(email);
		// hide keyboard
		hideKeyboard();

		// show progress dialog
		progressDialog = DialogHelper.createProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(sendingTitle);
		// The later style call wins, so the dialog uses the horizontal style, and the null format
		// hides the number text.
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgressNumberFormat(null);
		progressDialog.setOnCancelListener(cancelListener);
		progressDialog.setCancelable(true);

		progressDialog.show();

		// submit feedback asynchronously
		content = new FeedbackContent(message, email, localTimestamp);

		final boolean authWithSession = sessionToken != null;

		// Kept as a plain map beside the FormData so that a failed upload can be written to disk
		// with the same fields.
		final HashMap formFields = new HashMap();
		formFields.put("timestamp", String.valueOf(content.getTimestamp()));
		formFields.put("utcTimestamp", String.valueOf(utcTimestamp));
		formFields.put("text", content.getText());
		formFields.put("reporterEmail", content.getEmail());
		formFields.put("screenName", screenName);
		formFields.put("screenshotDisabledByUser", feedbackView.isScreenshotDisabled() ? "true" : "false");
		formFields.put("userId", bundleAttributes.get(ParamKeys.USER_ID));
		// SESSION_ATTRIBUTES must be present, since toString is called on it directly.
		formFields.put("sessionAttributes", bundleAttributes.get(ParamKeys.SESSION_ATTRIBUTES).toString());
		formFields.put("platform", bundleAttributes.get(ParamKeys.PLATFORM));
		formFields.put("bundleVersion", bundleAttributes.get(ParamKeys.BUNDLE_VERSION));
		formFields.put("bundleShortVersion", bundleAttributes.get(ParamKeys.BUNDLE_SHORT_VERSION));
		formFields.put("bundleDisplayName", bundleAttributes.get(ParamKeys.BUNDLE_DISPLAY_NAME));
		formFields.put("bundleIdentifier", bundleAttributes.get(ParamKeys.BUNDLE_IDENTIFIER));
		formFields.put("testerId", bundleAttributes.get(ParamKeys.TESTER_ID));
		formFields.put("deviceData", bundleAttributes.get(ParamKeys.DEVICE_DATA));
		formFields.put(ParamKeys.SDK_VERSION, "20190211-016ccca-1.9.3");

		FormData formData = new FormData(formFields);

		// build screenshot binary
		screenshot = feedbackView.getScreenshot();
		byte[] screenshotData = null;

		// send screenshot
		if (feedbackView.isScreenshotDisabled() == false && screenshot != null) {
			screenshotData = ImageEncoder.toByteArray(screenshot);
			if (screenshotData != null) {
				formData.addFile("screenshot", new ByteArrayInputStream(screenshotData));
			}
		}

		// The token is added to both formData and formFields, so a saved copy can be retried with
		// the same credentials.
		if (authWithSession) {
			formData.add("sessionToken", this.sessionToken);
			formFields.put("sessionToken", this.sessionToken);
			uploader.sendFeedback(formData, new FeedbackSendCallback(formFields, screenshotData));
		} else {
			formData.add("token", token);
			formFields.put("token", token);
			uploader.sendAnonymousFeedback(formData, new FeedbackSendCallback(formFields, screenshotData));
		}
	}

	private void hideKeyboard() {
		// Failures from the input method service are swallowed; hiding the keyboard is not
		// required for sending.
		try {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(feedbackView.getMessageField().getWindowToken(), 0);
        }
        catch (Exception e) {
            // can't help
        }
	}

	/**
	 * Carries the fields and screenshot bytes of one upload, so a failure can persist exactly what
	 * was sent.
	 */
	private class FeedbackSendCallback extends ResponseCallback {

		private final HashMap formFields;
		private final byte[] screenshotBytes;

		public FeedbackSendCallback(HashMap formFields, byte[] screenshotBytes) {
			this.formFields = formFields;
			this.screenshotBytes = screenshotBytes;
		}

		@Override
		public void onStart() {
			super.onStart();
			// Turns the window's indeterminate progress on until onSendComplete turns it off.
			getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
		}

		@Override
		public void onSuccess(String responseText) {
			super.onSuccess(responseText);
			// Finishes the UI and storage work before the caller's callback is told.
			onSendComplete(true);
			callback.onFeedbackSent(content);
		}

		@Override
		public void onFailure(Throwable throwable, String responseText) {
			super.onFailure(throwable, responseText);
			onSendComplete(false);
			callback.onFeedbackFailed(FeedbackOptions.Callback.REASON_NETWORK_ERROR, content);
		}

		private void onSendComplete(boolean success) {
			getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);

			if (!success) {
				// failure; save feedback for next attempt
				FeedbackSender.saveFeedback(formFields, screenshotBytes, getFilesDir().getAbsolutePath());
			}

			// dismiss progress dialog
			if (progressDialog != null) {
				DialogHelper.dismissDialog(progressDialog);
				progressDialog = null;

				// display thank you dialog
				AlertDialog.Builder builder = DialogHelper.createAlertDialogBuilder(ProvideFeedbackActivity.this);
				builder.setMessage(thankYouMessage);

				final AlertDialog dialog = builder.create();

				if (!isFinishing()) {
					dialog.show();
				}

				Log.d(LogTags.logTag, ParamKeys.LOG_FEEDBACK_SENT);

				// A fresh Timer is created per upload. Its task cancels the Timer itself, so the
				// thread ends after the single run.
				final Timer t = new Timer();

				TimerTask tt = new TimerTask() {
					@Override
					public void run() {
						// The timer's thread ends after this one run.
						t.cancel();
						// Runs on the Timer thread. If the activity is already finishing, for
						// example after a cancel, nothing is dismissed or finished again.
						if (!isFinishing()) {
							DialogHelper.dismissDialog(dialog);
							finish();
						}
					}
				};

				// The confirmation stays up for 2500 ms before the activity closes.
				t.schedule(tt, 2500);
			}
		}
	}

	private void saveEmail(String email) {
		if(email == null || email.isEmpty()) {
			return;
		}

		try {
			// getPreferences uses a preferences file private to this activity class.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("pbz.grfgsnvel.srrqonpxErcbegreRznvy", email);

			// Commit the edits!
			editor.commit();
		} catch (Throwable t) {
		}
	}

	private String loadSavedEmail() {
		try {
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			// Returns an empty string when nothing has been saved yet.
			String savedEmail = prefs.getString("pbz.grfgsnvel.srrqonpxErcbegreRznvy", "");
			return savedEmail;
		} catch (Throwable t) {
		}

		return "";
	}
}
