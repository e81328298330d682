/*
 * Lets the user edit a passage and post it to one of four share services, chosen by button and
 * held in type (1 to 4). A text watcher recomputes the remaining-character counter on every edit,
 * counting the fixed suffix addedString as well, and sendWBMessage refuses to send while that
 * counter is negative. The nickname label follows the selected type through setNickName. A handler
 * registered with WeiBoLogic lets that logic refresh the nickname, trigger a send or close the
 * screen. The isBack flag decides whether pausing or stopping restores the brightness used outside
 * the reading page.
 */
package com.milelio.ebook.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.SavePower;
import com.milelio.ebook.logic.model.share.ShareAccount;
import com.milelio.ebook.logic.setting.SettingManager;
import com.milelio.ebook.logic.setting.WeiBoLogic;
import com.milelio.ebook.login.kaixin.Kaixin;
import com.milelio.ebook.login.renren.Renren;
import com.milelio.ebook.login.sina.SinaWeibo;
import com.milelio.ebook.login.tt.TengXunWeibo;
import com.milelio.ebook.util.DialogUtil;
import com.milelio.ebook.util.ToastUtil;
import com.milelio.ebook.util.Util;

/**
 * 发微博界面
 * 
 */
public class BookShareActivity extends Activity implements View.OnClickListener {
    private Button btn_kx, btn_rr, btn_xl, btn_tx, btn_cancle, btn_send;
    private TextView textView_left, textView_nickname;

    private EditText editText_content;

    /**
     * Editor text without the suffix. It is filled from the intent extra, then overwritten on
     * every text change.
     */
    private String content;

    /**
     * 微博的类型
     */
    private int type = 1;

    /**
     * leftString is the counter template whose "###" placeholder receives currentCount.
     * addedString is appended to every posted message and counted against the limit.
     */
    private String leftString, addedString;

    /**
     * Set when the user leaves by cancel or the back key, so onPause and onStop skip restoring the
     * outside brightness. It is reset in onResume.
     */
    private boolean isBack = false;

    /**
     * Characters still allowed. It may go negative, which blocks sending. It starts at 140 but is
     * recomputed as soon as initData fills the editor and fires the watcher.
     */
    private int currentCount = 140;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookselect_share_layout);
        // Runs before the savedInstanceState check, so even a recreated instance that finishes at
        // once calls it.
        SettingManager.getInstance().setTokenData();
        // A recreated instance closes itself instead of rebuilding, so the screen is only built
        // from a fresh launch intent.
        if (savedInstanceState != null) {
            finish();
        } else {
            initView();
            // The order matters: the views and watcher must exist first, then content is read, and
            // initData writes content into the editor, which fires the watcher and fills the
            // counter.
            getBundleData(getIntent());
            initData();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps LogicFace.currentActivity pointing here, because sendWBMessage uses it for the
        // network check.
        LogicFace.currentActivity = this;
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
        // Only pauses not caused by cancel or the back key restore the outside brightness.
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
        // Registered before anything else so WeiBoLogic can post to changeNickNameHandler; the
        // handler's cases list the message codes.
        WeiBoLogic.getInstance().registerHandler(changeNickNameHandler);
        leftString = getText(R.string.reading_wordsleft).toString();
        addedString = getText(R.string.reading_wb_from).toString();
        btn_kx = (Button) findViewById(R.id.button_wb_kx);
        btn_rr = (Button) findViewById(R.id.button_wb_rr);
        btn_xl = (Button) findViewById(R.id.button_wb_xl);
        btn_tx = (Button) findViewById(R.id.button_wb_tx);
        btn_cancle = (Button) findViewById(R.id.button_cancle);
        btn_send = (Button) findViewById(R.id.button_send);

        btn_kx.setOnClickListener(this);
        btn_rr.setOnClickListener(this);
        btn_tx.setOnClickListener(this);
        btn_xl.setOnClickListener(this);
        btn_cancle.setOnClickListener(this);
        btn_send.setOnClickListener(this);

        // 三星渠道需要将开心的分享按钮隐藏掉
        if ("\u4e09\u661f".equals(LogicFace.channel)) {
            btn_kx.setVisibility(View.GONE);
        }

        // Type starts at 1, so that service's button starts in its selected look.
        btn_xl.setBackgroundResource(R.drawable.sina_pre);
        textView_left = (TextView) findViewById(R.id.textview_share_left);
        textView_nickname = (TextView) findViewById(R.id.textview_username);
        editText_content = (EditText) findViewById(R.id.editText_content);
        editText_content.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // content excludes the suffix, but the counter always includes it, so the room
                // left for the user is the limit minus the suffix.
                content = s.toString();
                String tempContent = content + addedString;
                // Type 2 counts each Java char as one against a 240 limit.
                if (type == 2) {
                    currentCount = 240;
                    currentCount -= tempContent.length();
                } else {
                    // The other types use a 140 limit, scanning from the end. A char whose first
                    // byte in the platform default charset is negative costs one, and single-byte
                    // chars cost one per pair. Example for a total text of "ab" plus one
                    // multi-byte char: that char gives 139, b sets allLength to 1, and a makes it
                    // 2, which gives 138.
                    currentCount = 140;
                    // 多字节字符各算一个字，单字节字符每两个算一个字
                    int allLength = 0;
                    for (int i = tempContent.length() - 1; i >= 0; i--) {
                        if (tempContent.substring(i, i + 1).getBytes()[0] < 0) {
                            currentCount--;
                        } else if (++allLength >= 2) {
                            currentCount--;
                            allLength = 0;
                        }
                    }
                    // A leftover unpaired single-byte char is normally dropped. When the count is
                    // exactly at the limit, it pushes the count to -1 so sending is refused.
                    // Example: 280 single-byte chars give 0 and may be sent, while 281 give 0 with
                    // one left over, so the result is -1.
                    if (currentCount == 0 && allLength == 1)
                        currentCount--;
                }
                // Fills the count into the template's "###" placeholder.
                textView_left.setText(leftString.replace("###", ""
                        + currentCount));

            }
        });
    }

    private void getBundleData(Intent intent) {
        // Without extras, content stays null.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            content = bundle.getString("content");
        }
    }

    private void initData() {
        // Fires the text watcher, which stores content and computes currentCount for the current
        // type.
        editText_content.setText(content);
        // Sets the label again with the value the watcher has just computed.
        textView_left.setText(leftString.replace("###", ""
                + currentCount));
        setNickName(type);
    }

    private void setNickName(int type) {
        int len = SettingManager.getInstance().getAccounts().size();
        ShareAccount tempAccount = null;
        boolean hasBind = false;
        // Finds the first stored account whose type string parses to the given type. Each
        // account's type must hold a decimal integer, or parseInt throws. With no match,
        // tempAccount is left at the last account, which is why hasBind decides the label and not
        // tempAccount alone.
        for (int i = 0; i < len; i++) {
            tempAccount = (ShareAccount) SettingManager.getInstance().getAccounts().get(i);
            if (type == Integer.parseInt(tempAccount.type)) {
                hasBind = true;
                break;
            }
        }
        if (!hasBind || tempAccount == null)
            textView_nickname.setText(getText(R.string.reading_wb_nobind));
        else
            textView_nickname.setText(tempAccount.nick_name);
    }

    private void sendWBMessage() {
        // Checks run in order: first the network through the current activity, then the counter.
        // Only then is content plus the suffix posted through the client for the selected type,
        // with that type's send listener and account listener from WeiBoLogic. Type 4 takes the
        // text after the listeners. Any other type sends nothing.
        if (!Util.isNetworkAvailable(LogicFace.currentActivity))
            DialogUtil.showNetWorkConfirm(R.string.tip_no_network);
        else if (currentCount < 0) {
            ToastUtil.showLongToast(R.string.reading_wb_out);
        } else
            switch (type) {
                case 1:
                    SinaWeibo.getInstance().uploadMessage(this, content + addedString,
                            WeiBoLogic.getInstance().sina_send_listener,
                            WeiBoLogic.getInstance().sina_listener, null);
                    break;
                case 2:
                    TengXunWeibo.getInstance().uploadMessage(this, content + addedString,
                            WeiBoLogic.getInstance().tt_send_listener,
                            WeiBoLogic.getInstance().tengxun_listener, null);
                    break;
                case 3:
                    Renren.getInstance().uploadMessage(this, content + addedString,
                            WeiBoLogic.getInstance().rr_send_listener,
                            WeiBoLogic.getInstance().renren_listener);
                    break;
                case 4:
                    Kaixin.getInstance().sendMessage(this,
                            WeiBoLogic.getInstance().kaixin_send_listener,
                            WeiBoLogic.getInstance().kaixin_listener, content + addedString, null);
                    break;
                default:
                    break;
            }
    }

    /**
     * Messages from WeiBoLogic: 0 reloads the nickname for the selected type, and 1 repeats the
     * send with the current text and counter. 2 hides the keyboard and closes the screen without
     * setting isBack, so pause and stop restore the outside brightness.
     */
    private Handler changeNickNameHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    setNickName(type);
                    break;
                case 1:
                    sendWBMessage();
                    break;
                case 2:
                    Util.hidekeyboard();
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_wb_xl:
                btn_xl.setBackgroundResource(R.drawable.sina_pre);
                btn_tx.setBackgroundResource(R.drawable.tencent_nor);
                btn_rr.setBackgroundResource(R.drawable.rr_nor);
                btn_kx.setBackgroundResource(R.drawable.happy_nor);
                // Each service button shows only itself as selected and sets type. The counter
                // limit and nickname follow from the two steps after the switch.
                type = 1;
                break;
            case R.id.button_wb_tx:
                btn_xl.setBackgroundResource(R.drawable.sina_nor);
                btn_tx.setBackgroundResource(R.drawable.tencent_pre);
                btn_rr.setBackgroundResource(R.drawable.rr_nor);
                btn_kx.setBackgroundResource(R.drawable.happy_nor);
                type = 2;
                break;
            case R.id.button_wb_rr:
                btn_xl.setBackgroundResource(R.drawable.sina_nor);
                btn_tx.setBackgroundResource(R.drawable.tencent_nor);
                btn_rr.setBackgroundResource(R.drawable.rr_pre);
                btn_kx.setBackgroundResource(R.drawable.happy_nor);
                type = 3;
                break;
            case R.id.button_wb_kx:
                btn_xl.setBackgroundResource(R.drawable.sina_nor);
                btn_tx.setBackgroundResource(R.drawable.tencent_nor);
                btn_rr.setBackgroundResource(R.drawable.rr_nor);
                btn_kx.setBackgroundResource(R.drawable.happy_pre);
                type = 4;
                break;
            case R.id.button_cancle:
                Util.hidekeyboard();
                // Set before finish so onPause and onStop skip restoring the outside brightness.
                isBack = true;
                this.finish();
                break;
            case R.id.button_send:
                Util.hidekeyboard();
                sendWBMessage();
                break;
            default:
                break;
        }
        // Setting the same text again fires the watcher, so after a type change the counter is
        // recomputed with that type's limit. This runs after every click, including cancel and
        // send.
        editText_content.setText(content);
        setNickName(type);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Marks a back-key exit so pause and stop skip the outside brightness. The key is still
        // passed on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            isBack = true;
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Hands the outgoing state to SavePower. A recreated instance finishes in onCreate
        // regardless.
        SavePower.getInstance().SaveActivity(outState, true);
    }
}
