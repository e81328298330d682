/*
 * Holds spine entries and the NCX manifest id that getNcx resolves.
 */
package com.milelio.ebook.logic.model.epub;

import java.util.ArrayList;
import java.util.List;

public class Spine {

	//存放spine列表中的所有数据
	public List<String> datas = new ArrayList<String>();
	//ncx文件的id
	public String toc;
	
	
	
}
