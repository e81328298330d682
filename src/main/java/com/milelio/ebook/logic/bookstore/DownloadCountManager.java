/*
 * Sends a DownloadCountRequest whose reply goes to LogicFace.channelHandler rather than to a
 * handler registered on this class.
 */
package com.milelio.ebook.logic.bookstore;

import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.service.json.DownloadCountRequest;

public class DownloadCountManager {
    private static DownloadCountManager instance;

    private DownloadCountManager() {
    }

    public static DownloadCountManager getInstance() {
        if (instance == null) {
            instance = new DownloadCountManager();
        }
        return instance;
    }

    public void sendRequest() {
        DownloadCountRequest req = new DownloadCountRequest();
        // No dialog is shown, and nothing in this class reads the reply.
        req.setHandler(LogicFace.channelHandler);
        req.getJSONResponse();
    }
}
