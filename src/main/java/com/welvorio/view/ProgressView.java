package com.welvorio.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.welvorio.R;

/**
 * A dialog showing how far a task has come, as a text.
 */
public class ProgressView extends Dialog {

    private final TextView progressText;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ProgressView(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.view_progress);
        // Back and outside taps can't close it; it has to be dismissed in code.
        setCancelable(false);
        progressText = findViewById(R.id.tv_progress);
    }

    /**
     * Shows the text; may be called from any thread.
     */
    public void updateProgress(final String text) {
        // Updates go through the main looper, so they apply in call order even when called from
        // the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressText.setText(text);
            }
        });
    }
}
