/*
 * Browses storage one directory level at a time and returns a chosen file's path to its caller.
 * The shared ActionManager holds the current path and depth. Clicks and back presses change it,
 * then pass the path and msgHandler to Util.excuteCd, and msgHandler redraws the screen from
 * datas. The root level uses list, and deeper levels use list_next with a back header row.
 */
package com.milelio.ebook.ui.activity.bookshelf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.baidu.mobstat.StatService;
import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.bookshelf.ActionManager;
import com.milelio.ebook.logic.model.ListBean;
import com.milelio.ebook.ui.adapter.ReAdapter;
import com.milelio.ebook.util.DialogUtil;
import com.milelio.ebook.util.Util;

import java.util.List;

/**
 * 搜索SD卡结果显示
 * 
 */
public class ReActivity extends Activity implements
		AdapterView.OnItemClickListener {

	private ListView list;
	private ListView list_next;
	private View head;
	private ReAdapter adapter;
	private ReAdapter adapter_next;
	/**
	 * Click positions from both lists index straight into this list.
	 */
	public List<ListBean> datas;
	public boolean hasRoot;// 是否有回退到root节点的数据
	private LayoutInflater inflater;
	private boolean isKilled;
	private ActionManager action;
	private boolean hasHead;// list_next 是否有了头部
	/**
	 * Read when the import is confirmed, so it holds the last file clicked.
	 */
	String filePath = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listmain);
		LogicFace.currentActivity = this;
		// A non-null bundle means the activity is being recreated, so it closes itself, and
		// isKilled makes the lifecycle methods below skip their work.
		if (savedInstanceState != null) {
			isKilled = true;
			finish();
		} else {
			initHandler.sendEmptyMessage(0);
		}

	}

	private Handler msgHandler = new Handler() {
		public void handleMessage(Message msg) {
			setTitle(action.getPath());
			// 在根目录
			if (action.getIndex() == 0) {
				list.setVisibility(View.VISIBLE);
				list_next.setVisibility(View.GONE);
			}
			// 进入下一级
			else {
				list.setVisibility(View.GONE);
				list_next.setVisibility(View.VISIBLE);
				if (!hasHead) {
					// The header is added before list_next first gets an adapter, since older
					// ListView versions reject headers after setAdapter.
					list_next.addHeaderView(head);
					hasHead = true;
				}
				if (adapter_next == null) {
					adapter_next = new ReAdapter(ReActivity.this, datas);
					list_next.setAdapter(adapter_next);
					list_next.setOnItemClickListener(ReActivity.this);
				} else {
					adapter_next.setData(datas);
					adapter_next.notifyDataSetChanged();
				}
			}
		}
	};

	private Handler initHandler = new Handler() {
		public void handleMessage(Message msg) {
			inflater = LayoutInflater.from(ReActivity.this);
			head = inflater.inflate(R.layout.head, null);
			action = ActionManager.getInstance();
			Util.isSuEnable(ReActivity.this);
			initView();
			initData();
		};
	};

	public void initView() {

		list = (ListView) findViewById(R.id.list);
		list_next = (ListView) findViewById(R.id.list_next);
	}

	public void initData() {
		if (datas != null) {
			adapter = new ReAdapter(this, datas);
			list.setAdapter(adapter);
			list.setOnItemClickListener(this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ListBean bean = null;
		// Below the root the header takes position 0, so position 3 maps to datas.get(2).
		int index = action.getIndex();
		if (index != 0) {
			if (position == 0) {
				action.back();
				Util.excuteCd(action.getPath(), this, msgHandler);
				return;
			}
			bean = datas.get(position - 1);
		} else {
			bean = datas.get(position);
		}
		// Readable type 0 entries are entered as directories, and other types are offered for
		// import.
		if (bean.type == 0) {
			if (bean.canRead && !(index != 0 && position == 0)) {
				action.forward(bean.name);
				if (bean.devName.equals("")) {
					Util.excuteCd(action.getPath(), this, msgHandler);
				} else {
					Util.excuteCd(bean.devName, this, msgHandler);
				}
			}
		} else {
			if (index != 0) {
				// Path /sdcard and name a.txt give /sdcard/a.txt; at the root the name is appended
				// with no slash.
				filePath = action.getPath() + "/" + bean.name;
			} else
				filePath = action.getPath() + bean.name;

			DialogUtil.confirmDialogImport(this, bean.name, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// On confirmation the caller receives result 9001 with the path under
					// "filepath".
					setResult(9001, new Intent().putExtra("filepath", filePath));
					finish();
				}
			});

		}
	}

	/**
	 * 回退
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back at the root closes the screen, and deeper it climbs one level; either way the key
		// is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			int index = action.getIndex();
			if (index == 0) {
				finish();
			} else {
				action.back();
				Util.excuteCd(action.getPath(), this, msgHandler);
			}
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;

	}

	@Override
	protected void onStart() {
		super.onStart();
		if (isKilled) {
			return;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isKilled) {
			StatService.onResume(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!isKilled) {
			StatService.onPause(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (isKilled) {
			return;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only an instance that ran setup releases the shared manager.
		if (!isKilled) {
			ActionManager.getInstance().release();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Makes a recreated instance receive a bundle, so onCreate closes it.
		outState.putString("save", "save");
	}

}
