/*
 * Acts as the central point for usage reporting. It keeps in-memory lists of pending normal and
 * recommended-app ad reports, loaded once from AdReportDBHelper when the single instance is built.
 * New ad reports are written to the database and appended to the matching list, and then the whole
 * backlog for that group is sent. Request objects report results back through a caller-supplied
 * Handler. deleteAdReport clears a list and its table rows together, and parseAdReport turns a
 * server reply into a success flag.
 */
package com.milelio.ebook.logic.report;

import android.os.Handler;

import com.milelio.ebook.logic.bookstore.JsonManager;
import com.milelio.ebook.logic.model.report.AdReportItem;
import com.milelio.ebook.logic.model.report.ReadReportItem;
import com.milelio.ebook.service.json.MMClickRequest;
import com.milelio.ebook.service.json.report.ReportAdsRequest;
import com.milelio.ebook.service.json.report.ReportReadingDataRequest;
import com.milelio.ebook.service.json.report.ReportRecomAppRequest;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class ReportManager extends JsonManager {

	private static ReportManager instance;
	private AdReportDBHelper adDBHelper = new AdReportDBHelper();
	private ReadReportDBHelper readDBHelper = new ReadReportDBHelper();

	private List<AdReportItem> ad_normal_items;
	private List<AdReportItem> ad_recom_items;

	private ReportManager() {
		init();
	}

	/**
	 * Lazily builds the one instance on the first call; the constructor reads both ad groups from
	 * the database, so that first call does database work.
	 */
	public static ReportManager getInstance() {
		if (instance == null) {
			instance = new ReportManager();
		}
		return instance;
	}

	private void init() {
		ad_recom_items = adDBHelper.getAllItems("1");
		ad_normal_items = adDBHelper.getAllItems("0");
	}

	public void saveReadReport(ReadReportItem item) {
		readDBHelper.addInfo(item);
	}

	/**
	 * Returns true only when there was nothing to send; otherwise it starts a ReportAdsRequest
	 * with every pending normal report, including ones loaded at startup. A null data just resends
	 * the backlog.
	 */
	public boolean sendAdReport(AdReportItem data, Handler handler) {
		if (data != null) {
			adDBHelper.addInfo(data);
			// The list is kept in step with the table so that the next send and deleteAdReport see
			// the same set.
			ad_normal_items.add(data);
		}

		boolean isEmpty = false;
		if (ad_normal_items.size() > 0) {
			ReportAdsRequest reporter = new ReportAdsRequest();
			reporter.setHandler(handler);
			reporter.getJSONResponse(ad_normal_items);
		} else {
			isEmpty = true;
		}

		return isEmpty;
	}

	/**
	 * Same flow as sendAdReport, applied to the recommended-app group and sent with
	 * ReportRecomAppRequest.
	 */
	public boolean sendRecomAdReport(AdReportItem data, Handler handler) {
		if (data != null) {
			adDBHelper.addInfo(data);
			ad_recom_items.add(data);
		}

		boolean isEmpty = false;
		if (ad_recom_items.size() > 0) {
			ReportRecomAppRequest reporter = new ReportRecomAppRequest();
			reporter.setHandler(handler);
			reporter.getJSONResponse(ad_recom_items);
		} else {
			isEmpty = true;
		}

		return isEmpty;
	}

	/**
	 * Sends a single click report straight away; nothing is stored or queued.
	 */
	public void sendMMClickReport(AdReportItem data, Handler handler) {
		MMClickRequest request = new MMClickRequest();
		request.setHandler(handler);
		request.getJSONResponse(data);
	}

	public void deleteAdReport(boolean isRecomApp) {
		if (isRecomApp) {
			ad_recom_items.clear();
		} else {
			ad_normal_items.clear();
		}
		adDBHelper.remove(isRecomApp);
	}

	public void deleteReadReport() {
		readDBHelper.remove();
	}

	/**
	 * Sends the records exactly as passed in; nothing here loads or caches read reports, so the
	 * caller must supply them.
	 */
	public void sendReadReport(List<ReadReportItem> data, Handler handler) {
		ReportReadingDataRequest reporter = new ReportReadingDataRequest();
		reporter.setHandler(handler);
		reporter.getJSONResponse(data);
	}

	/**
	 * Returns false when the reply has no result field or reading it throws; otherwise checkStatus
	 * decides. The cast throws ClassCastException if object is not a JSONObject.
	 */
	public boolean parseAdReport(Object object) {
		boolean isSuccess = false;
		JSONObject json = (JSONObject) object;
		try {
			if (json.has("result")) {
				isSuccess = checkStatus(json.getString("result"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isSuccess;
	}
}
