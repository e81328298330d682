package com.milelio.ebook.logic.model.store;

public class VersionInfo {
	public String version;
	public String url;
	/**
	 * This is compared as the string "1" or "0", not as a boolean.
	 */
	public String force;//是否强制升级 1-是 0-否
}
