/*
 * Mutable holder for the two shop settings that ShopSettingDBHelper reads and writes.
 */
package com.milelio.ebook.logic.bookstore.setting;

public class ShopSetInfo {
	// 是否需要跳出下载提示
	public boolean need_jump =true;
	// 阅读提示
	public int read_tip;
}
