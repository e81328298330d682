/*
 * Carries one shelf book's metadata together with the state of its download, install and trial
 * parse. As an IHttpListener it receives connection callbacks; each handler changes status through
 * setStatus under syncStateCtrl, often saves the node with BookShelfLogic.updateBookNode, and
 * posts a message whose obj is this node to msgHandler. Once cancelTask sets cancled, every
 * callback except canceledCallback returns at once. Once a timeout or error has been handled,
 * isTimeoutMsgSend makes later progress and start callbacks do nothing and keeps the failure from
 * being handled twice.
 */
package com.milelio.ebook.logic.model;

import android.os.Handler;

import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.bookshelf.BookShelfLogic;
import com.milelio.ebook.logic.bookshelf.BookShelfManager;
import com.milelio.ebook.logic.download.TryBookLogic;
import com.milelio.ebook.service.database.FileHelper;
import com.milelio.ebook.service.http.ConnectionTask;
import com.milelio.ebook.service.http.IHttpListener;
import com.milelio.ebook.ui.activity.HomeActivity;
import com.milelio.ebook.util.Util;

import java.util.Vector;

/**
 * 我的书城对象
 */
public class MyBookNode implements IHttpListener {
    public static final String TAG = ">>>>> DownLoadItem <<<<<";

    // ---------------bookInfo
    public String bookId;
    public String catid = "";
    public String installPath = "";
    public String coverPath = "";
    public String bookName = "";
    public String book_cover;
    public String url;
    public String fileName = "";
    public String authorName = "";
    public String encodeType = "UTF-8";// 默认为UTF8编码
    public int pageLen = 1;
    public int isNewBook = 1;
    public int readComplete = 0;

    // --------------------download
    public int status;
    public int upload_status;

    // 任务类型 DOWNLOAD_TYPE 下载 UPLOAD_TYPE 上传
    public int taskType;

    public String savePath = "";
    public String md5;
    /**
     * Total length last reported by onProgressChanged; a change is saved to the shelf at once.
     */
    public long fileSize;
    /**
     * Ranges from 0 to 90 during a download: onProgressChanged never raises it past 90, and a
     * timeout or error sets it back to 0.
     */
    public int downloadPercent;
    /**
     * Bytes received so far, cleared together with downloadPercent on failure.
     */
    public long getfileSize;
    /**
     * Created in the constructor so reset can clear it without a null check.
     */
    public Vector<UploadFragment> fragments;
    public String fragments_str;
    // 断点续传参数
    public String transaction_id;
    public String user_id = "00000000";
    public boolean isDefaultBook;// true：是默认书籍
    public int free;

    /**
     * Target for sendMsgToUI; while it is null, status messages are dropped.
     */
    public Handler msgHandler;
    /**
     * Used by cancelTask, pausedTask and failedTask to stop the transfer; each of them also works
     * with it left null.
     */
    public ConnectionTask connectionTask;
    /**
     * Only grows: installingProgressCallBack ignores values that are not above it.
     */
    public int installPercent;
    public static final int ZERO_PERCENT_VALUE = 0;
    public static final int FULL_PERCENT_VALUE = 100;

    // ---------------status
    public static final int STATUS_DOWNLOAD_WAITING = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_DOWNLOAD_FAILED = 2;
    public static final int STATUS_DOWNLOAD_FINISH = 3;
    public static final int STATUS_UNKNOWN = 4;
    public static final int STATUS_INSTALLING = 5;
    public static final int STATUS_INSTALL_FAIL = 6;
    public static final int STATUS_INSTALL_SUCCESS = 7;
    public static final int STATUS_PAUSEING = 8;
    public static final int STATUS_PAUSE = 9;
    public static final int STATUS_PARSING = 16;
    public static final int STATUS_PARSE_FAILED = 17;
    public static final int STATUS_PARSE_SUCCESS = 18;
    /**
     * Values for taskType.
     */
    public static final int DOWNLOAD_TYPE = 1;
    public static final int UPLOAD_TYPE = 2;
    public static final int NORMAL_TYPE = 3;
    public long timeStatus;
    /**
     * parseFailedCallBack saves the node to the shelf only when this is 0.
     */
    public int type = 0;
    public String errMsg;// 下载失败原因

    public int currentPageStart;// 书本上次阅读的位置

    public long update_time;// 断点续传用的文件时间戳

    // ------------------Temp 标记
    private int refreshCount = 0;

    /**
     * 同步锁
     */
    public Object syncStateCtrl = new Object();// 同步锁

    /**
     * Set by the first timeout or error; after that startDownloadCallback and onProgressChanged do
     * nothing and later failures are not handled again.
     */
    public boolean isTimeoutMsgSend = false; // 任务超时发送标记
    public boolean needInitUpload = true; // 判断是否需要初始化任务
    public boolean needUpload = true;// 判断是否需要上传
    public boolean cancled = false;// 判断是否取消

    public MyBookNode() {
        this.fragments = new Vector<UploadFragment>();
    }

    /**
     * 从任务中删除
     */
    public void cancelTask() {
        // Set before anything else so that callbacks arriving while the connection winds down are
        // ignored.
        cancled = true;
        boolean downloading = isDownloading();
        // isDownloading is true for most active or paused states, so in those the connection is
        // asked to cancel; otherwise, or with no connection, the cleanup in canceledCallback runs
        // directly.
        if (connectionTask != null && downloading) {
            connectionTask.cancelConnect();
        } else {
            canceledCallback();
        }
    }

    /**
     * 连接超时回调
     */
    public void onTimeOut() {
        if (!cancled) {
            if (!isTimeoutMsgSend) {
                // The shared netHandler gets message 0 only when the network is down; the failure
                // is recorded either way.
                if (!Util.isNetworkAvailable(LogicFace.currentActivity)) {
                    LogicFace.getInstance().netHandler.sendEmptyMessage(0);
                }
                isTimeoutMsgSend = true;
                // The partial file is deleted and both progress counters cleared, so a later
                // attempt starts from zero.
                FileHelper.deleteDownloadFile(savePath);
                downloadPercent = 0;
                getfileSize = 0;
                setStatus(STATUS_DOWNLOAD_FAILED);
                BookShelfLogic.getInstance().updateBookNode(this);
                // 发送消息通知界面刷新
                sendMsgToUI(520);
            }
        }
    }

    /**
     * 连接出错回调
     *
     * @param errCode 错误码
     * @param errMsg  错误信息
     */
    @Override
    public void onError(int errCode, String errMsg) {
        if (cancled) {
            return;
        }

        // A 404 is stored as the fixed text SC_NOT_FOUND; errMsg is updated even when a failure
        // was already handled.
        if (errCode == 404) {
            this.errMsg = "SC_NOT_FOUND";
        } else {
            this.errMsg = errMsg;
        }
        // Same failure path as onTimeOut, differing only in the message type sent.
        if (!isTimeoutMsgSend) {
            if (!Util.isNetworkAvailable(LogicFace.currentActivity)) {
                LogicFace.getInstance().netHandler.sendEmptyMessage(0);
            }
            isTimeoutMsgSend = true;
            FileHelper.deleteDownloadFile(savePath);
            downloadPercent = 0;
            getfileSize = 0;
            setStatus(STATUS_DOWNLOAD_FAILED);
            BookShelfLogic.getInstance().updateBookNode(this);
            sendMsgToUI(309);
        }
    }

    /**
     * 开始下载回调
     */
    @Override
    public void startDownloadCallback() {
        if (cancled) {
            return;
        }
        if (!isTimeoutMsgSend) {
            setStatus(MyBookNode.STATUS_DOWNLOADING);// 正在下载
            sendMsgToUI(310);

        }
    }

    /**
     * 下载进度回调
     *
     * @see com.milelio.ebook.service.http.IHttpListener#onProgressChanged(long, long)
     */
    @Override
    public void onProgressChanged(long getLength, long fullLength) {
        if (cancled) {
            return;
        }
        if (!isTimeoutMsgSend) {
            int nowPercent = 0;
            // A complete download reports 90, not 100. Otherwise the +1 keeps the quotient below
            // 100: 500 of 1000 bytes gives 50000 / 1001 = 49.
            if (getLength >= fullLength) {
                nowPercent = 90;
            } else {
                nowPercent = (int) (getLength * 100 / (fullLength + 1));
            }
            getfileSize = getLength;
            // 如果已下载的长度和需要下载的长度相同
            // 置已下载的长度为记录的文件长度
            if (getfileSize == fullLength) {
                getfileSize = fullLength;
            } else {
                getfileSize = getLength;
            }
            // The new total is saved only when it changes, not on every chunk.
            if (this.fileSize != fullLength) {
                this.fileSize = fullLength;
                BookShelfLogic.getInstance().updateBookNode(this);
            }
            // Progress only moves up; an equal or lower percentage changes nothing and sends no
            // refresh.
            if (downloadPercent < nowPercent) {
                downloadPercent = nowPercent;
                if (downloadPercent >= 90) {
                    downloadPercent = 90 + 0;
                }
                setStatus(MyBookNode.STATUS_DOWNLOADING); // 设为下载中
                // 发送通知,刷新界面
                if (LogicFace.getInstance().needShowProgress) {
                    // bookId must be a decimal integer or parseInt throws. Its sign picks the
                    // shelf view that is refreshed: positive ids when the show type is 0, negative
                    // ids when it is 1.
                    int temp_id = Integer.parseInt(bookId);
                    refreshCount++;
                    if (refreshCount % 10 == 0) { // 每隔10次循环刷新一下界面
                        if (HomeActivity.bookShelf.getShowType() == 0 && temp_id > 0) {
                            sendMsgToUI(311);
                        } else if (HomeActivity.bookShelf.getShowType() == 1 && temp_id < 0) {
                            sendMsgToUI(311);
                        }
                    }
                }
            }
        }
    }

    /**
     * 任务暂停
     */
    public void pausedTask() {
        // PAUSEING is an intermediate state; pausedCallback sets PAUSE when the connection reports
        // the pause.
        if (cancled) {
            return;
        }
        if (connectionTask != null) {
            connectionTask.pausedConnect();
        }
        setStatus(MyBookNode.STATUS_PAUSEING);
        BookShelfLogic.getInstance().updateBookNode(this);
        sendMsgToUI(310);
    }

    /**
     * 任务失败
     */
    public void failedTask() {
        if (cancled) {
            return;
        }
        // Cancels the connection but records PAUSE, and sends no UI message.
        if (connectionTask != null) {
            connectionTask.cancelConnect();
        }
        setStatus(MyBookNode.STATUS_PAUSE);
        BookShelfLogic.getInstance().updateBookNode(this);
    }

    /**
     * 判断MyBookNode对象是否是暂停状态
     */
    public boolean isPaused() {
        synchronized (syncStateCtrl) {
            // Both the pausing and the paused state count as paused.
            boolean isPauseflag = (status == MyBookNode.STATUS_PAUSE || status == MyBookNode.STATUS_PAUSEING);
            return isPauseflag;
        }
    }

    /**
     * 设置状态
     */
    public void setStatus(int status) {
        synchronized (syncStateCtrl) {
            this.status = status;
        }
    }

    /**
     * 下载执行结束,执行回调
     */
    @Override
    public void successDownloadCallback() {
        if (cancled) {
            return;
        }
        // Unlike the start and progress callbacks, this does not check isTimeoutMsgSend.
        setStatus(STATUS_DOWNLOAD_FINISH);
        BookShelfLogic.getInstance().updateBookNode(this);
        sendMsgToUI(312);
    }

    /**
     * 向前端Handler发送回调信息
     *
     * @param msgType 回调信息类型
     */
    public void sendMsgToUI(int msgType) {
        // 如果被取消了 就不发送信息了
        if (cancled) {
            return;
        }
        // Messages are dropped when cancelled, when the shelf list is not loaded, or when no
        // handler is attached.
        if (BookShelfManager.getInstance().myBookNodes == null) {
            return;
        }
        if (msgHandler == null) {
            return;
        }
        msgHandler.sendMessage(msgHandler.obtainMessage(msgType, this));
    }

    /**
     * 判断MyBookNode对象是否是等待状态
     *
     * @return true: 等待状态 false: 非等待状态
     */
    public boolean isWaiting() {
        synchronized (syncStateCtrl) {
            return (status == STATUS_DOWNLOAD_WAITING) ? true : false;
        }
    }

    /**
     * 判断书籍是否处于下载中状态
     */
    public boolean isDownloading() {
        // True for every status except DOWNLOAD_FAILED, UNKNOWN, INSTALL_FAIL, PARSE_FAILED,
        // PARSE_SUCCESS and undefined values; cancelTask uses this to decide whether the
        // connection must be cancelled.
        synchronized (syncStateCtrl) {
            boolean isDownloadflag = status == MyBookNode.STATUS_DOWNLOADING
                    || status == MyBookNode.STATUS_DOWNLOAD_WAITING
                    || status == MyBookNode.STATUS_DOWNLOAD_FINISH
                    || status == MyBookNode.STATUS_INSTALL_SUCCESS
                    || status == MyBookNode.STATUS_INSTALLING
                    || status == MyBookNode.STATUS_PARSING
                    || status == MyBookNode.STATUS_PAUSE
                    || status == MyBookNode.STATUS_PAUSEING;
            return isDownloadflag;
        }

    }

    /**
     * 判断书籍是否处于下载中状态
     */
    public boolean isDownloading2() {
        synchronized (syncStateCtrl) {
            // Narrower check: only waiting or actively downloading.
            boolean isDownloadflag = status == MyBookNode.STATUS_DOWNLOADING
                    || status == MyBookNode.STATUS_DOWNLOAD_WAITING;
            return isDownloadflag;
        }
    }

    /**
     * 判断书籍是否处于安装中状态
     */
    public boolean isInstalling() {
        synchronized (syncStateCtrl) {
            boolean isInstallingflag = status == MyBookNode.STATUS_INSTALLING;
            return isInstallingflag;
        }
    }

    /**
     * 开始安装回调
     */
    public void startInstallCallBack() {
        if (cancled) {
            return;
        }
        setStatus(STATUS_INSTALLING);
        this.sendMsgToUI(310);
    }

    /**
     * 安装进度回调
     *
     * @param process 安装进度
     */
    public void installingProgressCallBack(int process) {
        if (cancled) {
            return;
        }
        if (process == 100) {
            process = 100 + 0;
        }
        // A value at or below installPercent leaves it unchanged, but the refresh message is still
        // sent on every call.
        if (installPercent < process) {
            installPercent = process;
            setStatus(STATUS_INSTALLING);
        }
        this.sendMsgToUI(310);
    }

    // ****安装成功回调****/
    public void installSucessCallBack() {
        if (cancled) {
            return;
        }
        // Install success is not saved to the shelf here, unlike install failure.
        setStatus(STATUS_INSTALL_SUCCESS);
        this.sendMsgToUI(313);
    }

    /**
     * 开始试解析回调
     */
    public void startParseCallBack() {
        if (cancled) {
            return;
        }
        setStatus(STATUS_PARSING);
        this.sendMsgToUI(310);
    }

    /**
     * 试解析结束
     */
    public void parseSuccessCallBack() {
        if (cancled) {
            return;
        }
        setStatus(STATUS_PARSE_SUCCESS);
        BookShelfLogic.getInstance().updateBookNode(this);// 更新本地书籍状态
        this.sendMsgToUI(339);
    }

    /**
     * 试解析失败
     */
    public void parseFailedCallBack() {
        if (cancled) {
            return;
        }
        setStatus(STATUS_PARSE_FAILED);
        if (type == 0) {
            BookShelfLogic.getInstance().updateBookNode(this);// 更新本地书籍状态
        }
        this.sendMsgToUI(340);
    }

    /**
     * 安装失败回调
     */
    public void installFailCallBack() {
        if (cancled) {
            return;
        }
        setStatus(STATUS_INSTALL_FAIL);
        BookShelfLogic.getInstance().updateBookNode(this);
        this.sendMsgToUI(338);
    }

    // ---------------------------任务处理回调---------------------------

    /**
     * 暂停结束回调
     */
    @Override
    public void pausedCallback() {
        if (cancled) {
            return;
        }

        setStatus(STATUS_PAUSE);// 已暂停
        BookShelfLogic.getInstance().updateBookNode(this);
        sendMsgToUI(310);

    }

    /**
     * 下载提示回调
     */
    public void downloadTipCallback() {
        if (cancled) {
            return;
        }

        // Same as pausedCallback but with message type 522.
        setStatus(STATUS_PAUSE);// 已暂停
        BookShelfLogic.getInstance().updateBookNode(this);
        sendMsgToUI(522);
    }

    /**
     * 取消接口回调
     */
    @Override
    public void canceledCallback() {
        // Runs even after cancled is set, since it is the cancel path itself; it removes the
        // trial-reading record and closes the shared database when one is open.
        TryBookLogic.getInstance().delTriedBook(bookId);// 删除试读里的记录;
        // 关闭数据库连接
        if (LogicFace.db != null) {
            LogicFace.db.closeDatabase();
        }
    }

    public void reset() {// 还原状态
        // Writes status directly, without syncStateCtrl, and prepares the node for a fresh upload:
        // transaction id, fragments and upload status are cleared, and update_time is taken from
        // the installed file.
        this.status = STATUS_DOWNLOAD_WAITING;
        this.transaction_id = "";
        this.upload_status = 0;
        this.taskType = UPLOAD_TYPE;
        this.fragments.clear();
        this.fragments_str = "";
        this.update_time = Util.getFileTime(installPath);
    }

    @Override
    public String toString() {
        return "bookId:" + bookId + " bookname:" + bookName + " status:" + status + "installPath :" + installPath + " savePath : " + savePath;
    }

}
