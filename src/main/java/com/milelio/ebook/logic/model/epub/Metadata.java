/*
 * Holds book metadata fields that EpubBook reads through getters; coverImg is a manifest id, not a
 * path.
 */
package com.milelio.ebook.logic.model.epub;

public class Metadata {

	public String title;
	public String language;
	public String type;
	public String description;
	public String isbn;
	public String coverImg;
	public String creator;
	public String publisher;
	public String contributor;
	public String date_create;
	public String date_publish;
	
	/**
	 * getAuthor returns creator; getCDate and getPDate return the creation and publication dates.
	 */
	public String getAuthor(){
		return creator;
		}
	public String getTitle(){
		return title;
		}
	public String getPublish(){
		return  publisher;
	}
	
	public String getContributor(){
		return contributor;
		}
	public String getType(){
		return  type;
	}
	
	public String getIsbn(){
		return isbn;
	}
	
	public String getDescription(){
		return description;
		}
	public String getCDate(){
		return date_create;
	}
	
	public String getPDate(){
		return  date_publish;
	}
	
	public  String getCover() {
		return coverImg;
	}
}
