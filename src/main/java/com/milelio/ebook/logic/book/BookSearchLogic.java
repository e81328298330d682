/*
 * Holds one shared search session: the keyword, the result lists, the progress flags and the
 * Handlers that the search and result screens register. doSearch resets the results and posts the
 * keyword to the search handler. doParse starts each further pass and clears isThreadStoped. Found
 * items come back through addData, which stores each one, sets isThreadStoped after every 20th
 * item and posts the item to the refresh handler. searchPositionEnd and finishParseSearch post the
 * closing refresh messages. The search and refresh handlers must be registered before these calls,
 * since they are used without null checks.
 */
package com.milelio.ebook.logic.book;

import android.os.Handler;

import com.milelio.ebook.logic.model.SearchResultItem;

import java.util.ArrayList;

/**
 * 有书的搜索 
 */
public class BookSearchLogic{
	private static BookSearchLogic instance=null;
	private Handler finishHandler;
	/**
	 * 元素条数
	 */
	public int itemCounts;
	/**
	 * 这个文件已经更新的次数 
	 */
	public int parseCounts;
	/**
	 * 线程是否暂停
	 */
	public boolean isThreadStoped;
	/**
	 * 是否搜索到末尾了
	 */
	public boolean searchPositionEnd;
	/**
	 * 首页是否搜索完成
	 */
	public boolean searchStart1Finish;
	public boolean searchStart2Finish;
	public boolean searchStart3Finish;
	public boolean searchEnd1Finish;
	public boolean searchEnd2Finish;
	public boolean searchEnd3Finish;
	/**
	 * 搜索开始时间
	 */
	long start;
	/**
	 * 结果数据
	 */
	public ArrayList<SearchResultItem> searchResultItems=new ArrayList<SearchResultItem>();
	/**
	 * 结果数据
	 */
	public ArrayList<SearchResultItem> searchResultItems2=new ArrayList<SearchResultItem>();
	/**
	 * 结果数据
	 */
	public ArrayList<SearchResultItem> searchResultItems3=new ArrayList<SearchResultItem>();

	/**
	 * 结果数据
	 */
	public ArrayList<SearchResultItem> searchResultItems4=new ArrayList<SearchResultItem>();
	/**
	 * Creates the single instance on the first call, so every caller shares the same flags and
	 * result lists.
	 */
	public static BookSearchLogic getInstance() {
        if(instance==null){
        	instance=new BookSearchLogic();
        }
        return instance;
	}
	private Handler searchHandler;
	private Handler refreshHandler;
	private BookSearchLogic(){
	}
	/**
	 * 注册搜索完成页面返回handler
	 */
	public void registeFinishHandler(Handler mHandler){
		// Only one finish handler is kept; registering again replaces the earlier one.
		this.finishHandler=mHandler;
	}
	/**
	 * 注册搜索handler
	 */
	public void registeSearchHandler(Handler mHandler){
		this.searchHandler=mHandler;
	}
	/**
	 * 注册刷新handler
	 */
	public void registeRefreshHandler(Handler mHandler){
		this.refreshHandler=mHandler;
	}
	/**
	 * 返回到上一層
	 */
	public void finishSearchActivity(){
		if (finishHandler!=null) {
			finishHandler.sendEmptyMessage(0);
		}
	}
	/**
	 * 查询前重设
	 */
	public void reset(){
		// Clears the count of parse passes and the main result list; searchResultItems2 to 4 are
		// left as they are.
		parseCounts=0;
		searchResultItems.clear();
		searchResultItems=new ArrayList<SearchResultItem>();
	}
	/**
	 * 根据坐标跳转到目标文件
	 */
	public void jumpSearchPoint(SearchResultItem searchResultItem){
		// Both messages go to the same handler: the position is delivered at 300 ms and the whole
		// item at 800 ms, so the position arrives first.
		searchHandler.sendMessageDelayed(searchHandler.obtainMessage(342, searchResultItem.position), 300);
		searchHandler.sendMessageDelayed(searchHandler.obtainMessage(344, searchResultItem), 800);
	}
	/**
	 * 开始查词
	 */
	public void doSearch(String keyWord){
		start=System.currentTimeMillis();
		reset();
		searchPositionEnd=true;
		isThreadStoped=true;
		// Both flags are set to true before the keyword is posted, so a new search starts stopped
		// until doParse clears isThreadStoped.
		searchHandler.sendMessage(searchHandler.obtainMessage(525, keyWord));
	}
	/***
	 * 中断檢索
	 */
	public void breakSearch(){
		searchPositionEnd=true;
		isThreadStoped=true;
	}
	/**
	 * 开始解析更新全部文件
	 */
	public void doParse(String keyWord){
		// Counts each pass, so after the first doParse parseCounts is at least 1 and
		// searchPositionEnd no longer calls finishParseSearch.
		parseCounts++;
		isThreadStoped=false;
		searchHandler.sendMessage(searchHandler.obtainMessage(527, keyWord));
	}
	/**
	 * 搜完指定的全部文件
	 */
	public void searchPositionEnd(){
		searchPositionEnd=true;
		// finishParseSearch runs only when no doParse pass has run since reset and the search is
		// stopped; finishParseSearch also queues 524, so 524 is then posted twice.
		if(parseCounts==0&&isThreadStoped){
			finishParseSearch();
		}
		finishSearch();
	}
	public void nextPage(){
	}
	/**
	 * 完成搜索页面刷新
	 */
	public void finishSearch(){
		refreshHandler.sendEmptyMessageDelayed(524,500);
	}
	/**
	 * 完成搜索解析页面刷新
	 */
	public void finishParseSearch(){
		isThreadStoped=true;
		refreshHandler.sendEmptyMessage(528);
		finishSearch();
	}
	/**
	 * 判断3个循环是否均已完成
	 * @return
	 */
	public boolean canFinishSearch(){
		// Nothing in this class sets these six flags; the method returns true only when every one
		// of them has been set to true.
		if(searchStart1Finish&&searchEnd1Finish&&searchStart2Finish&&searchEnd2Finish&&searchStart3Finish&&searchEnd3Finish)
			return true;
		return false;
	}
	/**
	 * 查完一条信息
	 * 每满20条暂停一次线程
	 */
	public void addData(SearchResultItem searchResultItem){
		searchResultItems.add(searchResultItem);
		//分批次加载
		if(searchResultItems.size()%20==0){
			// The size is checked after the add, so the flag is set on the 20th, 40th and later
			// items: 40 % 20 == 0 but 41 % 20 != 0.
			isThreadStoped=true;
		}
		refreshHandler.sendMessage(refreshHandler.obtainMessage(523, searchResultItem));
	}
}
