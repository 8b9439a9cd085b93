/*
 * Full-screen text entry screen started through init, which stores one static InputListener and
 * passes the keyboard type and starting text as Intent extras. onCreate picks a layout by type and
 * wires the listeners. Every text change is forwarded to onGetText. Tapping the blank area,
 * tapping the done view or pressing back all go through finishInput, which hides the keyboard,
 * finishes and reports the final text and the last touch coordinates to onFinish. onDestroy clears
 * the static listener, so init must be called again before each launch.
 */
package com.pi.input;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pi.util.KeyboardUtils;
import com.pi.util.R;
import com.pi.util.ScreenUtils;

/**
 * 输入Activity
 */

public class InputActivity extends Activity {

    private EditText mEt; // 输入框
    private Editable mEditable; // 输入的文本
    private float mX; // 触摸屏幕时x坐标
    private float mY; // 触摸屏幕时y坐标

    /**
     * Static so init can set it before the Activity exists; only one listener is kept, so a second
     * init replaces the first.
     */
    private static InputListener sInputListener; // inputActivity监听器

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String inputType = intent.getStringExtra("inputType");
        String initText = intent.getStringExtra("initText");
        // A missing extra falls through to the plain text layout; a switch on a null String would
        // throw instead.
        if (inputType == null) {
            inputType = "";
        }
        switch (inputType) {
            case "password":
                setContentView(R.layout.activity_input_password);
                break;
            case "number":
                setContentView(R.layout.activity_input_number);
                break;
            default:
                setContentView(R.layout.activity_input_text);
                break;
        }
        View view = findViewById(R.id.view);
        LinearLayout ll = findViewById(R.id.ll);
        mEt = findViewById(R.id.et);
        TextView tv = findViewById(R.id.tv);
        initListener(view, ll, tv);
        // Set after initListener so the text watcher sees the initial text, stores it in mEditable
        // and reports it to onGetText.
        mEt.setText(initText);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ScreenUtils.setFullScreen(this);
        // Runs on every return to this screen, so the field gets focus back and the keyboard is
        // reopened.
        mEt.requestFocus();
        mEt.setFocusableInTouchMode(true);
        KeyboardUtils.showSoftInput();
    }

    @Override
    protected void onDestroy() {
        sInputListener = null;
        // Pairs with the register call made on this window in initListener.
        KeyboardUtils.unregisterSoftInputChangedListener(getWindow());
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same close path, so onFinish still receives the text.
        finishInput();
        super.onBackPressed();
    }

    // 初始化监听器
    private void initListener(View view, final LinearLayout ll, TextView tv) {

        // 监听键盘状态
        KeyboardUtils.registerSoftInputChangedListener(this, new KeyboardUtils.OnSoftInputChangedListener() {
            @Override
            public void onSoftInputChanged(int height) {
                // Bottom padding equal to the keyboard height keeps the input panel above the
                // keyboard; a height of 0 sets no padding.
                ll.setPadding(0, 0, 0, height);
            }
        });

        // 文字变化监听
        mEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mEditable = s;
                if (sInputListener != null) {
                    sInputListener.onGetText(s.toString());
                }
            }
        });

        // 点击空白处关闭当前页面
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishInput();
            }
        });

        // 获取点击事件的X、Y坐标
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mX = event.getRawX();
                    mY = event.getRawY();
                }
                // Returning false leaves the event unconsumed, so the click listener above still
                // fires.
                return false;
            }
        });

        // 点击完成时关闭当前页面
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishInput();
            }
        });
    }

    // 关闭当前界面
    private void finishInput() {
        if (KeyboardUtils.isSoftInputVisible(InputActivity.this)) {
            KeyboardUtils.toggleSoftInput();
            KeyboardUtils.hideSoftInput(this);
        }
        // The listener is called right after finish() and before onDestroy clears sInputListener.
        // The coordinates are from the last touch on the blank view, or 0 if it was never touched.
        finish();
        if (sInputListener != null) {
            sInputListener.onFinish(mEditable.toString(), mX, mY);
        }
    }

    /**
     * @param context 上下文
     * @param inputType 键盘类型：密码password、数字number，其他为文本
     * @param initText 初始文字
     * @param inputListener inputActivity监听器
     */
    public static void init(Context context, String inputType, String initText, InputListener inputListener) {
        sInputListener = inputListener;
        Intent intent = new Intent(context, InputActivity.class);
        intent.putExtra("inputType", inputType);
        intent.putExtra("initText", initText);
        context.startActivity(intent);
    }

    public interface InputListener {
        void onGetText(String text);
        void onFinish(String result, float x, float y);
    }
}
