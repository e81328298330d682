/*
 * Holds one parsed EPUB book: a manifest that maps ids to entry strings, the spine, the metadata,
 * the root directory and the table of contents. Text getters read through to Metadata, while the
 * NCX, cover and stylesheet paths come from manifest lookups. Only the part of an entry before ";"
 * is used as a path. setManifest must run before any method that reads the manifest.
 */
package com.milelio.ebook.logic.model.epub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EpubBook {
	public String guide_Path = "";
	// 包含物理文件信息
	private EpubManifes man;
	// 书脊信息
	private Spine spine;
	// 元数据
	private Metadata metadata;
	private String root;
	//章节目录
	private List<TOCReference> tocs = new ArrayList<TOCReference>();
	
	public EpubBook() {
		super();
		metadata = new Metadata();
		spine = new Spine();
	}

	public void setRoot(String path) {
		root = path;
	}
	
	public String getRoot() {
		return root;
	}
	
	public void setMetadata(Metadata metadata) {
		this.metadata = metadata;
	}
	
	public void setSpine(Spine spine) {
		this.spine = spine;
	}
	
	public void setManifest(EpubManifes man) {
		this.man = man;
	}
	
	/**
	 * Resolves the spine.toc id in the manifest and returns the text before the first ";", or null
	 * if there is no such entry.
	 */
	public String getNcx() {
		String str = man.getData(spine.toc);
		return str == null ? null : str.split(";")[0];
	}
	
	public void addTocs(TOCReference tf) {
		tocs.add(tf);
	}
	
	public List<TOCReference> getTocReferences(){
		return tocs;
	}
	
	public String getAuthor() {
		return metadata.getAuthor();
	}
	
	public String getTitle() {
		return metadata.getTitle();
	}
	
	public String getPublisher() {
		return metadata.getPublish();
	}
	
	public String getContributor() {
		return metadata.getContributor();
	}
	
	public String getType() {
		return metadata.getType();
	}

	public String getIsbn() {
		return metadata.getIsbn();
	}

	public String getDescription() {
		return metadata.getDescription();
	}
	
	public String getCreateDate() {
		return metadata.getCDate();
	}
	
	public String getPublishDate() {
		return metadata.getPDate();
	}
	
	/**
	 * 先通过Metadata的封面标签来获取此封面在man中的key，从而拿到封面图片地址
			如果没有该标签，再通过cover作为key获取封面图片地址
			如果还没有，通过man中cover-image拿到封面图片地址
			如果最终没有拿到封面图片地址，表示本芝书没有封面图片
	 */
	public String getCoverPath(){
		String str = man.getData(metadata.getCover());
		if(str == null){
			str = man.getData("cover");
		}
		if(str == null){
			str = man.getData("cover-image");
		}
		if(str == null){
			// As a last fallback it takes the first entry containing "image/", in HashMap order,
			// which is not fixed.
			for(Map.Entry<String, String> map : man.datas.entrySet()){
				if(map.getValue().indexOf("image/") != -1){
					str = map.getValue();
					break;
				}
			}
		}
		if(str == null){
			str = "";
		}
		else{
			// With root "/b/" and the entry "img/c.jpg;image/jpeg", the result is "/b/img/c.jpg";
			// when nothing matches, the result is "", not null.
			if(str.indexOf(";") != -1){
				str = root + str.split(";")[0];
			}
			else{
				str = root + str;
			}
		}
		return str;
	}
	
	/**
	 * 获取样式文件的地址
	 */
	public String getCSSPath() {
		String str = null;
		for(Map.Entry<String, String> map : man.datas.entrySet()){
			String temp = map.getValue();
			if(temp.indexOf("text/css") != -1){
				str = temp;
				break;
			}
		}
		if(str != null){
			if(str.indexOf(";") != -1){
				str = root + str.split(";")[0];
			}
			else{
				str = root + str;
			}
		}
		return str;
	}
	
	/**
	 * Uses only the metadata cover id, without getCoverPath's fallbacks; returns null if the id is
	 * absent or the file is missing. The caller must close the stream.
	 */
	public InputStream getCoverImage() {
		String path = man.getData(metadata.getCover());
		if (path == null) {
			return null;
		}
		String str = root + path.split(";")[0];
		File f = new File(str);
		InputStream ins = null;
		if (f.exists()) {
			try {
				ins = new FileInputStream(f);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return ins;
	}
}
