/*
 * Reports this app's bytes received and sent since the previous sample as event type 13, using
 * per-UID counters from `TrafficStats`. The constructor records a baseline, so the first sample
 * covers only traffic after construction. `addCredit` lets callers have bytes deducted from later
 * reports.
 */
package com.lanviza.telemetry.sensors;

import android.net.TrafficStats;

import com.lanviza.events.Event;
import com.lanviza.upload.SdkContext;

import java.util.HashMap;
import java.util.Map;

public class TrafficStatsSensor extends Sensor {
	private long lastRxBytes = -1;
	private long lastTxBytes = -1;
	/**
	 * Bytes still to be deducted from future deltas; each value is non-negative as long as callers
	 * pass non-negative credit.
	 */
	private long rxCredit = 0;
	private long txCredit = 0;
	private int uid;

	public TrafficStatsSensor(SdkContext ctx) {
		super(ctx);
		uid = android.os.Process.myUid();
		lastRxBytes = TrafficStats.getUidRxBytes(uid);
		lastTxBytes = TrafficStats.getUidTxBytes(uid);
	}

	public void addCredit(long rx, long tx) {
		rxCredit += rx;
		txCredit += tx;
	}

	@Override
	public void sample() {
		long rxBytes = TrafficStats.getUidRxBytes(uid);
		long txBytes = TrafficStats.getUidTxBytes(uid);

		// When neither counter moved, no event is added and outstanding credit is kept.
		if (rxBytes != lastRxBytes || txBytes != lastTxBytes) {
			// A counter that goes backwards is clamped to a delta of 0 instead of producing a
			// negative report.
			long rxDelta = Math.max(rxBytes-lastRxBytes, 0);
			long txDelta = Math.max(txBytes-lastTxBytes, 0);

			// credited bytes are subtracted from the reported traffic; any remainder carries over
			rxDelta -= rxCredit;
			// Example: a delta of 500 with a credit of 800 reports 0 and leaves a credit of 300. A
			// next delta of 1000 then reports 700 and clears the credit.
			if (rxDelta < 0) {
				rxCredit = -rxDelta;
				rxDelta = 0;
			} else {
				rxCredit = 0;
			}

			txDelta -= txCredit;
			if (txDelta < 0) {
				txCredit = -txDelta;
				txDelta = 0;
			} else {
				txCredit = 0;
			}

			Map<String, Object> dict = new HashMap<String, Object>(2);
			dict.put("rx", rxDelta);
			dict.put("tx", txDelta);
			Event event = new Event(13, dict);
			getSdkContext().add(event);
		}

		// Baselines move forward even when no event was added.
		lastRxBytes = rxBytes;
		lastTxBytes = txBytes;
	}
}
