package com.milelio.ebook.logic.model.announce;

/**
 * Holder for one announcement; all fields, dates included, stay strings.
 */
public class AnnounceItem {
	// 公告项唯一标识
	public String id;
	// 公告内容		
	public String msg;
	// 生效日期
	public String effective_date;
	// 截至日期
	public String expire_date;
	// 公告项标题
	public String title;
	// 同步时间
	public String sync_date;
}
