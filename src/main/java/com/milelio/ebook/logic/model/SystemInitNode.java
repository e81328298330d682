/*
 * Holds configuration defaults; the interval fields are decimal strings of seconds, and two
 * getters convert them to milliseconds.
 */
package com.milelio.ebook.logic.model;

/**
 * 系统配置实体类 noticeVisible : 显示公告,默认是true，正常显示 bookInfoAdSwitch :
 * 书详情页广告显示开关,默认是true，正常显示 latestBooksDlCount : 最新书籍列表显示数量,默认显示50本
 */
public class SystemInitNode {
	public boolean noticeVisible = true;
	public boolean bookInfoAdSwitch = true;
	public String latestBooksDlCount = "50";
	// 配置信息获取时间间隔(秒)
	public String reloadConfigStamp = "21600";
	// 书架更新图片时间间隔(秒)
	public String coverRefetchStamp = "604800";
	// 书架列表获取时间间隔(秒)
	public String listRefetchStamp = "600";
	// 阅读进度最短上传时间
	public String minTimeReading = "60";

	/**
	 * Throws NumberFormatException on non-numeric text; the default 21600 seconds becomes 21600000
	 * ms.
	 */
	public long getReloadConfigStamp() {
		long time = Long.parseLong(reloadConfigStamp);
		return time * 1000;
	}

	/**
	 * Same conversion for the cover interval: the default 604800 becomes 604800000 ms.
	 */
	public long getCoverStamp() {
		long time = Long.parseLong(coverRefetchStamp);
		return time * 1000;
	}

	@Override
	public String toString() {
		return "noticeVisible : " + noticeVisible + "\n bookInfoAdSwitch : " + bookInfoAdSwitch + "\n latestBooksDlCount : "
				+ latestBooksDlCount + "\n reloadConfigStamp : " + reloadConfigStamp;
	}
}
