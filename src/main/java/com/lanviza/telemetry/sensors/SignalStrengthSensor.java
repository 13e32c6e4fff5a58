/*
 * Registers a phone-state listener with the telephony manager at construction and turns its
 * callbacks into events on the shared SDK context. Signal-strength changes become event type 8.
 * Call-state changes become event type 12 and are flushed at once. Service-state and
 * data-connection callbacks only call through to the base listener. `sample()` does nothing, so
 * all work here is driven by callbacks.
 */
package com.lanviza.telemetry.sensors;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.lanviza.events.Event;
import com.lanviza.upload.SdkContext;

import java.util.HashMap;
import java.util.Map;

public class SignalStrengthSensor extends Sensor {
	private String lastSignalString = null;
	/**
	 * Four listen bits are requested, but only the signal-strength and call-state callbacks
	 * produce events.
	 */
	private static final int LISTEN_FLAGS = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE;

	private static final String KEY_IS_GSM = "isGsm";
	private static final String KEY_CDMA_DBM = "cdmaDbm";
	private static final String KEY_EVDO_DBM = "evdoDbm";
	private static final String KEY_EVDO_SNR = "evdoSnr";
	private static final String KEY_CDMA_ECIO = "cdmaEcio";
	private static final String KEY_EVDO_ECIO = "evdoEcio";
	private static final String KEY_GSM_BIT_ERROR_RATE = "gsmBitErrorRate";
	private static final String KEY_GSM_SIGNAL_STRENGTH = "gsmSignalStrength";
	/**
	 * The first call-state callback after registration is dropped, so only later transitions are
	 * reported.
	 */
	private boolean skipInitialCallState = true;

	public SignalStrengthSensor(SdkContext ctx, TelephonyManager telephonyManager) {
		super(ctx);
		// Field initializers run after `super(ctx)` and before this line, so `phoneListener` is
		// already non-null when it is registered.
		telephonyManager.listen(phoneListener, LISTEN_FLAGS);
	}

	/**
	 * Does nothing, because readings arrive through `phoneListener` rather than by polling.
	 */
	@Override
	public void sample() {

	}

	/**
	 * Only the state goes into the event; `incomingNumber` is not stored. `flush()` follows
	 * `add()` so a call transition is sent straight away, and any exception from either call is
	 * swallowed.
	 */
	private void handleCallState(int state, String incomingNumber) {
		if (skipInitialCallState) {
			skipInitialCallState = false;
			return;
		}
		try {
			Map<String, Object> dict = new HashMap<String, Object>(1);
			dict.put("state", state);
			Event e = new Event(12, dict);
			getSdkContext().add(e);
			getSdkContext().flush();
		} catch (Exception ex) {
		}
	}

	private void handleSignalStrength(SignalStrength s) {
		// The string form of the reading is the duplicate check, so an unchanged reading adds no
		// event. `lastSignalString` is updated before the map is built, so a reading that then
		// throws is not retried.
		if (lastSignalString == null || !lastSignalString.equals(s.toString())) {
			lastSignalString = s.toString();
			try{
				Map<String, Object> dict = new HashMap<String, Object>(16);
				dict.put(KEY_GSM_SIGNAL_STRENGTH, s.getGsmSignalStrength());
				dict.put(KEY_GSM_BIT_ERROR_RATE, s.getGsmBitErrorRate());
				dict.put(KEY_CDMA_DBM, s.getCdmaDbm());
				dict.put(KEY_CDMA_ECIO, s.getCdmaEcio());
				dict.put(KEY_EVDO_DBM, s.getEvdoDbm());
				dict.put(KEY_EVDO_ECIO, s.getEvdoEcio());
				dict.put(KEY_EVDO_SNR, s.getEvdoSnr());
				// The boolean is stored as 1 or 0 rather than as a Boolean.
				dict.put(KEY_IS_GSM, s.isGsm()?1:0);
				Event e = new Event(8, dict);
				getSdkContext().add(e);
			} catch (Throwable t) {
				//ignore exceptions
			}
		}
	}

	private PhoneStateListener phoneListener = new PhoneStateListener() {

		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			super.onServiceStateChanged(serviceState);
		}

		@Override
		public void onSignalStrengthsChanged(SignalStrength s) {
			super.onSignalStrengthsChanged(s);
			handleSignalStrength(s);
		}

		@Override
		public void onDataConnectionStateChanged(int state, int networkType) {
			super.onDataConnectionStateChanged(state, networkType);
		}

		@Override
		public void onCallStateChanged(int state,String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			handleCallState(state, incomingNumber);
		}

		@Override
		public void onDataConnectionStateChanged(int state) {
			super.onDataConnectionStateChanged(state);
		}

	};
}
