/*
 * Acts as the launch screen: it checks for external storage, then starts system-config
 * initialization, an ad-report send and, when no user info is loaded, an active-user report, and
 * waits until all of them have answered. Four flags are set by separate handlers and by the
 * background run(), and whichever callback sets the last one posts a delayed message to handler.
 * That handler schedules the periodic config-reload task, computes screen heights from the anchor
 * view, opens HomeActivity and finishes this activity. Without storage only a kill dialog is shown
 * and none of this starts.
 */
package com.milelio.ebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.bookstore.SystemInitManager;
import com.milelio.ebook.logic.report.ReportManager;
import com.milelio.ebook.service.database.FileHelper;
import com.milelio.ebook.service.json.report.ReportActiveUserRequest;
import com.milelio.ebook.ui.activity.HomeActivity;
import com.milelio.ebook.util.DialogUtil;
import com.milelio.ebook.util.Util;

public class Main extends Activity implements Runnable {

    /**
     * Guards handler so the navigation runs at most once, even if more than one callback finds all
     * flags set and each posts a message.
     */
    boolean                hasSend;
    /**
     * run() can set init_ad_report and init_activeuser_report on the worker thread; the others are
     * set only in handler callbacks, and reportOk keeps the result of parseAdReport.
     */
    boolean                init_system, init_ad_report, initOk, reportOk, init_activeuser_report;
    public TextView        textView_anchor;
    /**
     * Created in a field initializer on the main thread, so handleMessage runs on the UI thread,
     * where touching views and starting activities is allowed.
     */
    Handler                handler             = new Handler() {

                                                   @Override
                                                   public void handleMessage(Message msg) {
                                                       if (!hasSend) {
                                                           hasSend = true;
                                                           // The stored ad report is deleted only when parsing
                                                           // its response returned true.
                                                           if (reportOk) {
                                                               ReportManager.getInstance().deleteAdReport(false);
                                                           }
                                                           // The reload-config stamp from the switch node is
                                                           // passed as the scheduling delay for the system
                                                           // task.
                                                           LogicFace.switch_timer.schedule(
                                                                   SystemInitManager
                                                                           .getInstance().getTask(),
                                                                   SystemInitManager
                                                                           .getInstance()
                                                                           .getSwictNode()
                                                                           .getReloadConfigStamp()); // 启动系统任务 开：定时重载配置项
                                                           // 初始化全局变量，有个状态条高度的影响
                                                           Util.getStatusHeight(Main.this);
                                                           // getBottom() is 0 until the view has been laid out;
                                                           // in that case the screen height fields keep their
                                                           // previous values.
                                                           if (textView_anchor.getBottom() > 0) {
                                                               LogicFace.screenHeight = textView_anchor
                                                                       .getBottom()
                                                                       + LogicFace.statusHeight;
                                                               LogicFace.fullScreenHeight = textView_anchor
                                                                       .getBottom()
                                                                       + LogicFace.statusHeight;
                                                               // screenHeight is overwritten with the same sum; for
                                                               // example, bottom 1200 and status 50 give
                                                               // fullScreenHeight 1250, screenHeight 1250,
                                                               // screenHeight_statusBar 1200 and storeHeight 1250.
                                                               LogicFace.screenHeight = LogicFace.fullScreenHeight;
                                                               LogicFace.screenHeight_statusBar = LogicFace.fullScreenHeight
                                                                       - LogicFace.statusHeight;

                                                               LogicFace.storeHeight = LogicFace.screenHeight;
                                                               // On this one model the status height is added a
                                                               // second time after storeHeight is captured, so with
                                                               // the numbers above storeHeight stays 1250 while
                                                               // fullScreenHeight and screenHeight become 1300.
                                                               if ("Kindle Fire".equals(LogicFace.model)) {
                                                                   LogicFace.fullScreenHeight += LogicFace.statusHeight;
                                                                   LogicFace.screenHeight += LogicFace.statusHeight;
                                                               }
                                                           }

                                                           // 此处启动加载下一屏幕
                                                           Intent i = new Intent();
                                                           i.setClass(Main.this,
                                                                   HomeActivity.class);
                                                           startActivity(i);
                                                           LogicFace.doStart = true;
                                                           finish();
                                                       }
                                                   }
                                               };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogicFace.currentActivity = Main.this;


        // Without storage, content view, handlers and the worker thread are never set up, so the
        // launch message is never sent and the dialog is the only way out.
        if (!FileHelper.isExistSD()) {
            LogicFace.sdCardIsExist = false;
            DialogUtil.confirmDialogKill(this, R.string.tip_sdcard);
        } else {
            setContentView(R.layout.main);

            LogicFace.getInstance().netHandler = new Handler() { // 无网络时弹出提示
                @Override
                public void handleMessage(Message msg) {

                    DialogUtil.showNetWorkConfirm(R.string.tip_no_network);

                }
            };

            // The outcome of system initialization arrives later as a message on initHandler.
            SystemInitManager.getInstance().init(initHandler);

            // Runs run() off the UI thread so the LogicFace init and report requests do not block
            // the screen.
            new Thread(this).start();

            LogicFace.myToast = Toast.makeText(LogicFace.currentActivity, "",
                    Toast.LENGTH_SHORT); // 初始化统一的显示框
            // Read only when the delayed launch message is handled, by which time this assignment
            // has happened on the same thread.
            textView_anchor = (TextView) findViewById( R.id.text_anchor );
            
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallows every key, including back, so the splash cannot be left while initialization is
        // pending.
        return true;// 不让它后退
    }

    @Override
    public void run() {
        LogicFace.getInstance().init(Main.this);// 获取单例，初始化参数

        // When sendAdReport returns false, init_ad_report is set only later by AdReportHandler.
        if (ReportManager.getInstance().sendAdReport(null, AdReportHandler)) {
            init_ad_report = true;
        }
        // With user info already present no request is made and that step counts as done at once.
        if(LogicFace.user_info == null){
        	ReportActiveUserRequest request = new ReportActiveUserRequest( );
    		request.setHandler(ActiveUserHandler);
    		request.getJSONResponse();
        }else{
        	init_activeuser_report = true;
        }
        // Posting moves the final flag and check onto the main thread, the same thread the three
        // response handlers run on, and marks that run() has finished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                initOk = true;
                if (init_system && init_ad_report && init_activeuser_report) {
                    handler.sendEmptyMessageDelayed(0, 1000);
                }
            }
        });
    }
    /**
     * Any message code marks system init done; only code 300 first passes its object to doInit.
     */
    Handler                initHandler         = new Handler() {
    															@Override
    															public void handleMessage(Message msg) {
    	
    																int result = msg.what;
    																Object obj = msg.obj;
    	
    																switch (result) {
    																	case 300:
    																		SystemInitManager.getInstance().doInit(obj);
    																		break;
    																	default:
    																		break;
    																}
    																    init_system = true;
    												                    if (init_ad_report && init_activeuser_report && initOk) {
    												                        handler.sendEmptyMessageDelayed(0, 1000);
    												                    }
    															}
    														};
    /**
     * The reply's code and content are ignored; any message marks the active-user report as done.
     */
    Handler                ActiveUserHandler         = new Handler() {

    														@Override
    														public void handleMessage(Message msg) {

    															int result = msg.what;
    	
    															switch (result) {
    																default:
    																    break;
    															}
    															init_activeuser_report = true;
    											                    if (init_system && init_ad_report && initOk) {
    											                        handler.sendEmptyMessageDelayed(0, 1000);
    											                    }
    														}
    													};
    /**
     * Only code 300 updates reportOk from parseAdReport; other codes leave it false, yet the ad
     * report still counts as done.
     */
    Handler                AdReportHandler         = new Handler() {
    
    														@Override
    														public void handleMessage(Message msg) {
    
    															int result = msg.what;
    															Object obj = msg.obj;
    
    															switch (result) {
        															case 300:
        																reportOk = ReportManager.getInstance().parseAdReport(obj);
        																break;
        															default:
        															    break;
    															}
    															init_ad_report = true;
    											                    if (init_system && init_activeuser_report && initOk) {
    											                        handler.sendEmptyMessageDelayed(0, 1000);
    											                    }
    														}
    													};
}
