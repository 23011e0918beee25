/*
 * Screen for entering a code: it keeps the soft keyboard visible, binds its views with ButterKnife
 * and styles the PayPwdEditText. When the field reports input complete, the entered text goes back
 * to the caller as the "number" extra with RESULT_OK and the screen closes. The back view closes
 * it without setting a result, so the caller gets RESULT_CANCELED.
 */
package com.welvorio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welvorio.R;
import com.welvorio.view.PayPwdEditText;

public class WebPassWordManagerActivity extends AppCompatActivity {

    @BindView(R.id.et_paypwd)
    PayPwdEditText editText;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.tv_hint)
    TextView tv_hint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setContentView(R.layout.activity_web_pass_word_manager);
        // Binding must follow setContentView; before it the annotated fields cannot be found and
        // stay null.
        ButterKnife.bind(this);

        editText.initStyle(R.drawable.bg_edittext_invite, 6, 1.0f, R.color.white_half, R.color.title_color, 35);
        editText.setFocus();
        editText.setOnTextFinishListener(new PayPwdEditText.OnTextFinishListener() {
            @Override
            public void onFinish(String str) {
                editText.setShowPwd(true);
                Intent intent = new Intent();
                intent.putExtra("number", str);
                // The result is set before onBackPressed finishes the activity, so the caller
                // receives it.
                setResult(RESULT_OK, intent);
                onBackPressed();
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
