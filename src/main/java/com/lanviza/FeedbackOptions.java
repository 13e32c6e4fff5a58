package com.lanviza;

import java.io.Serializable;

public class FeedbackOptions implements Serializable {

	public interface Callback {

		/**
		 * Called when the tester fills in their feedback and clicks the send button.
		 *
		 * @param content
		 *            a {@link FeedbackContent} object containing the user's feedback
		 */
		void onFeedbackSent(FeedbackContent content);

		/**
		 * Called when the tester decides not to go ahead with filling in their feedback, and cancels the form.
		 */
		void onFeedbackCancelled();

		/**
		 * Called when the SDK has failed to send feedback, such as when a network error occurs.
		 *
		 * @param reason
		 *            the reason behind the failure - please see the REASON_* fields of this class
		 * @param content
		 *            of the feedback which failed to get sent
		 */
		void onFeedbackFailed(int reason, FeedbackContent content);

		/**
		 * A network error occurred
		 */
		int REASON_NETWORK_ERROR = 1;

	}

	public static class Builder {

		private boolean emailFieldVisible = true;
		private boolean emailMandatory = false;
		/**
		 * Defaults to a no-op so build() yields a non-null callback unless setCallback(null) is
		 * passed.
		 */
		private FeedbackOptions.Callback callback = new Callback() {

			@Override
			public void onFeedbackSent(FeedbackContent content) {
				// no-op default callback
			}

			@Override
			public void onFeedbackCancelled() {
				// no-op default callback
			}

			@Override
			public void onFeedbackFailed(int reason, FeedbackContent content) {
				// no-op default callback
			}

		};
		/**
		 * Stays null unless setBrowserUrl is called.
		 */
		private String browserUrl;

		public Builder setEmailFieldVisible(boolean emailFieldVisible) {
			this.emailFieldVisible = emailFieldVisible;
			return this;
		}

		/**
		 * Making email mandatory also forces the field visible. A later
		 * setEmailFieldVisible(false) still hides it, so call order matters.
		 */
		public Builder setEmailMandatory(boolean emailMandatory) {
			if (emailMandatory) {
				setEmailFieldVisible(true);
			}
			this.emailMandatory = emailMandatory;
			return this;
		}

		public Builder setCallback(FeedbackOptions.Callback callback) {
			this.callback = callback;
			return this;
		}

		public Builder setBrowserUrl(String browserUrl) {

			if (!browserUrl.startsWith("http://") && !browserUrl.startsWith("https://")) {
				browserUrl = "http://" + browserUrl;
			}

			this.browserUrl = browserUrl;
			return this;
		}

		public FeedbackOptions build() {
			return new FeedbackOptions(emailFieldVisible, emailMandatory, callback, browserUrl);
		}
	}

	private final boolean emailFieldVisible;
	private final boolean emailMandatory;
	/**
	 * Transient, so it is not serialized; a deserialized copy returns null from getCallback.
	 */
	private final transient FeedbackOptions.Callback callback;
	private final String browserUrl;

	/**
	 * Private: instances come only from Builder.build().
	 */
	private FeedbackOptions(boolean emailFieldVisible, boolean emailMandatory, Callback callback, String browserUrl) {
		this.emailFieldVisible = emailFieldVisible;
		this.emailMandatory = emailMandatory;
		this.callback = callback;
		this.browserUrl = browserUrl;
	}

	public boolean getEmailFieldVisible() {
		return emailFieldVisible;
	}

	public boolean getEmailMandatory() {
		return emailMandatory;
	}

	public Callback getCallback() {
		return callback;
	}

	public String getBrowserUrl() {
		return browserUrl;
	}
}
