package com.milelio.ebook.util;

import com.milelio.ebook.logic.model.MyBookNode;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 书架排序：按拼音比较书名、作者或分类。
 */
public class PinyinComparator {

	private Collator collator = Collator.getInstance(Locale.CHINA);

	/**
	 * Sorts the list in place and returns it, so positions taken from it still index the same list.
	 * 
	 * @param orderType
	 *            0 默认（最新在前）, 1 书名, 2 作者, 3 分类
	 */
	public List<MyBookNode> xuanZe(List<MyBookNode> list, final int orderType) {
		Collections.sort(list, new Comparator<MyBookNode>() {
			@Override
			public int compare(MyBookNode a, MyBookNode b) {
				switch (orderType) {
				case 1:
					return compareText(a.bookName, b.bookName);
				case 2:
					return compareText(a.authorName, b.authorName);
				case 3:
					return compareText(a.catid, b.catid);
				default:
					// 与书架相同：timeStatus 大的在前
					if (a.timeStatus == b.timeStatus)
						return 0;
					return a.timeStatus > b.timeStatus ? -1 : 1;
				}
			}
		});
		return list;
	}

	private int compareText(String a, String b) {
		return collator.compare(a == null ? "" : a, b == null ? "" : b);
	}
}
