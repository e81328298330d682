/*
 * Reads and writes the reader's display settings as one row of table_setting, through the shared
 * database handle in LogicFace.db, which each method creates from LogicFace.currentActivity when
 * it is null. getSettings copies the first row's thirteen integer columns into a SettingNode, and
 * updateSettingNodeToDB writes the same thirteen columns back to the row whose key column is
 * "ebook". Both do their database work while holding a lock shared by every instance of this
 * class, and both close the shared handle when they finish.
 */
package com.milelio.ebook.logic.setting;

import android.content.ContentValues;
import android.database.Cursor;

import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.SettingNode;
import com.milelio.ebook.service.database.DBHelper;

/**
 * @function: 设置信息相关
 */
public class settingDBHelper {
    /**
     * Static, so every settingDBHelper instance waits on the same lock; the upload helper has its
     * own lock, so settings and upload calls do not block each other.
     */
    private static Object synObj = new Object();
    /**
     * Column names in table_setting; getColumnIndex looks each one up by name, so these strings
     * must match the table's columns exactly.
     */
    public String SHOWMODE = "showMode";
    public String SHOWTYPE = "showType";
    public String ORDERTYPE = "orderType";
    public String TYPEFACE = "typeface";
    public String FONTSIZE = "fontsize";
    public String FONTCHANGESIZE = "fontChangeSize";
    public String MODE = "mode";
    public String BG = "bg";
    public String TEXTCOLOR = "textcolor";
    public String READMODE = "readMode";
    public String FIRSTBOOKID = "firstBookId";
    public String CURRENTPAGESTART = "currentPageStart";
    public String BRIGHTNESS = "brightness";
    public String BRIGHTNESSOFLIGHT = "brightnessOfLight";
    public String BRIGHTNESSOFNIGHT = "brightnessOfNight";
    /**
     * Column that identifies the settings row; updates match it against the value "ebook".
     */
    public String KEY = "key";


    public settingDBHelper() {
        initSettingDBHelper();
    }

    public void initSettingDBHelper() {
        if (LogicFace.db == null) {
            LogicFace.db = new DBHelper(LogicFace.currentActivity);
        }
    }

    /**
     * Static so callers can close the shared handle without an instance; does nothing when no
     * handle has been created.
     */
    public static void closeDB() {
        if (LogicFace.db != null) {
            LogicFace.db.closeDatabase();
        }

    }

    /**
     * 获取浏览设置
     */
    public SettingNode getSettings() {
        if (LogicFace.db == null) {
            LogicFace.db = new DBHelper(LogicFace.currentActivity);
        }
        synchronized (synObj) {
            // Starts from a fresh SettingNode, so when the cursor is null or the table is empty
            // the caller gets the node's default field values rather than null.
            SettingNode uni = new SettingNode();
            Cursor cr = LogicFace.db.query("table_setting", null, null, null, null);//获取游标

            if (cr != null) {
                if (cr.getCount() > 0) {
                    // Only the first row is read; any later rows are ignored.
                    cr.moveToFirst();
                    uni.typeface = cr.getInt(cr.getColumnIndex(TYPEFACE));
                    uni.fontsize = cr.getInt(cr.getColumnIndex(FONTSIZE));
                    uni.fontChangeSize = cr.getInt(cr.getColumnIndex(FONTCHANGESIZE));
                    uni.showMode = cr.getInt(cr.getColumnIndex(SHOWMODE));
                    uni.showType = cr.getInt(cr.getColumnIndex(SHOWTYPE));
                    uni.orderType = cr.getInt(cr.getColumnIndex(ORDERTYPE));
                    uni.mode = cr.getInt(cr.getColumnIndex(MODE));
                    uni.bg = cr.getInt(cr.getColumnIndex(BG));
                    uni.textcolor = cr.getInt(cr.getColumnIndex(TEXTCOLOR));
                    uni.readMode = cr.getInt(cr.getColumnIndex(READMODE));
                    uni.brightness = cr.getInt(cr.getColumnIndex(BRIGHTNESS));
                    uni.brightnessOfLight = cr.getInt(cr.getColumnIndex(BRIGHTNESSOFLIGHT));
                    uni.brightnessOfNight = cr.getInt(cr.getColumnIndex(BRIGHTNESSOFNIGHT));
                }
                cr.close();
                // Closes the shared handle after each read, so other code using LogicFace.db
                // cannot expect it to stay open across this call.
                closeDB();
            }
            return uni;
        }
    }

    /**
     * 更新阅读设置到数据库
     */
    public void updateSettingNodeToDB(SettingNode setNode) {
        // A null node writes nothing.
        if (setNode != null) {
            if (LogicFace.db == null) {
                LogicFace.db = new DBHelper(LogicFace.currentActivity);
            }
            synchronized (synObj) {
                ContentValues values = new ContentValues();
                values.put(TYPEFACE, setNode.typeface);
                values.put(FONTSIZE, setNode.fontsize);
                values.put(FONTCHANGESIZE, setNode.fontChangeSize);
                values.put(SHOWMODE, setNode.showMode);
                values.put(SHOWTYPE, setNode.showType);
                values.put(ORDERTYPE, setNode.orderType);
                values.put(MODE, setNode.mode);
                values.put(BG, setNode.bg);
                values.put(TEXTCOLOR, setNode.textcolor);
                values.put(READMODE, setNode.readMode);
                values.put(BRIGHTNESS, setNode.brightness);
                values.put(BRIGHTNESSOFLIGHT, setNode.brightnessOfLight);
                values.put(BRIGHTNESSOFNIGHT, setNode.brightnessOfNight);
                // Updates only the row whose key column equals "ebook"; the key is not in values,
                // so it keeps its value.
                LogicFace.db.update("table_setting", values, new String[]{KEY}, new String[]{"ebook"});
            }
            closeDB();
        }
    }
}
