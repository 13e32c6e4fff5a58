package com.lanviza.upload;

import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.config.Settings;
import com.lanviza.events.Event;
import com.lanviza.network.api.ApiClient;
import com.lanviza.network.api.NetworkUtils;
import com.lanviza.network.http.ResponseCallback;
import com.lanviza.session.Session;
import com.lanviza.util.FileHasher;
import com.lanviza.util.ParamKeys;
import com.lanviza.util.PrefixFileFilter;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Event queue - keeps up to 4K events in memory, uploads them in batches or saves them to disk
public class SdkContext {

    // default max amount of events to buffer before sending them over the wire
    private static final int BATCH_SIZE = 64;
    private static final int SAVE_LIMIT = 10000;
    // maximum number of events kept in memory, further events are dropped
    private static final int MAX_MEMORY_EVENTS = 4096;

    private static final String EVENTS_KEY = "events";
    private static final String COLLECTOR_KEY = "collector";
    // all pending events here
    protected Vector pendingEvents = new Vector();
    // sync all variables
    private final Object lock = new Object();
    private UploadThread uploadThread;
    private String cachePath;
    private List diskFiles = new Vector();
    private Session session;
    private Settings config;
    private int fileCounter = 0;
    private ApiClient transport;
    private boolean uploading = false;
    private boolean paused = false;
    private static final int MIN_RETRY_DELAY_MS = 1000;
    private static final int MAX_RETRY_DELAY_MS = 15_000;
    private int retryDelayMs = MIN_RETRY_DELAY_MS;
    private boolean sendingPersisted = false;
    private boolean offlineMode = false;
    private int sentCount = 0;

    public SdkContext() {
    }

    /**
     * Force a flush of all pending and in memory events to the server (or disk if we're offline)
     */
    public void flush() {
        // Does nothing before start() has been called.
        if (this.uploadThread != null) {
            this.uploadThread.requestFlush();
        }
    }

    /**
     * Start upload thread
     */
    public void start() {
        this.uploadThread = new UploadThread();
        this.uploadThread.start();
    }

    /**
     * Stop upload thread
     */
    public void stop() {
        // Pausing first stops new events from arriving while the remaining ones are flushed before
        // the thread is told to stop.
        setPaused(true);
        flush();
        if (this.uploadThread != null) {
            this.uploadThread.stopThread();
        }
    }

    public  void drain() {
        setPaused(true);
        if (this.uploadThread != null) {
            // The flush flag must be set before drainMemory. Otherwise saveBatchToDisk drains
            // nothing while fewer than BATCH_SIZE events are pending, and the drain loop never
            // ends.
            this.uploadThread.requestFlush();

            // save the pending memory events to persistent storage, so
            // they can be sent later
            this.uploadThread.drainMemory();
        }
    }

    public void setOnline() {
        this.offlineMode = false;
    }

    public void enableOfflineMode() {
        Log.v(LogTags.logTag, "Enabling offline-mode for this session");
        this.offlineMode = true;
        flush();
    }

    public void setSession(Session value) {
        this.session = value;
        this.pushSession();
    }

    private void pushSession() {
        if (this.session != null) {
            // start() must run before a non-null session is set, because uploadThread is used here
            // without a null check.
            this.uploadThread.renameFilesForToken(this.session.getToken());
        }
    }

    public void setTransport(ApiClient value) {
        this.transport = value;
    }

    public void setConfig(Settings value) {
        this.config = value;
    }

    public void setPaused(boolean value) {
        this.paused = value;
    }

    public void setCachePath(String value) {
        this.cachePath = value;
    }

    public boolean isPaused() {
        return this.paused;
    }

    //  ------------------------------------------------------------------------

    /**
     * Enqueue an event to be sent over the wire, or persisted to disk (depends on resources).
     * The event is dropped while paused or when the memory buffer is full.
     *
     * @param obj the event to enqueue
     */
    public void add(Event obj) {
        // Events arriving while paused are dropped, not deferred.
        if (isPaused()) {
            return;
        }

        synchronized (lock) {
            // Once MAX_MEMORY_EVENTS are held, further events are silently discarded.
            if (pendingEvents.size() < MAX_MEMORY_EVENTS) {
                pendingEvents.add(obj);
            }
        }
    }

    private static JSONArray toJsonArray(List list) {
        JSONArray array = new JSONArray();
        for (Event e : (List<Event>) list) {
            array.put(e.toJson());
        }

        return array;
    }

    /**
     * Get a batch of events, but remove them from memory, if call succeed, the caller has the resposibility of returning/saving this batch of events except if user asked to do it or an unhandled exception
     *
     * @param limit The maximum number of events to return
     * @return A list of events
     */
    private List drainBatch(int limit) {
        Vector out = new Vector(limit);

        synchronized (lock) {
            // A limit of zero or less returns an empty list.
            while (limit > 0 && pendingEvents.size() > 0) {
                out.add(pendingEvents.remove(0));
                limit--;
            }
        }

        return out;
    }

    /**
     * Save entire batch of events to disk
     *
     * @param token   The session token used in the file name
     * @param payload The serialized version of the events
     */
    private void saveToDisk(String token, String payload) {
        // Without a cache path the payload is lost.
        if (cachePath == null) {
            Log.v(LogTags.logTag, "Cannot save events to disk, path is not defined");
            return;
        }

        // Name format is prefix.token.counter, e.g. cachePath "/c", token "abc" and counter 7 give
        // "/c/lanviza-events.abc.000007". extractToken and renameFilesForToken both rely on the
        // token holding no '.'. The counter skips names already on disk, such as files left by an
        // earlier run, and is taken under the lock, so no saved file is overwritten.
        String permanenteFileName;
        synchronized (lock) {
            do {
                fileCounter++;
                permanenteFileName = cachePath + "/" + "lanviza-events" + "." + token + "." + String.format("%06d", fileCounter);
            } while (new File(permanenteFileName).exists());
        }

        Log.v(LogTags.logTag, "Writing " + payload.length() + " bytes to disk at " + ParamKeys.sanitize(permanenteFileName));

        try {
            FileHasher.writeBytes(new File(permanenteFileName), payload.getBytes("UTF-8"));
            Log.v(LogTags.logTag, "Saved to disk " + payload.getBytes().length + " bytes");
            synchronized (lock) {
                diskFiles.add(permanenteFileName);
            }

        } catch (Exception e) {
            Log.e(LogTags.logTag, "Could not save persistent data for token " + ParamKeys.sanitize(token), e);
        }
    }

    /**
     * Get list of all events so far
     *
     * @return List of events (unmodifiable)
     */
    public List getEvents() {
        // The returned list is a read-only view backed by pendingEvents, so it changes as events
        // are queued or drained.
        return Collections.unmodifiableList(pendingEvents);
    }

    @Override
    public String toString() {
        String out = "EventQueue " + super.toString() + " (size of pending events=" + pendingEvents.size() + ")\n";
        synchronized (lock) {
            for (Event ev : (Vector<Event>) pendingEvents) {
                out += ev.toString() + "\n";
            }

            out += " (size = " + pendingEvents.size() + ")";
        }

        return out;
    }

    private void loadPersistedFiles() {
        if (cachePath == null) {
            return;
        }

        File dir = new File(cachePath);
        // listFiles returns null when the directory is missing or cannot be read.
        File[] files = dir.listFiles(new PrefixFileFilter("lanviza-events"));

        if (null == files) {
            return;
        }

        synchronized (lock) {
            // Files left by earlier runs are queued in the order listFiles returns them.
            for (File f : files) {
                diskFiles.add(f.getAbsolutePath());
            }
        }
    }

    private Comparator fileComparator = new Comparator() {
        public int compareByModified(File lhs, File rhs) {
            return (int) (lhs.lastModified() - rhs.lastModified());
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByModified((File) lhs, (File) rhs);
        }
    };

    private File[] sortFiles(File[] files) {
        try {
            Arrays.sort(files, fileComparator);
        } catch (Exception e) {
            Log.e(LogTags.logTag, "Exception while sorting these files:");
            for (File f : files) {
                Log.e(LogTags.logTag, "     " + f.getAbsolutePath() + " @ " + f.lastModified());
            }
        }
        return files;
    }

    public void addEvent(int eventType) {
        HashMap map = new HashMap(1);
        map.put("type", eventType);

        this.add(new Event(16, map));
    }

    public void addValueEvent(int outerType, String innerType, Object value) {
        HashMap map = new HashMap(2);
        map.put("type", outerType);
        map.put(innerType, value);

        this.add(new Event(16, map));
    }

    /**
     * Callback to handle server's answer for regular batch upload
     */
    private class BatchUploadCallback extends ResponseCallback {

        private String payload;

        public BatchUploadCallback(String payloadToSave) {
            payload = payloadToSave;
        }

        @Override
        public void onSuccess(String result) {
            // got answer from server
            super.onSuccess(result);

            // One success resets the backoff to the shortest delay.
            retryDelayMs = MIN_RETRY_DELAY_MS;
        }

        @Override
        public void onFinish() {
            super.onFinish();

            uploading = false;
        }

        @Override
        public void onFailure(Throwable e, String response) {
            super.onFailure(e, response);

            Log.v(LogTags.logTag, "Failed to send some events over the wire, saving to disk");

            // A batch that fails to send is kept on disk under the current token, or the anonymous
            // one if there is no session.
            String token = session != null ? session.getToken() : Session.ANONYMOUS_TOKEN;
            saveToDisk(token, payload);

            // Doubles the wait on each failure up to the cap: 1000, 2000, 4000, 8000, 15000, 15000
            // ms. The same value is the run loop's sleep, so failures also slow down polling.
            retryDelayMs = Math.min(2 * retryDelayMs, MAX_RETRY_DELAY_MS);
        }

    }

    /**
     * Callback to handle server's answer for offline event files
     */
    private class FileUploadCallback extends ResponseCallback {
        private String filePath;

        private FileUploadCallback(String filePathToSave) {
            filePath = filePathToSave;
        }

        @Override
        public void onSuccess(String result) {
            // The file is deleted only after the server accepted it.
            super.onSuccess(result);

            Log.v(LogTags.logTag, "Successfully sent " + filePath + " over the wire");
            (new File(filePath)).delete();

            retryDelayMs = MIN_RETRY_DELAY_MS;
        }

        @Override
        public void onFailure(Throwable e, String response) {
            Log.v(LogTags.logTag, "Failed to send " + filePath + " over the wire, adding back to queue");
            super.onFailure(e, response);

            synchronized (lock) {
                // A failed file goes back to the front so it is retried before any newer file.
                diskFiles.add(0, filePath);
            }

            retryDelayMs = Math.min(2 * retryDelayMs, MAX_RETRY_DELAY_MS);
        }

        @Override
        public void onFinish() {
            super.onFinish();

            uploading = false;
        }

    }

    private static String extractToken(String filePath) {
        String lookFor = "/lanviza-events.";
        // Takes the text between "/lanviza-events." and the next '.', so
        // "/c/lanviza-events.abc.000007" yields "abc". Returns null when the prefix or the
        // closing dot is absent.
        int index = filePath.lastIndexOf(lookFor);

        // we expect to find the string "lanviza-events."
        if (index >= 0) {
            int start = index + lookFor.length();
            int end = filePath.indexOf('.', start);

            if (end > 0) {
                return filePath.substring(start, end);
            }
        }

        Log.e(LogTags.logTag, "Could not parse token from " + filePath);
        return null;
    }

    private static String extractCollector(String contents) {
        String collector = null;

        try {
            JSONObject jsonPayload = new JSONObject(contents);
            // A missing key or unparsable contents gives null rather than an exception.
            collector = jsonPayload.getString(COLLECTOR_KEY);
        } catch (JSONException ignored) {
        }

        return collector;
    }

    /**
     * Background thread that uploads queued events, or saves them to disk when offline
     */
    private class UploadThread extends Thread {
        private boolean stopped = false;
        private boolean flushRequested = false;

        public UploadThread() {
            super("lanviza-event-manager");
        }

        private void uploadPersistedFile(String pathToSavedFile) {
            try {
                String payload = FileHasher.readString(new File(pathToSavedFile));
                String token = extractToken(pathToSavedFile);
                String collector = extractCollector(payload);

                // Set before sending so the run loop does not start another upload until the
                // callback's onFinish clears it.
                uploading = true;
                // Files saved without a collector key are sent with the shorter overload.
                if (null == collector) {
                    transport.sendEvents(LogTags.buildId, token, payload, new FileUploadCallback(pathToSavedFile));
                } else {
                    transport.sendEvents(LogTags.buildId, token, collector, payload, new FileUploadCallback(pathToSavedFile));
                }
            } catch (Exception e) {
                // Cleared on exception so the run loop is not left waiting for an upload that
                // never started.
                uploading = false;
                Log.e(LogTags.logTag, "Exception while reading persistent file " + pathToSavedFile, e);
            }
        }

        private void uploadBatch(List list) {
            String payload = null;
            try {
                // this should not happen, but just in case
                if (list.size() == 0) {
                    // An empty list sends nothing.
                    return;
                }

                JSONArray eventsJson = toJsonArray(list);

                JSONObject json = new JSONObject();
                json.put(EVENTS_KEY, eventsJson);
                if (null != transport && null != transport.collector) {
                    json.put(COLLECTOR_KEY, transport.collector);
                }

                payload = json.toString();

                // if no session started, we will save to disk for later upload
                if (session == null) {
                    Log.v(LogTags.logTag, "Session has not been started, saving this batch to disk under token " + Session.ANONYMOUS_TOKEN);
                    saveToDisk(Session.ANONYMOUS_TOKEN, payload);
                    return;
                }

                String token = session.getToken();
                uploading = true;
                transport.sendEvents(LogTags.buildId, token, payload, new BatchUploadCallback(payload));

            } catch (Exception e) {
                Log.e(LogTags.logTag, "Failed to send events over the wire", e);
                uploading = false;
                // The drained batch is kept on disk, as a failed send keeps it.
                if (payload != null) {
                    new BatchUploadCallback(payload).onFailure(e, null);
                }
            }
        }

        private void saveBatchToDisk() {
            try {
                // anything to move from memory to disk?
                List list = null;
                synchronized (lock) {
                    // flushRequested is cleared only once memory is empty, so one flush drains
                    // across several cycles in batches of BATCH_SIZE.
                    if (flushRequested || pendingEvents.size() >= BATCH_SIZE) {
                        list = drainBatch(BATCH_SIZE);

                        if (pendingEvents.isEmpty()) {
                            flushRequested = false;
                        }
                    }
                }

                if (list != null) {
                    JSONArray eventsJson = toJsonArray(list);

                    JSONObject json = new JSONObject();
                    json.put(EVENTS_KEY, eventsJson);
                    if (null != transport && null != transport.collector) {
                        json.put(COLLECTOR_KEY, transport.collector);
                    }

                    String payload = json.toString();
                    String token = Session.ANONYMOUS_TOKEN;
                    if (session != null) {
                        // move to disk and name by session
                        token = session.getToken();
                    }

                    saveToDisk(token, payload);

                }
            } catch (Exception e) {
                Log.e(LogTags.logTag, "Failed to save events to disk", e);
            }
        }

        private void drainMemory() {
            // Each pass moves at most BATCH_SIZE events, e.g. 130 pending events become three
            // files of 64, 64 and 2 events.
            while (!pendingEvents.isEmpty()) {
                saveBatchToDisk();
            }
        }

        private void uploadCycle() {
            if (null != transport) {
                // send the persisted files one at a time
                String nextFile = null;
                synchronized (lock) {
                    if (diskFiles.size() > 0) {
                        Log.d(LogTags.logTag, "There are " + diskFiles.size() + " files on disk, waiting to be sent");
                        nextFile = (String) diskFiles.get(0);

                        // Files are sent strictly in list order, so an anonymous file at the head
                        // blocks every file behind it. Returning here also skips the in-memory
                        // batch step below, so nothing is uploaded until setSession renames the
                        // file.
                        if (nextFile.contains("anonymous")) {
                            Log.d(LogTags.logTag, "Can't send anonymous file to the server, waiting to be renamed");
                            return;
                        }

                        diskFiles.remove(0);
                    }
                }

                if (nextFile != null) {
                    // remember that we uploaded persisted file from disk w/o checking for flags
                    // this is helpful to know when we can re-enable regular buffer upload
                    sendingPersisted = true;

                    uploadPersistedFile(nextFile);
                }
            }

            // examine current buffer, do we have enough events to warrent an upload?
            List list = null;
            synchronized (lock) {
                // Same rule as saveBatchToDisk: upload a batch only when a flush is pending or a
                // full batch has built up.
                if (flushRequested || pendingEvents.size() >= BATCH_SIZE) {
                    list = drainBatch(BATCH_SIZE);

                    if (pendingEvents.isEmpty()) {
                        flushRequested = false;
                    }
                }
            }

            if (list != null) {
                if (sendingPersisted) {
                    sendingPersisted = false;
                    Log.d(LogTags.logTag, "All persistent events from disk have been sent to server");
                }
                uploadBatch(list);
            }
        }

        public void requestFlush() {
            flushRequested = true;

            synchronized (lock) {
                Log.d(LogTags.logTag, "Forcing a flush of all " + pendingEvents.size() + " events that are in memory");
            }
        }

        private void pauseFor(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
            }
        }

        @Override
        public void run() {
            boolean done = false;
            Log.d(LogTags.logTag, "Starting event uploader background thread");

            loadPersistedFiles();

            while (!done) {
                // wait for a current upload to finish before starting another one
                if (!uploading) {
                    Settings settings = config;
                    // Uploads run unless offline mode is on, or settings restrict the network and
                    // Wi-Fi is off. In those cases events only move from memory
                    // to disk.
                    if (!offlineMode && (settings == null || !settings.isNetworkRestricted() || NetworkUtils.isWifiOn())) {
                        uploadCycle();
                    } else {
                        // offline: only move batches from memory to disk
                        saveBatchToDisk();
                    }
                }

                pauseFor(retryDelayMs);

                // stop once requested and nothing is left in memory
                if (stopped && !flushRequested && pendingEvents.isEmpty()) {
                    done = true;
                }
            }
        }

        public void stopThread() {
            stopped = true;
        }

        // upon server return a new token rename saved files names with new token
        public void renameFilesForToken(String token) {
            Log.v(LogTags.logTag, "Update saved file names with new token (" + ParamKeys.sanitize(token) + ")");

            synchronized (lock) {

                for (int i = 0; i < diskFiles.size(); i++) {
                    String filePath = (String) diskFiles.get(i);
                    filePath = ParamKeys.sanitize(filePath);

                    // is this an anonymous file?
                    if (filePath.contains("anonymous")) {
                        File f = new File(filePath);
                        String[] subNames = filePath.split("\\.");

                        // Keeps only the last dot-separated part, the counter, so
                        // ".../lanviza-events.anonymous.000003" becomes
                        // ".../lanviza-events.T.000003" for token T.
                        String newName = f.getParent() + "/" + "lanviza-events" + "." + token + "." + subNames[subNames.length - 1];
                        newName = ParamKeys.sanitize(newName);

                        Log.v(LogTags.logTag, "Found matching event file, renaming to " + ParamKeys.sanitize(newName));
                        f.renameTo(new File(newName));
                        // The list entry is replaced in place so the upload order stays the same.
                        diskFiles.remove(i);
                        diskFiles.add(i, newName);
                    }
                }
            }
        }
    }
}
