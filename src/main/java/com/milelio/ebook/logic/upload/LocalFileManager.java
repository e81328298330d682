/*
 * Keeps the upload table in step with the files on disk: for each book it deletes the row whose
 * install file is gone, or resets and rewrites a type-2 task whose file time is newer than its
 * stored update_time, then closes the shared database once after the whole list.
 */
package com.milelio.ebook.logic.upload;

import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.MyBookNode;
import com.milelio.ebook.service.database.FileHelper;
import com.milelio.ebook.util.Util;

import java.io.File;
import java.util.List;

public class LocalFileManager {
    private static LocalFileManager instance;
    public UploadDBHelper uploadDBHelper = new UploadDBHelper();

    private LocalFileManager() {

    }

    public static LocalFileManager getInstance() {
        if (instance == null) instance = new LocalFileManager();
        return instance;
    }


    /**
     * The list must not be null; each row change goes through the shared UploadDBHelper, which
     * leaves the handle open until the close below.
     */
    public void checkLocalFile(List<MyBookNode> list) {
        for (MyBookNode book : list) {
            //判断该文件是否存在
            if (FileHelper.isFileExist(new File(book.installPath)) == false) {//删除该本书
                uploadDBHelper.removeTaskFromDB(book);
            } else {
              long time= Util.getFileTime(book.installPath);
                // Example: stored update_time 1000 and file time 1500 with taskType 2 triggers the
                // reset; any other taskType is left alone even when the file is newer.
                if (time>book.update_time&&book.taskType == 2) {//修改时间大于库里面保存的时间
                    book.reset();
                    uploadDBHelper.updateTaskToDB(book);
                }
            }
        }
        if (LogicFace.db != null) {
            LogicFace.db.closeDatabase();
        }

    }


}
