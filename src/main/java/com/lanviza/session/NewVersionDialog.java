package com.lanviza.session;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.util.DialogHelper;

import org.json.JSONObject;

/**
 * Offers the new version named in a start answer with code 101. Choosing to update opens
 * AutoUpdateActivity; every way the offer ends is answered through Listener.onResult.
 */
class NewVersionDialog {

    // Answer codes, as SessionController reads them: 2 and 3 are dismissed, 4 is a failed update.
    private static final int ANSWER_DISMISSED = 2;
    private static final int ANSWER_DECLINED_STORAGE = 3;
    private static final int ANSWER_UPDATE_FAILED = 4;

    interface Listener {
        void onResult(int answer);

        void onDownloadStarted();

        void onDownloadCompleted();
    }

    private final Listener listener;
    private String appName;
    private String newVersion;
    private String upgradeUrl;
    private boolean upgradeMandatory;
    private AlertDialog dialog;
    private boolean showing = false;

    NewVersionDialog(Listener listener) {
        this.listener = listener;
    }

    /**
     * Missing fields give "" for text and false for the mandatory flag, so an answer without the
     * flag offers an optional update.
     */
    void setData(JSONObject answer) {
        appName = answer.optString("appName");
        newVersion = answer.optString("newVersion");
        upgradeUrl = answer.optString("upgradeUrl");
        upgradeMandatory = answer.optBoolean("isUpgradeMandatory");
    }

    String getNewVersion() {
        return newVersion;
    }

    /**
     * Shows the offer on the activity. Without an activity it waits for the next show.
     */
    void show(final Activity activity) {
        // Set before the activity check, so an offer shown without an activity still counts as
        // open and waits for the next show.
        showing = true;
        // Closes any earlier window first, so at most one offer window is up.
        closeWindow();

        // Nothing else is recorded for this call. The next show rebuilds the window from the
        // stored data.
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = DialogHelper.createAlertDialogBuilder(activity)
                .setTitle("New version is available")
                .setMessage(appName + " " + newVersion + " is available.")
                .setCancelable(!upgradeMandatory)
                .setPositiveButton("Get the new version", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Taking the update clears the offer without calling onResult. Its result
                        // arrives later through the AutoUpdateActivity listener.
                        showing = false;
                        dialog = null;
                        startUpdate(activity);
                    }
                });

        // A mandatory update can only be taken.
        if (!upgradeMandatory) {
            builder.setNegativeButton("Not now", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    answer(ANSWER_DISMISSED);
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    answer(ANSWER_DISMISSED);
                }
            });
        }

        // Builds the dialog and puts it on screen. The reference is kept so closeWindow can remove
        // it.
        dialog = builder.show();
    }

    /**
     * True from show until the offer is answered, also while its window is closed by dismiss.
     */
    boolean isShowing() {
        return showing;
    }

    /**
     * Closes the window only: the offer stays open, so the next show puts it back.
     */
    void dismiss() {
        closeWindow();
    }

    private void closeWindow() {
        if (dialog != null) {
            DialogHelper.dismissDialog(dialog);
            dialog = null;
        }
    }

    /**
     * State is cleared before the listener runs, so the listener may call show again at once.
     */
    private void answer(int code) {
        showing = false;
        dialog = null;
        listener.onResult(code);
    }

    private void startUpdate(Activity activity) {
        // The listener is set before the activity is started, so it is in place whenever the
        // activity reports back.
        AutoUpdateActivity.setListener(new AutoUpdateActivity.AutoUpdateListener() {
            @Override
            public void onDeclined() {
                // Called when the user declined to grant storage for the download.
                listener.onResult(ANSWER_DECLINED_STORAGE);
            }

            @Override
            public void onAccepted() {
                // Called when the download was abandoned or the installer came back.
                listener.onResult(ANSWER_UPDATE_FAILED);
            }

            @Override
            public void onDownloadStarted() {
                listener.onDownloadStarted();
            }

            @Override
            public void onDownloadFinished() {
                listener.onDownloadCompleted();
            }
        });

        // The extras repeat the answer's own field names and values.
        Intent intent = new Intent(activity, AutoUpdateActivity.class);
        intent.putExtra("appName", appName);
        intent.putExtra("newVersion", newVersion);
        intent.putExtra("upgradeUrl", upgradeUrl);
        intent.putExtra("isUpgradeMandatory", upgradeMandatory);
        activity.startActivity(intent);
    }
}
