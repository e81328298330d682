/*
 * Maps manifest ids to entry strings; an unknown id gives null.
 */
package com.milelio.ebook.logic.model.epub;

import java.util.HashMap;
import java.util.Map;

public class EpubManifes {

	//用来存放文件目录列表
	public Map<String, String> datas = new HashMap<String, String>();
	
	public String getData(String str) {
		return datas.get(str);
	}
	
}
