/*
 * A list view that asks its host activity for the next page when its footer comes into view or the
 * footer text is tapped. The list stays the real scroll listener and forwards both callbacks to
 * any listener the host sets. loadMore picks the host's end flag for this kind of list, marks
 * loading, then calls addPage and sendRequest. The host must call resetState after each reply,
 * because until then the loading flag blocks further requests.
 */
package com.milelio.ebook.ui.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.milelio.ebook.R;
import com.milelio.ebook.ui.activity.store.BaseActivity;
import com.milelio.ebook.ui.activity.store.SortActivity;

/**
 * 带“加载更多”底部的列表。底部露出时（或点击底部文字时）由列表自己调用宿主 Activity 的
 * addPage 和 sendRequest；宿主收到回复后调用 resetState。
 */
public class IpListView extends ListView implements AbsListView.OnScrollListener {

	/** 宿主设置的滚动监听，两个回调都转发给它 */
	private AbsListView.OnScrollListener hostListener;
	private View bottomView;
	private TextView info;
	private ProgressBar progress;
	/** 限免分类列表 */
	private boolean isFree;
	private boolean loading;
	/**
	 * Kept from onScrollStateChanged so that onScroll can tell a user scroll from a layout pass
	 * while idle.
	 */
	private int scrollState = SCROLL_STATE_IDLE;
	/** 上次触发加载时的数据行数；数据没变、用户也没滚动时不再自动触发（例如请求失败后） */
	private int lastCount = 0;

	public IpListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Registers itself through super because the override below only stores the host's
		// listener; without this call no scroll events would arrive.
		super.setOnScrollListener(this);
	}

	/**
	 * 标记为限免分类列表：底部按钮为 free_account，加载时传 isFreeSort=true
	 */
	public void setAdapterType() {
		isFree = true;
	}

	public View getBottomView() {
		if (bottomView == null) {
			// Inflated lazily and only once, so setAdapterType has to be called before the first
			// call for the free-list footer to be chosen.
			bottomView = LayoutInflater.from(getContext()).inflate(
					isFree ? R.layout.iplist_footer_free : R.layout.iplist_footer, null);
			info = (TextView) bottomView.findViewById(R.id.info);
			progress = (ProgressBar) bottomView.findViewById(R.id.iplist_progress);
			info.setText(R.string.list_update_down);
			info.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadMore();
				}
			});
		}
		return bottomView;
	}

	/**
	 * 结束“加载中”状态，允许下一次加载。是否已到最后一页在底部再次露出时判断。
	 */
	public void resetState() {
		loading = false;
		if (bottomView != null) {
			progress.setVisibility(View.GONE);
			info.setText(R.string.list_update_down);
		}
	}

	/**
	 * 底部不可选中，点击不会传到 onItemClick
	 */
	@Override
	public void addFooterView(View v) {
		// The null data and the false selectable flag keep the footer out of item clicks and
		// selection.
		super.addFooterView(v, null, false);
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		hostListener = l;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		if (hostListener != null)
			hostListener.onScrollStateChanged(view, scrollState);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		if (hostListener != null)
			hostListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		int count = getDataCount();
		if (count == 0)
			lastCount = 0;
		// 底部是最后一项，且已显示出来
		if (bottomView != null && getFooterViewsCount() > 0 && visibleItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			// While idle, a load fires only when the row count differs from the count at the last
			// trigger. For example, 20 rows load, lastCount becomes 20 and a request goes out;
			// when 40 rows arrive it may fire again, but if the request fails the count stays 20
			// and nothing fires until the user scrolls or taps.
			if (scrollState != SCROLL_STATE_IDLE || count != lastCount)
				loadMore();
		}
	}

	private void loadMore() {
		// Only a BaseActivity host can supply pages; with any other context, loading does nothing.
		if (loading || !(getContext() instanceof BaseActivity))
			return;
		int count = getDataCount();
		// An empty list does not request more pages.
		if (count == 0)
			return;
		BaseActivity host = (BaseActivity) getContext();
		boolean end;
		if (isFree)
			end = host.isSortFreeEnd;
		else if (host instanceof SortActivity)
			end = host.isSortNoFreeEnd;
		else
			end = host.isEnd;
		// lastCount is recorded even at the end of the data, so while idle the no-more text is not
		// set again on every scroll event.
		lastCount = count;
		if (end) {
			progress.setVisibility(View.GONE);
			info.setText(R.string.iplist_no_more);
			return;
		}
		loading = true;
		progress.setVisibility(View.VISIBLE);
		info.setText(R.string.iplist_loading);
		host.addPage(isFree);
		host.sendRequest(isFree);
	}

	/**
	 * 数据行数（不含头部和底部）
	 */
	private int getDataCount() {
		if (getAdapter() == null)
			return 0;
		// getAdapter returns the wrapping adapter when headers or footers exist, so they are
		// subtracted; with one footer and 21 items this gives 20.
		return getAdapter().getCount() - getHeaderViewsCount() - getFooterViewsCount();
	}
}
