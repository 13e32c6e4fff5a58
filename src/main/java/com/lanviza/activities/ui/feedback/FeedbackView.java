/*
 * Builds the feedback form in code inside a white frame: a scrolling column of controls and, when
 * a screenshot is kept, a black full-size overlay of the same image, added after the column and
 * hidden at first. Each control only forwards its click to the listener, and only Send changes
 * anything itself, by disabling itself. The listener then drives the view through its show, hide,
 * focus and onValidationFailed methods. The bitmap is fixed at construction, so getScreenshot
 * still returns it after hideScreenshot, and isScreenshotDisabled tells the two cases apart.
 */
package com.lanviza.activities.ui.feedback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanviza.FeedbackOptions;

/**
 * The feedback form, built in code: message and email fields, a screenshot thumbnail that
 * enlarges on tap and can be hidden, the count of feedback saved for later, and Send and Cancel.
 * The controls report to the FeedbackListener.
 */
public class FeedbackView extends FrameLayout {

    private static final int TEXT_COLOR = Color.rgb(33, 33, 33);
    private static final int HINT_COLOR = Color.rgb(117, 117, 117);

    /**
     * Receives every click; apart from disabling Send, the view does nothing on a click by itself.
     */
    private final FeedbackListener listener;
    /**
     * Null when screenshotEnabled was false or no bitmap was given; both screenshot blocks in the
     * constructor depend on this.
     */
    private final Bitmap screenshot;
    private final EditText messageField;
    private final EditText emailField;
    private final Button sendButton;
    /**
     * Built only when there is a screenshot, so this and largeScreenshot stay null otherwise, and
     * the methods using them check for that.
     */
    private LinearLayout screenshotRow;
    private FrameLayout largeScreenshot;
    /**
     * Set only by hideScreenshot and never reset.
     */
    private boolean screenshotDisabled = false;

    /**
     * The screenshot is shown (and kept for sending) only when screenshotEnabled is true. The email
     * field shows per the options, holding the given email.
     */
    public FeedbackView(Context context, FeedbackOptions options, String email, Bitmap screenshot, FeedbackListener listener, int savedFeedbackCount, boolean screenshotEnabled) {
        super(context);
        this.listener = listener;
        // Dropping the bitmap here, not just hiding it, makes getScreenshot return null when
        // screenshots are off.
        this.screenshot = screenshotEnabled ? screenshot : null;
        setBackgroundColor(Color.WHITE);

        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(16), dp(16), dp(16), dp(16));

        TextView title = text("Send feedback", 20);
        form.addView(title);

        messageField = field("Type your feedback here", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        messageField.setMinLines(4);
        messageField.setGravity(Gravity.TOP | Gravity.START);
        form.addView(messageField);

        emailField = field("Your email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setText(email);
        // The field is built and filled even when hidden, so getEmailField never returns null and
        // still holds the given email.
        emailField.setVisibility(options.getEmailFieldVisible() ? VISIBLE : GONE);
        form.addView(emailField);

        if (this.screenshot != null) {
            screenshotRow = new LinearLayout(context);
            screenshotRow.setGravity(Gravity.CENTER_VERTICAL);
            ImageView thumbnail = new ImageView(context);
            thumbnail.setImageBitmap(this.screenshot);
            thumbnail.setAdjustViewBounds(true);
            thumbnail.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    FeedbackView.this.listener.onScreenshotClick(v);
                }
            });
            // The thumbnail box is fixed at 96 by 160 dp; adjustViewBounds keeps the image's
            // aspect within it.
            screenshotRow.addView(thumbnail, new LinearLayout.LayoutParams(dp(96), dp(160)));
            Button hide = button("Remove screenshot");
            hide.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    FeedbackView.this.listener.onScreenshotHide();
                }
            });
            screenshotRow.addView(hide);
            form.addView(screenshotRow);
        }

        // Zero or a negative count adds no line; a count of 2 shows "2 feedback saved, to be sent
        // later".
        if (savedFeedbackCount > 0) {
            form.addView(text(savedFeedbackCount + " feedback saved, to be sent later", 14));
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        Button cancel = button("Cancel");
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackView.this.listener.onCancelClick(v);
            }
        });
        buttons.addView(cancel);
        sendButton = button("Send");
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays disabled while the form is sent; onValidationFailed enables it again.
                sendButton.setEnabled(false);
                FeedbackView.this.listener.onSendClick(v);
            }
        });
        buttons.addView(sendButton);
        form.addView(buttons);

        // Only the form scrolls; the overlay is added to the frame after it, so when visible it
        // draws over the scroll view.
        ScrollView scroll = new ScrollView(context);
        scroll.addView(form);
        addView(scroll);

        if (this.screenshot != null) {
            largeScreenshot = new FrameLayout(context);
            largeScreenshot.setBackgroundColor(Color.BLACK);
            ImageView image = new ImageView(context);
            image.setImageBitmap(this.screenshot);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            largeScreenshot.addView(image);
            Button close = button("Close");
            close.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    FeedbackView.this.listener.onLargeScreenshotClose();
                }
            });
            // Close sits in the top end corner above the image.
            largeScreenshot.addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            // Starts hidden; showLargeScreenshot reveals it.
            largeScreenshot.setVisibility(GONE);
            addView(largeScreenshot);
        }
    }

    public EditText getMessageField() {
        return messageField;
    }

    public EditText getEmailField() {
        return emailField;
    }

    public Bitmap getScreenshot() {
        return screenshot;
    }

    /**
     * True once the user has removed the screenshot from the feedback.
     */
    public boolean isScreenshotDisabled() {
        return screenshotDisabled;
    }

    /**
     * False when there is no screenshot, since the overlay was never built.
     */
    public boolean isLargeScreenshotVisible() {
        return largeScreenshot != null && largeScreenshot.getVisibility() == VISIBLE;
    }

    public void showLargeScreenshot() {
        if (largeScreenshot != null) {
            largeScreenshot.setVisibility(VISIBLE);
        }
    }

    public void hideLargeScreenshot() {
        if (largeScreenshot != null) {
            largeScreenshot.setVisibility(GONE);
        }
    }

    /**
     * Removes the screenshot from the form and from the feedback.
     */
    public void hideScreenshot() {
        // The flag is set even when no row exists; the enlarged view is also closed so it cannot
        // stay open after removal, while the bitmap field is kept.
        screenshotDisabled = true;
        hideLargeScreenshot();
        if (screenshotRow != null) {
            screenshotRow.setVisibility(GONE);
        }
    }

    public void focusMessage() {
        messageField.requestFocus();
    }

    public void focusEmail() {
        emailField.requestFocus();
    }

    /**
     * The only way Send is enabled again after a click; a listener that neither finishes nor calls
     * this leaves it disabled.
     */
    public void onValidationFailed() {
        sendButton.setEnabled(true);
    }

    private int dp(int value) {
        // Converts dp to pixels and truncates; 16 dp at density 2.0 gives 32 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private TextView text(String value, int sizeSp) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextColor(TEXT_COLOR);
        // The one-argument setTextSize takes sp.
        view.setTextSize(sizeSp);
        view.setPadding(0, dp(8), 0, dp(8));
        return view;
    }

    private EditText field(String hint, int inputType) {
        EditText field = new EditText(getContext());
        field.setHint(hint);
        field.setInputType(inputType);
        field.setTextColor(TEXT_COLOR);
        field.setHintTextColor(HINT_COLOR);
        return field;
    }

    private Button button(String label) {
        Button button = new Button(getContext());
        button.setText(label);
        return button;
    }
}
