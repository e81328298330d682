package com.milelio.ebook.logic.model;

/**
 * 描述分页信息的实体类
 */
public class PageNode {
	/**
	 * currentPage is 0 before any page is requested.
	 */
	public int currentPage = 0;  //当前请求的页码
	public int totalPages; //查询结果的总页数
	public int totalResults; //查询结果总条数
}
