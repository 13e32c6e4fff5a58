/*
 * Uploads persisted event files whose names begin "lanviza-events", one at a time, on a dedicated
 * handler thread. The queue is loaded oldest-first at construction, and `scheduleUpload` posts
 * `uploadTask`, which pops the head file and routes it by the token in its name. An anonymous
 * token first starts a server session; that callback renames the queued files for the token to the
 * server token. Other tokens resume a session once to learn an endpoint, cached in
 * `endpointsByToken`, and later files are sent there directly. A successful send deletes the file
 * and posts the next task, so the chain runs until the queue empties or a request fails.
 */
package com.lanviza.upload;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.core.SdkCore;
import com.lanviza.network.api.ApiClient;
import com.lanviza.network.api.NetworkUtils;
import com.lanviza.network.http.FormData;
import com.lanviza.network.http.ResponseCallback;
import com.lanviza.session.AppInfo;
import com.lanviza.util.FileHasher;
import com.lanviza.util.ParamKeys;
import com.lanviza.util.PrefixFileFilter;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class BackgroundUploader {
	private File persistentDir;
	/**
	 * The head is the next file `uploadTask` takes. Callbacks put a file back at index 0 so that
	 * it is the next one handled.
	 */
	private Vector pendingFiles = new Vector();
	/**
	 * Set to the total size at load and lowered only when anonymous files are deleted. Successful
	 * sends add to `uploadedBytes` instead.
	 */
	private long pendingBytes = 0;
	private long uploadedBytes = 0;
	private JSONObject deviceInfo;
	private final Object lock = new Object();
	private Handler handler;
	/**
	 * Set to true on any failed session start or resume; nothing in this class sets it back to
	 * false.
	 */
	private boolean serverRejected = false;
	private SdkCore sdk;

	// when we resume session we cache the "endpointAddress" per session, so next files can be sent directly
	private HashMap endpointsByToken = new HashMap();

	public BackgroundUploader(Context ctx, SdkCore sdk) {
		deviceInfo = sdk.getDeviceData();
		this.sdk = sdk;
		persistentDir = ctx.getFilesDir();

		Log.d(LogTags.logTag, "BackgroundUploader: persistentPath=" + persistentDir);

		// `handler` is created only when the files directory is available, and `scheduleUpload`
		// relies on it.
		if (persistentDir != null) {
			loadPendingFiles();

			HandlerThread handlerThread = new HandlerThread("lanviza-background-uploader", 1);
			handlerThread.start();
			// `uploadTask` always runs on this single looper, so only one pop-and-route step runs
			// at a time.
			handler = new Handler(handlerThread.getLooper());
		}
	}

	public int getPendingCount() {
		return pendingFiles.size();
	}

	public long getUploadedBytes() { return uploadedBytes; }

	public long getPendingBytes() { return pendingBytes; }

	public void scheduleUpload() {
		// The first upload waits 2000 ms; later files are chained by the callbacks rather than by
		// calls to this method.
		handler.postDelayed(uploadTask, 2000);
	}

	private Comparator fileAgeComparator = new Comparator() {
		public int compareFiles(File lhs, File rhs) {
			return Long.compare(lhs.lastModified(), rhs.lastModified());
		}

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareFiles((File) lhs, (File) rhs);
		}
	};

	/**
	 * Sorts in place by ascending modification time. If sorting throws, the files are logged and
	 * returned in whatever order the array then holds.
	 */
	private File[] sortByModified(File[] files) {
		try {
			Arrays.sort(files, fileAgeComparator);
		} catch (Exception e) {
			Log.e(LogTags.logTag, "Exception while sorting these files:");
			for (File file : files) {
				Log.e(LogTags.logTag, "     " + file.getAbsolutePath() + " @ " + file.lastModified());
			}
		}
		return files;
	}

	private void loadPendingFiles() {
		File[] files = persistentDir.listFiles(new PrefixFileFilter("lanviza-events"));

		// `listFiles` returns null when the directory cannot be read, and the existing queue and
		// counters are then left as they were.
		if (files == null) {
			return;
		}
		files = sortByModified(files);

		pendingFiles = new Vector();

		long totalBytes = 0;
		for (File file : files) {
			Log.d(LogTags.logTag, "Found file: " + file + ": " + file.length() + " bytes");
			totalBytes += file.length();
			pendingFiles.add(file);
		}

		Log.v(LogTags.logTag, "Total of " + totalBytes + " bytes are waiting to be sent");
		uploadedBytes = 0;
		pendingBytes = totalBytes;
	}

	public boolean isEmpty() {
		return pendingFiles.size() == 0;
	}

	public boolean isServerRejected() {
		return serverRejected;
	}

	private String extractToken(File file) {
		// The token sits between "/lanviza-events." and the next dot; e.g.
		// ".../lanviza-events.abc.1" gives "abc". Null is returned when there is no match.
		String needle = "/lanviza-events.";
		String fullPath = file.getAbsolutePath();
		int index = fullPath.lastIndexOf(needle);
		if (index >= 0) {
			int fromIndex = index + needle.length();
			int end = fullPath.indexOf('.', fromIndex);
			// `fromIndex` is always positive, so this only rules out the -1 of no dot. For
			// example, ".../lanviza-events.abc" with no second dot yields null.
			if (end > 0) {
				return fullPath.substring(fromIndex, end);
			}
		}
		Log.e(LogTags.logTag, "Could not parse token from " + ParamKeys.sanitize(fullPath));
		return null;
	}

	/**
	 * The file was already removed from the queue before its request was made.
	 */
	private class FileUploadCallback extends ResponseCallback {
		private File file;

		public FileUploadCallback(File file) {
			this.file = file;
		}
		@Override
		public void onSuccess(String response) {
			Log.d(LogTags.logTag, "Success sending events to server, continuing to next file in queue");
			super.onSuccess(response);
			// The length is read before `delete()`, because a deleted file reports a length of 0.
			uploadedBytes += file.length();
			file.delete();
			handler.postDelayed(uploadTask, 1);
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			Log.e(LogTags.logTag, "Could not send " + ParamKeys.sanitize(file.getAbsolutePath()) + " to server endpoint");
		}
	}

	/**
	 * Handles the `startSession` reply for one anonymous token; only the "ok" branch continues the
	 * upload chain.
	 */
	private class StartSessionCallback extends ResponseCallback {
		private String anonymousToken;

		public StartSessionCallback(String anonymousToken) {
			this.anonymousToken = anonymousToken;
		}

		@Override
		public void onSuccess(String response) {
			super.onSuccess(response);
			Log.v(LogTags.logTag, "Background uploader start session received");
			try {
				JSONObject json = new JSONObject(response);
				// `getString` throws `JSONException` when the key is absent, and that case lands
				// in the rejection branch below.
				String serverResponse = json.getString("status");
				if (serverResponse != null && serverResponse.equals("ok")) {
					String sessionToken = json.getString("sessionToken");
					associateSessionToken(sessionToken);
					handler.post(uploadTask);
				} else if (serverResponse != null && serverResponse.equals("fail")) {
					Log.i(LogTags.logTag, "Background uploader will not start a session");
					int code = json.getInt("code");
					// Code 101 deletes every queued file whose name contains "anonymous", not only
					// the files for this token.
					if (code == 101) {
						deleteAnonymousFiles();
					}
					serverRejected = true;
				} else {
					Log.e(LogTags.logTag, "Background uploader could not connect to server to start a session");
					serverRejected = true;
				}
			} catch (JSONException e) {
				Log.e(LogTags.logTag, "Background uploader could not parse json" + e);
				serverRejected = true;
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			Log.e(LogTags.logTag, "Could not start session");
			serverRejected = true;
		}

		/**
		 * Deleted sizes are summed in an int, and `pendingBytes` is lowered by that sum after the
		 * lock is released.
		 */
		private void deleteAnonymousFiles(){
			int totalFilesSize = 0;
			int totalFilesDeleted = 0;
			Iterator i;

			synchronized (lock) {
				i = pendingFiles.iterator();
				while (i.hasNext()) {
					File file = (File) i.next();
					if (file.getName().contains("anonymous")) {
						totalFilesSize += file.length();
						totalFilesDeleted ++;
						file.delete();
						i.remove();
					}
				}
			}
			Log.d(LogTags.logTag, totalFilesDeleted + " files was deleted (total size : " + totalFilesSize + ")"  );
			pendingBytes -= totalFilesSize;
		}

		/**
		 * Each queued file named "lanviza-events.<anon>." is renamed to the server token, keeping
		 * its suffix. For example, "lanviza-events.anonymous-123.4" with server token "s9" becomes
		 * "lanviza-events.s9.4". The new `File` replaces the old one at the same index, which
		 * keeps the queue order. The head file then routes through `resumeOrSend` on the next
		 * task.
		 */
		private void associateSessionToken(String serverToken) {
			Log.v(LogTags.logTag, "Associating anonymous token " + ParamKeys.sanitize(anonymousToken) +
					" with server token " + ParamKeys.sanitize(serverToken));
			synchronized (lock) {
				String anon = "lanviza-events." + anonymousToken + ".";
				for (int i = 0; i < pendingFiles.size(); i++) {
					File file = (File) pendingFiles.elementAt(i);
					if (file.getName().startsWith(anon)) {
						String newName = file.getParent() + "/" + "lanviza-events" + "." + serverToken + "." + file.getName().substring(anon.length());
						newName = ParamKeys.sanitize(newName);
						Log.v(LogTags.logTag, "Found matching event file");
						file.renameTo(new File(newName));
						pendingFiles.remove(i);
						pendingFiles.add(i, new File(newName));
					}
				}
			}
		}
	}

	/**
	 * The part of the token after "anonymous-" is parsed as the start time. A non-numeric value
	 * throws, and `uploadFile` catches it.
	 */
	private void uploadAnonymousFile(File file) {
		String token = extractToken(file);
		String prefixStr = "anonymous-";
		String startTime = token.substring(prefixStr.length());
		Log.v(LogTags.logTag, "Found an anonymous disk event file to be uploaded: " + ParamKeys.sanitize (token) + ", with start time " + ParamKeys.sanitize(startTime));

		long duration = computeDuration(Long.valueOf(startTime), file, token);
		AppInfo appInfo = sdk.getAppInfo();
		// The app id joins the app token, package name, version name and version code with "-".
		String appId = "" + sdk.getAppToken() + "-" + appInfo.getPackageName() + "-" + appInfo.getVersionName() + "-" + appInfo.getVersionCode();

		FormData fd = new FormData();
		fd.add(ParamKeys.PARAM_APP_ID, appId);
		fd.add(ParamKeys.START_TIME, startTime);
		fd.add("duration", String.valueOf(duration));
		fd.add(ParamKeys.DEVICE_DATA, deviceInfo.toString());
		fd.add(ParamKeys.PROTOCOL_VERSION, String.valueOf(2));
		fd.add("isOffline", "1");
		fd.add("wifi", NetworkUtils.isWifiOn() ? "on" : "off");
		fd.add(ParamKeys.SDK_VERSION, LogTags.buildId);
		// The file goes back to the head before the request, so it is renamed along with the
		// others when the session starts and is sent next.
		synchronized (lock) {
			pendingFiles.add(0, file);
		}

		ApiClient client = new ApiClient(appInfo.getServerEndpoint());
		client.startSession(fd, new StartSessionCallback(token));
	}

	/**
	 * Returns the last-modified time minus the start time, taking the time from the newest queued
	 * file with the same token when one exists. For example, a start of 1000 and a last
	 * modification at 61000 gives 60000. A last-modified time of 0 yields 0.
	 */
	private long computeDuration(long mainStartTime, File file, String token){
		long result = 0;
		File lastFile = findFileByToken(token);
		if (lastFile != null){
			file = lastFile;
		}

		long fileLastModifyTimeStamp = file.lastModified();
		if (fileLastModifyTimeStamp > 0){
			result = fileLastModifyTimeStamp - mainStartTime;
		}
		return result;
	}

	private File findFileByToken(String token){
		File file = null;
		// The scan runs from the tail, and the queue is oldest-first, so the match found is the
		// most recently modified file.
		for (int i = pendingFiles.size() - 1; i >= 0; i--) {
			if (extractToken((File)pendingFiles.get(i)).equals(token)) {
				file = (File)pendingFiles.get(i);
				break;
			}
		}
		return file;
	}

	/**
	 * On success it caches the endpoint for the token, puts the file back at the head and posts
	 * the task, so that file is sent directly next.
	 */
	private class ResumeSessionCallback extends ResponseCallback {

		private String sessionToken;
		private File file;

		public ResumeSessionCallback(String sessionToken, File file) {
			this.file = file;
			this.sessionToken = sessionToken;
		}

		@Override
		public void onSuccess(String response) {
			super.onSuccess(response);
			Log.e(LogTags.logTag, "Resumed session with token " + ParamKeys.sanitize(sessionToken) + " => " + ParamKeys.sanitize(response));
			try {
				JSONObject json = new JSONObject(response);
				String endpointAddress = json.getString("endpointAddress");
				endpointsByToken.put(sessionToken, endpointAddress);
				synchronized(lock) {
					pendingFiles.add(0, file);
				}
				handler.post(uploadTask);
			} catch (Exception e) {
				Log.e(LogTags.logTag, "Failed to process json response", e);
				serverRejected = true;
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			Log.e(LogTags.logTag, "Failed to start session ");
			serverRejected = true;
		}
	}

	/**
	 * Only the first file seen for a token triggers a resume. The endpoint cache lives only in
	 * memory, so a new uploader instance resumes again.
	 */
	private void resumeOrSend(File file) {
		String token = extractToken(file);
		if (endpointsByToken.containsKey(token)) {
			String endpoint = (String) endpointsByToken.get(token);
			String payload = FileHasher.readString(file);

			Log.v(LogTags.logTag, "Sending persistent file to endpoint " + ParamKeys.sanitize(endpoint));
			ApiClient client = new ApiClient(endpoint);
			client.sendEvents(LogTags.buildId, token, payload, new FileUploadCallback(file));
		} else {
			// first resume, so we store the endpointAddress and upload next session files to that address
			Log.d(LogTags.logTag, "Resuming session for token " + ParamKeys.sanitize(token));
			FormData fd = new FormData();
			fd.add("sessionToken", token);
			AppInfo appInfo = sdk.getAppInfo();
			ApiClient client = new ApiClient(appInfo.getServerEndpoint());
			client.resumeSession(fd, new ResumeSessionCallback(token, file));
		}
	}

	private void uploadFile(File file) {
		try {
			String token = extractToken(file);
			if (token.startsWith("anonymous-")) {
				uploadAnonymousFile(file);
			} else {
				resumeOrSend(file);
			}
		} catch (Throwable e) {
			Log.e(LogTags.logTag, "Exception while reading " + ParamKeys.sanitize(file.getAbsolutePath()), e);
		}
	}

	/**
	 * Pops the head under the lock and makes the network call outside it. An empty queue ends the
	 * chain.
	 */
	private Runnable uploadTask = new Runnable() {
		@Override
		public void run() {
			File file = null;
			synchronized (lock) {
				if (pendingFiles.size() > 0) {
					file = (File) pendingFiles.remove(0);
				}
			}
			if (file != null) {
				Log.v(LogTags.logTag, "Uploading file " + ParamKeys.sanitize(file.getAbsolutePath()));
				uploadFile(file);
			}
		}
	};
}
