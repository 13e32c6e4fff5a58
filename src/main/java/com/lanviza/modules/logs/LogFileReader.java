package com.lanviza.modules.logs;

import android.util.Log;

import com.lanviza.LogTags;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Reads the log straight from the kernel's log device, /dev/log/main, on devices that have it.
 * Each read returns one entry: a little-endian header (payload length, header size, pid, tid,
 * seconds, nanoseconds) followed by the priority byte, the tag and the message, both ending in a
 * zero byte. When the device cannot be read, the callback is told, so another reader can take
 * over.
 */
public class LogFileReader extends LogReader {

    private static final String LOG_DEVICE = "/dev/log/main";
    /**
     * Largest entry the device returns in one read.
     */
    private static final int MAX_ENTRY = 5 * 1024;
    /**
     * Header of the first entry format, which leaves its size field at zero.
     */
    private static final int V1_HEADER_SIZE = 20;
    /**
     * Indexed by the priority byte, so priority 4 gives I; deliver maps bytes below 2 or past the
     * end to V.
     */
    private static final String PRIORITIES = "??VDIWEF";

    private final LogReaderCallback callback;
    private volatile boolean stopped = false;
    private InputStream stream;

    public LogFileReader(LogReaderCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void read() {
        try {
            InputStream in = new FileInputStream(LOG_DEVICE);
            // Checked under the lock so that a stop arriving before the stream is stored still
            // ends the read: the stream is closed here instead.
            synchronized (this) {
                if (stopped) {
                    in.close();
                    return;
                }
                stream = in;
            }

            byte[] buffer = new byte[MAX_ENTRY];
            int length;
            // A read blocked on the device may return once more after stop closes it.
            while ((length = in.read(buffer)) > 0 && !stopped) {
                // While paused, entries are still read but dropped, so nothing piles up in the
                // buffer.
                if (!paused) {
                    deliver(ByteBuffer.wrap(buffer, 0, length).order(ByteOrder.LITTLE_ENDIAN));
                }
            }
        } catch (IOException e) {
            Log.v(LogTags.logTag, "Can't read " + LOG_DEVICE, e);
        }

        // A stop is not a failure; only an end of reading or an error without a stop tells the
        // callback.
        synchronized (this) {
            if (stopped) {
                return;
            }
        }
        callback.onLogReaderFailed();
    }

    private void deliver(ByteBuffer entry) {
        // The header fields are unsigned 16-bit values: 0xFFFF reads as 65535, not -1.
        int payloadLength = entry.getShort(0) & 0xffff;
        int headerSize = entry.getShort(2) & 0xffff;
        if (headerSize == 0) {
            headerSize = V1_HEADER_SIZE;
        }
        // Seconds and nanoseconds become milliseconds: 5 s and 250000000 ns give 5250.
        long timestamp = entry.getInt(12) * 1000L + entry.getInt(16) / 1000000;

        // Skips entries cut short by the read, and payloads too short to hold a priority byte and
        // two zero terminators.
        if (headerSize + payloadLength > entry.limit() || payloadLength < 3) {
            return;
        }

        byte[] payload = new byte[payloadLength];
        entry.position(headerSize);
        entry.get(payload);

        int priority = payload[0];
        int tagEnd = 1;
        while (tagEnd < payloadLength && payload[tagEnd] != 0) {
            tagEnd++;
        }
        int messageEnd = payloadLength;
        // Trailing zero bytes are trimmed from the message, never past the tag's terminator.
        while (messageEnd > tagEnd + 1 && payload[messageEnd - 1] == 0) {
            messageEnd--;
        }

        Charset utf8 = Charset.forName("UTF-8");
        String tag = new String(payload, 1, tagEnd - 1, utf8);
        // A message with nothing between the terminators becomes the empty string.
        String message = tagEnd + 1 < messageEnd ? new String(payload, tagEnd + 1, messageEnd - tagEnd - 1, utf8) : "";
        String letter = priority >= 2 && priority < PRIORITIES.length() ? String.valueOf(PRIORITIES.charAt(priority)) : "V";

        callback.onLogEvent(timestamp, letter, tag, message);
    }

    @Override
    public synchronized void stop() {
        // Set before closing, so the read loop that wakes from the close sees stopped and reports
        // no failure.
        stopped = true;
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
                // closing ends the read
            }
        }
    }
}
