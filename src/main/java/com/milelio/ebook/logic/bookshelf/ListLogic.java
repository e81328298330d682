/*
 * Lists one directory for a file browser: readable subfolders first, then only EPUB, TXT and HTML
 * files, with each group sorted by name ignoring case. Each entry is a ListBean tagged 0 for a
 * folder, 1 for EPUB, 2 for TXT and 3 for HTML, and other files are left out. A null path, a
 * missing path or a directory that cannot be listed gives an empty list.
 */
package com.milelio.ebook.logic.bookshelf;

import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.model.ListBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * ListLogic
 * 
 */
public class ListLogic {
	private static ListLogic instance = null;

	public static ListLogic getInstance() {
		if (instance == null) {
			instance = new ListLogic();
		}
		return instance;
	}

	public List<ListBean> getBeansByFiles(String filePath) {
		
		/** 本函数返回的文件列表 */
		List<ListBean> beansResult = new ArrayList<ListBean>();
		/** 缓存的文件列表 */
		List<ListBean> beansFolder = new ArrayList<ListBean>();
		List<ListBean> beansFile = new ArrayList<ListBean>();
		if (null != filePath) {
			File baseFile = new File(filePath);
			if (null != baseFile && baseFile.exists()) {
				File[] files = baseFile.listFiles();
				// listFiles() returns null for non-directories or unreadable dirs
				if (files == null) {
					return beansResult;
				}
				for (File tempfile : files) {
					if (tempfile.isDirectory()) {
						ListBean bean = new ListBean(tempfile, 0);
						// only add readable dirs
						if (bean.canRead) {
							beansFolder.add(bean);
						}
					} else {
						String fileName = tempfile.getName();
						// endsWith is case-sensitive, so a name whose extension differs in case
						// from the FusionCode suffix is skipped.
						if (fileName.endsWith(FusionCode.FILE_EPUB)) {
							ListBean bean = new ListBean(tempfile, 1);
							beansFile.add(bean);
						} else if (fileName.endsWith(FusionCode.FILE_TXT)) {
							ListBean bean = new ListBean(tempfile, 2);
							beansFile.add(bean);
						} else if (fileName.endsWith(FusionCode.FILE_HTML)) {
							ListBean bean = new ListBean(tempfile, 3);
							beansFile.add(bean);
						}
					}
				}
				// 按名称排序（忽略大小写）
				int position = 0;
				// Selection sort: each pass finds the smallest lowercased name from i onward and
				// swaps it into slot i, so ["b", "A"] becomes ["A", "b"].
				for (int i = 0; i < beansFolder.size(); i++) {
					position = i;
					for (int j = i + 1; j < beansFolder.size(); j++) {
						String tempa = beansFolder.get(j).name.toLowerCase();
						String tempb = beansFolder.get(position).name.toLowerCase();
						if (tempa.compareTo(tempb) < 0) {
							position = j;
						}
					}
					ListBean tempBean = beansFolder.get(i);
					beansFolder.set(i, beansFolder.get(position));
					beansFolder.set(position, tempBean);
				}

				// 按名称排序（忽略大小写）
				for (int i = 0; i < beansFile.size(); i++) {
					position = i;
					for (int j = i + 1; j < beansFile.size(); j++) {
						String tempa = beansFile.get(j).name.toLowerCase();
						String tempb = beansFile.get(position).name.toLowerCase();
						if (tempa.compareTo(tempb) < 0) {
							position = j;
						}
					}
					ListBean tempBean = beansFile.get(i);
					beansFile.set(i, beansFile.get(position));
					beansFile.set(position, tempBean);
				}

				// Folders are added before files, so the two sorted groups never mix.
				beansResult.addAll(beansFolder);
				beansResult.addAll(beansFile);
			}
		}
		return beansResult;
	}
}
