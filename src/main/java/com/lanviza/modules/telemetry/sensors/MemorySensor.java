package com.lanviza.modules.telemetry.sensors;

import android.os.Debug;

import com.lanviza.events.Event;
import com.lanviza.telemetry.sensors.Sensor;
import com.lanviza.upload.SdkContext;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's memory in use, in bytes: "javaHeap" for the Java heap and "nativeHeap" for the native
 * one. A sample is queued only when either changed.
 */
public class MemorySensor extends Sensor {

    private long lastJavaHeap = -1;
    private long lastNativeHeap = -1;

    public MemorySensor(SdkContext ctx) {
        super(ctx);
    }

    @Override
    public void sample() {
        Runtime runtime = Runtime.getRuntime();
        // Bytes in use within the heap reserved so far, not the heap's size.
        long javaHeap = runtime.totalMemory() - runtime.freeMemory();
        long nativeHeap = Debug.getNativeHeapAllocatedSize();

        // A change of a single byte queues a sample; the first sample is always queued since -1
        // never matches.
        if (javaHeap != lastJavaHeap || nativeHeap != lastNativeHeap) {
            Map<String, Object> data = new HashMap<>(2);
            data.put("javaHeap", javaHeap);
            data.put("nativeHeap", nativeHeap);
            getSdkContext().add(new Event(7, data));
            lastJavaHeap = javaHeap;
            lastNativeHeap = nativeHeap;
        }
    }
}
