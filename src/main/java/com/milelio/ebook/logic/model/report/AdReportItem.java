/*
 * Record for one ad report, with a timestamp and the isRecomApp flag.
 */
package com.milelio.ebook.logic.model.report;

public class AdReportItem {
	public String user_id;
	public String ads_id;
	public String ip;
	public String ts;//时间戳
	public boolean isRecomApp;
}
