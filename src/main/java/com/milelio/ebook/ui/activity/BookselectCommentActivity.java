/*
 * Edits a comment on a selection and returns it to the caller through setResult, with a result
 * code that says what happened. An optional comment extra fills the editor and marks the edit as a
 * change to an existing comment. Every exit goes through back, which also sets isBack so pausing
 * and stopping skip the outside brightness.
 */
package com.milelio.ebook.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.SavePower;
import com.milelio.ebook.util.ToastUtil;
import com.milelio.ebook.util.Util;

/**
 * 选定评论界面
 * 
 */
public class BookselectCommentActivity extends Activity implements View.OnClickListener {
    private Button button_cancle, button_finish;

    private EditText editText_comment;

    /**
     * Null means a new comment. Non-null holds the existing text, used to detect changes.
     */
    private String defaultContent = null;

    private boolean isBack = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookselect_comment_layout);
        if (savedInstanceState != null) {
            finish();
        } else {
            initView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogicFace.currentActivity = this;
        isBack = false;
        Util.setBrightnessInBookpage();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!isBack)
            Util.setBrightnessOutOfBookpage();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!isBack)
            Util.setBrightnessOutOfBookpage();
    }

    private void initView() {
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("comment"))
            defaultContent = getIntent().getExtras().getString("comment");
        button_cancle = (Button) findViewById(R.id.button_cancle);
        button_finish = (Button) findViewById(R.id.button_finish);
        editText_comment = (EditText) findViewById(R.id.editText_comment);
        if (defaultContent != null)
            editText_comment.setText(defaultContent);

        button_cancle.setOnClickListener(this);
        button_finish.setOnClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 如果是按下返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key behaves like cancel: code 9006 with an empty comment.
            back("", 9006);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The result is set before finish so the caller receives it. The comment extra is always
     * present, and it is empty for the cancel and unchanged cases.
     */
    private void back(String comment, int resultCode) {
        this.setResult(resultCode, new Intent().putExtra("comment", comment));
        isBack = true;
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_cancle:
                Util.hidekeyboard();
                back("", 9006);
                break;
            case R.id.button_finish:
            	Util.hidekeyboard();
                // An empty editor is refused with a toast and the screen stays open.
                // Whitespace-only text is accepted.
                if ("".equals(editText_comment.getText().toString()))
                    ToastUtil.showShotToast(R.string.reading_tip_comment);
                else {
                    // Codes: 9004 returns a new comment with its text, and 9005 returns an edited
                    // existing comment with the new text. 9007 means the existing comment was left
                    // as it was, and it comes with an empty extra.
                    if (defaultContent == null)
                        back(editText_comment.getText().toString(), 9004);
                    else if (defaultContent != null) {
                        if (!defaultContent.equals(editText_comment.getText().toString()))
                            back(editText_comment.getText().toString(),
                                    9005);
                        else
                            back("", 9007);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SavePower.getInstance().SaveActivity(outState, true);
    }
}
