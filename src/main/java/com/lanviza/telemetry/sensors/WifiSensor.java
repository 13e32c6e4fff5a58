/*
 * Reads the current Wi-Fi connection on each `sample()` and adds event type 19 with RSSI and SSID.
 * The event is added only when either value differs from the pair last reported.
 */
package com.lanviza.telemetry.sensors;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lanviza.events.Event;
import com.lanviza.upload.SdkContext;

import java.util.HashMap;
import java.util.Map;

public class WifiSensor extends Sensor {

	private static final String KEY_RSSI = "rssi";
	private static final String KEY_SSID = "ssid";

	private WifiManager wifiManager;
	/**
	 * This sentinel, together with `lastSsid` starting null, makes the first successful sample
	 * always report.
	 */
	private int lastRssi = Integer.MAX_VALUE;
	private String lastSsid = null;

	public WifiSensor(SdkContext ctx, WifiManager wifiManager) {
		super(ctx);
		this.wifiManager = wifiManager;
	}

	@Override
	public void sample() {
		// An exception anywhere in the read skips this sample and leaves the last reported values
		// unchanged.
		try {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int rssi = wifiInfo.getRssi();
			String ssid = wifiInfo.getSSID();
			// A null SSID becomes "" so `equals` can be called on it and compared with the
			// previous value.
			if (ssid == null) {
				ssid = "";
			}

			if (rssi != lastRssi || !ssid.equals(lastSsid)) {
				Map<String, Object> attrs = new HashMap<String, Object>(2);
				attrs.put(KEY_RSSI, rssi);
				attrs.put(KEY_SSID, ssid);
				Event event = new Event(19, attrs);
				getSdkContext().add(event);
				// The last values are updated only after an event is added, so they always mirror
				// what was last sent.
				lastRssi = rssi;
				lastSsid = ssid;
			}
		} catch (Exception e) {
			// ignore
		}
	}
}
