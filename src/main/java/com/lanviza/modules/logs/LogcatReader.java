/*
 * Runs logcat as a child process with its errors merged into the output, reads that output line by
 * line on the reader's thread, and passes each line that parses to the callback as a timestamp and
 * its fields. Lines read while paused are still consumed but dropped. stop may come from another
 * thread at any point. The object's monitor and the stopped flag decide two things: whether a
 * process that was just started is destroyed at once, and whether the end of the output is
 * reported as a failure.
 */
package com.lanviza.modules.logs;

import android.util.Log;

import com.lanviza.LogTags;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the log through the `logcat` command, in its "time" format:
 * "MM-dd HH:mm:ss.SSS P/Tag( pid): message". The lines carry no year; the current one is assumed.
 * Lines of any other form are skipped.
 */
public class LogcatReader extends LogReader {

    private static final Pattern LINE = Pattern.compile(
            "(\\d\\d)-(\\d\\d) (\\d\\d):(\\d\\d):(\\d\\d)\\.(\\d{3}) ([VDIWEF])/(.*?)\\(\\s*\\d+\\): (.*)");

    private final LogReaderCallback callback;
    private boolean stopped = false;
    private Process process;

    public LogcatReader(LogReaderCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void read() {
        Process logcat;
        try {
            logcat = new ProcessBuilder("logcat", "-v", "time").redirectErrorStream(true).start();
        } catch (IOException e) {
            Log.v(LogTags.logTag, "Can't run logcat", e);
            callback.onLogReaderFailed();
            return;
        }

        // stop may have run while the process was starting and found process still null. Without
        // this check, that process would outlive the stop.
        synchronized (this) {
            if (stopped) {
                logcat.destroy();
                return;
            }
            process = logcat;
        }

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!paused) {
                    deliver(line);
                }
            }
        } catch (IOException e) {
            // the stream closes when stop ends the process
        }

        // After stop, the output ending is expected, so no failure is reported.
        synchronized (this) {
            if (stopped) {
                return;
            }
        }
        Log.v(LogTags.logTag, "logcat ended");
        callback.onLogReaderFailed();
    }

    private void deliver(String line) {
        Matcher m = LINE.matcher(line);
        if (!m.matches()) {
            return;
        }

        // The Calendar starts at the present moment, so the year, time zone and date rollover come
        // from the device. MONTH is zero-based, so "03" becomes 2.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.MONTH, Integer.parseInt(m.group(1)) - 1);
        time.set(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(2)));
        time.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(3)));
        time.set(Calendar.MINUTE, Integer.parseInt(m.group(4)));
        time.set(Calendar.SECOND, Integer.parseInt(m.group(5)));
        time.set(Calendar.MILLISECOND, Integer.parseInt(m.group(6)));

        // The lazy tag group keeps the padding before the parenthesis. For example, "D/MyTag  (
        // 123): hi" gives "MyTag  ", which is trimmed to "MyTag".
        callback.onLogEvent(time.getTimeInMillis(), m.group(7), m.group(8).trim(), m.group(9));
    }

    @Override
    public synchronized void stop() {
        stopped = true;
        if (process != null) {
            process.destroy();
        }
    }
}
