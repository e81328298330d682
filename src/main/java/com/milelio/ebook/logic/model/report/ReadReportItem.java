/*
 * Reading-session report; dates and the seconds count are kept as strings.
 */
package com.milelio.ebook.logic.model.report;

public class ReadReportItem {
	public String user_id;
	public String book_id;
	public String start;//开始日期
	public String end;//当前日期
	public String secs;//阅读时长/秒
	public String ip;
}
