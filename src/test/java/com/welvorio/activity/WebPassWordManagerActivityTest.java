/*
 * Tests the six-digit password screen. open builds it and walks the view tree under et_paypwd,
 * keeping the EditText as input and every other TextView as a digit box. Typing all six digits
 * finishes the screen with RESULT_OK and the digits in the number extra. Leaving early finishes
 * with RESULT_CANCELED and no result intent.
 */
package com.welvorio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.welvorio.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebPassWordManagerActivityTest {

    /**
     * Digit boxes found by collect; cleared on each open so a second screen in the same test does
     * not add to the first.
     */
    private final List<TextView> boxes = new ArrayList<>();
    /**
     * The EditText found under et_paypwd; if there were several, the last one visited is kept.
     */
    private EditText input;

    private WebPassWordManagerActivity open() {
        WebPassWordManagerActivity activity = Robolectric.setupActivity(WebPassWordManagerActivity.class);
        boxes.clear();
        collect(activity.findViewById(R.id.et_paypwd));
        return activity;
    }

    private void collect(View view) {
        // EditText is tested before TextView because it is a TextView subclass; the other order
        // would count the input as a box.
        if (view instanceof EditText) {
            input = (EditText) view;
        } else if (view instanceof TextView) {
            boxes.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void sixDigitsAreReturned() {
        WebPassWordManagerActivity activity = open();
        // Masks softInputMode down to its state bits so only the keyboard request is compared.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE,
                activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);
        assertEquals(6, boxes.size());
        // Appends one digit at a time, as typing would. The screen finishes after the sixth with
        // no confirm step.
        for (char digit : "314159".toCharArray()) {
            input.append(String.valueOf(digit));
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("314159", shadowOf(activity).getResultIntent().getStringExtra("number"));
    }

    @Test
    public void leavingEarlyReturnsNothing() {
        WebPassWordManagerActivity activity = open();
        // Five digits leave the screen open; back then cancels it.
        input.append("12345");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());

        // A fresh screen checks that the back view also finishes it.
        activity = open();
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }
}
