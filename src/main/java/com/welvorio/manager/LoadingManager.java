/*
 * Keeps one shared loading dialog with a spinning indicator and records which activity owns it.
 * Show and hide both post their work to that activity's UI thread, and each call acts only when
 * the owner matches the activity passed in.
 */
package com.welvorio.manager;

import android.app.Activity;
import android.app.Dialog;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

import com.welvorio.R;

/**
 * One loading dialog at a time, over the activity that asked for it; may be called from any thread.
 */
public class LoadingManager {

    /**
     * Static and shared by every activity; the owner activity set on it decides which hide call
     * may dismiss it.
     */
    private static Dialog dialog;

    public static void showLoadingDialog(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Nothing is done when the activity is finishing or when it already owns the
                // current dialog, so repeated show calls create only one dialog.
                if (activity.isFinishing() || dialog != null && dialog.getOwnerActivity() == activity) {
                    return;
                }
                dialog = new Dialog(activity, R.style.ProgressDialogTheme);
                dialog.setOwnerActivity(activity);
                dialog.setContentView(R.layout.view_loading_dialog);
                // Not cancelable, so Back does not close it; only hideLoadingDialog does.
                dialog.setCancelable(false);
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.loading_progressbar);
                animation.setInterpolator(new LinearInterpolator());
                animation.setRepeatCount(Animation.INFINITE);
                dialog.findViewById(R.id.loading).startAnimation(animation);
                dialog.show();
            }
        });
    }

    /**
     * Hides the activity's loading dialog; harmless when none is shown.
     */
    public static void hideLoadingDialog(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A hide call from an activity that does not own the dialog leaves it open.
                if (dialog != null && dialog.getOwnerActivity() == activity) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });
    }
}
