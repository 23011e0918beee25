/*
 * Builds a numeric password field from a transparent EditText with a row of TextView boxes added
 * over it that mirror its text. initStyle must run before any other method, because it creates the
 * input and the boxes the others use; calling it again rebuilds both. Each text change refreshes
 * the boxes through showText and, when the text fills every box, hands the full text to the finish
 * listener. setShowPwd switches the boxes between plain characters and dots.
 */
package com.welvorio.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A row of boxes, one a character, over one input that takes the typing.
 */
public class PayPwdEditText extends RelativeLayout {

    private EditText editText;
    private TextView[] boxes;
    private boolean showPwd;
    private OnTextFinishListener onTextFinishListener;

    public PayPwdEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds length boxes on bgResId, split by lines splitLineWidth dp wide in splitLineColor; the
     * characters show in textColor at textSize sp.
     */
    public void initStyle(int bgResId, int length, float splitLineWidth, int splitLineColor, int textColor, int textSize) {
        removeAllViews();
        editText = new EditText(getContext());
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The length filter stops input at the box count, so showText never gets more characters
        // than there are boxes.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        editText.setCursorVisible(false);
        // Transparent text and background and a hidden cursor leave only the boxes visible while
        // the EditText still takes the keystrokes.
        editText.setTextColor(Color.TRANSPARENT);
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showText();
                // Fires on every change that leaves exactly length characters, so deleting one
                // character and typing another calls the listener again.
                if (s.length() == boxes.length && onTextFinishListener != null) {
                    onTextFinishListener.onFinish(s.toString());
                }
            }
        });
        // Added before the row, so the row is drawn on top of the input.
        addView(editText, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        LinearLayout row = new LinearLayout(getContext());
        row.setBackgroundResource(bgResId);
        boxes = new TextView[length];
        // Converts dp to pixels with rounding: 1 dp at density 2.0 gives (int)(2.0 + 0.5) = 2 px,
        // and 0.5 dp at density 1.5 gives (int)(1.25) = 1 px.
        int lineWidth = (int) (splitLineWidth * getResources().getDisplayMetrics().density + 0.5f);
        for (int i = 0; i < length; i++) {
            // Lines go only between boxes, so length boxes get length - 1 lines.
            if (i > 0) {
                View line = new View(getContext());
                // splitLineColor and textColor are color resource IDs resolved here, not color
                // values.
                line.setBackgroundColor(ContextCompat.getColor(getContext(), splitLineColor));
                row.addView(line, new LinearLayout.LayoutParams(lineWidth, LayoutParams.MATCH_PARENT));
            }
            boxes[i] = new TextView(getContext());
            boxes[i].setGravity(Gravity.CENTER);
            boxes[i].setTextColor(ContextCompat.getColor(getContext(), textColor));
            boxes[i].setTextSize(textSize);
            // Zero width with weight 1 shares the width left after the fixed-width lines equally
            // among the boxes.
            row.addView(boxes[i], new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        addView(row, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Puts the focus on the input and brings up the keyboard.
     */
    public void setFocus() {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * true shows the characters, false a dot for each.
     */
    public void setShowPwd(boolean showPwd) {
        this.showPwd = showPwd;
        showText();
    }

    private void showText() {
        String text = editText.getText().toString();
        for (int i = 0; i < boxes.length; i++) {
            // Example: text "12" with four boxes and showPwd false gives a dot, a dot, then two
            // empty boxes.
            boxes[i].setText(i >= text.length() ? "" : showPwd ? text.substring(i, i + 1) : "●");
        }
    }

    public void setOnTextFinishListener(OnTextFinishListener onTextFinishListener) {
        this.onTextFinishListener = onTextFinishListener;
    }

    public interface OnTextFinishListener {
        void onFinish(String str);
    }
}
