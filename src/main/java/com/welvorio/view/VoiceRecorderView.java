/*
 * Draws seven centred bars stacked from the bottom, each wider than the one below, with the lowest
 * level bars in the lit color; startRecorder clamps the level to 0..7 and requests a redraw.
 */
package com.welvorio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the recording level as a stack of seven bars, lit from the bottom.
 */
public class VoiceRecorderView extends View {

    private static final int MAX = 7;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int level;

    public VoiceRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the level, 0 (silence) to 7 (loudest).
     */
    public void startRecorder(int level) {
        this.level = Math.max(0, Math.min(MAX, level));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The height is split into 14 equal slices, one bar and one gap each: a height of 140
        // gives bars 10 high, with bar i running from 130 - 20i to 140 - 20i, and bar i is (i +
        // 1)/7 of the width.
        float bar = getHeight() / (MAX * 2f);
        for (int i = 0; i < MAX; i++) {
            paint.setColor(i < level ? 0xFF4CAF50 : 0x55FFFFFF);
            float bottom = getHeight() - i * 2 * bar;
            float half = getWidth() * (i + 1) / (2f * MAX);
            canvas.drawRect(getWidth() / 2f - half, bottom - bar, getWidth() / 2f + half, bottom, paint);
        }
    }
}
