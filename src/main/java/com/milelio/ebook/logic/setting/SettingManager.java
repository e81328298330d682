/*
 * Central access point for settings storage. Reading and bookshelf settings come from
 * settingDBHelper into settingNode, and shop settings come from ShopSettingDBHelper. The saved
 * login and share tokens live in LogicFace.sPrefer, so they only work after LogicFace.init has
 * loaded it. user_from selects where a login is read from: 0 means name and password in
 * preferences, a value above 0 means the third-party table. Share accounts are rebuilt from
 * token_* keys whenever a token is added.
 */
package com.milelio.ebook.logic.setting;

import android.content.SharedPreferences;

import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.bookstore.setting.ShopSetInfo;
import com.milelio.ebook.logic.bookstore.setting.ShopSettingDBHelper;
import com.milelio.ebook.logic.model.SettingNode;
import com.milelio.ebook.logic.model.share.ShareAccount;
import com.milelio.ebook.logic.model.share.ShareToken;
import com.milelio.ebook.logic.user.ThiPartyDBHelper;
import com.milelio.ebook.logic.user.UserInfo;
import com.milelio.ebook.login.renren.Renren;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置管理：阅读/书架设置、书城设置、保存的登录信息和分享账号
 * 登录信息与分享账号保存在 LogicFace.sPrefer 中，第三方登录的资料保存在 table_thiparty
 */
public class SettingManager {
	private static SettingManager instance;
	// 阅读和书架设置
	public SettingNode settingNode;
	private settingDBHelper settingHelper;
	private ShopSettingDBHelper shopSettingDBHelper;
	private ThiPartyDBHelper thiPartyDBHelper;
	// 已关联的分享账号
	private List<ShareAccount> accounts = new ArrayList<ShareAccount>();

	// 分享账号类型：1 新浪微博 2 腾讯微博 3 人人 4 开心
	private static final String[] SHARE_TYPES = { "1", "2", "3", "4" };

	/**
	 * The three storage helpers are created once, with the singleton.
	 */
	private SettingManager() {
		settingHelper = new settingDBHelper();
		shopSettingDBHelper = new ShopSettingDBHelper();
		thiPartyDBHelper = new ThiPartyDBHelper();
	}

	/**
	 * Synchronized, so threads calling this at the same moment get one instance.
	 */
	public static synchronized SettingManager getInstance() {
		if (instance == null) {
			instance = new SettingManager();
		}
		return instance;
	}

	/**
	 * 从数据库读取阅读设置
	 */
	public void initSettingManager() {
		// settingNode stays null until this runs; LogicFace.init calls it before reading shop
		// settings.
		settingNode = settingHelper.getSettings();
	}

	/**
	 * 保存阅读设置
	 */
	public void updateSettings() {
		// Writes whatever settingNode currently holds, so callers change the node first and then
		// call this.
		settingHelper.updateSettingNodeToDB(settingNode);
	}

	public ShopSetInfo getSetInfo() {
		return shopSettingDBHelper.getInfo();
	}

	public void addShopSetInfo(ShopSetInfo info) {
		shopSettingDBHelper.addInfo(info);
	}

	/**
	 * 读取保存的登录信息，没有时返回 null
	 */
	public UserInfo getInfo() {
		// -1 means nothing was ever saved, or it was removed, so the method returns null.
		int from = LogicFace.sPrefer.getInt("user_from", -1);
		if (from == 0) {
			String name = LogicFace.sPrefer.getString("user_name", null);
			// An account login without a stored name counts as no saved login.
			if (name == null) {
				return null;
			}
			UserInfo info = new UserInfo();
			info.name = name;
			info.pwd = LogicFace.sPrefer.getString("user_pwd", null);
			info.from = 0;
			return info;
		} else if (from > 0) {
			// Any positive source reads the third-party record from the database instead of
			// preferences.
			return thiPartyDBHelper.getInfo();
		}
		return null;
	}

	/**
	 * 保存登录信息；第三方登录的资料存入 table_thiparty
	 */
	public void addInfo(UserInfo info) {
		if (info == null) {
			return;
		}
		// All preference changes go into one editor and one commit at the end.
		SharedPreferences.Editor editor = LogicFace.sPrefer.edit();
		editor.putInt("user_from", info.from);
		if (info.from == 0) {
			editor.putString("user_name", info.name);
			editor.putString("user_pwd", info.pwd);
		} else {
			// Clears the name and password, so a later getInfo cannot return stale account
			// credentials for a third-party login.
			editor.remove("user_name");
			editor.remove("user_pwd");
			thiPartyDBHelper.addInfo(info);
		}
		editor.commit();
	}

	/**
	 * 删除保存的登录信息
	 */
	public void removeInfo() {
		// Removes the source key as well, so getInfo returns null afterwards.
		LogicFace.sPrefer.edit().remove("user_from").remove("user_name")
				.remove("user_pwd").commit();
		thiPartyDBHelper.clear();
	}

	/**
	 * 修改密码后更新保存的密码
	 */
	public void updateInfo(String name, String newPwd) {
		// The stored password changes only when name matches the stored user name; a null name
		// changes nothing.
		if (name != null && name.equals(LogicFace.sPrefer.getString("user_name", null))) {
			LogicFace.sPrefer.edit().putString("user_pwd", newPwd).commit();
		}
		// Also updates the in-memory copy loaded by LogicFace.init, so code already holding
		// user_info sees the new password.
		if (LogicFace.user_info != null && name != null
				&& name.equals(LogicFace.user_info.name)) {
			LogicFace.user_info.pwd = newPwd;
		}
	}

	/**
	 * 读取已保存的分享账号授权
	 */
	public void setTokenData() {
		// Rebuilt from scratch each time, so an account whose token was removed disappears from
		// the list.
		accounts.clear();
		for (String type : SHARE_TYPES) {
			String token = LogicFace.sPrefer.getString("token_" + type, null);
			// A platform without a stored token is skipped.
			if (token == null) {
				continue;
			}
			ShareAccount account = new ShareAccount();
			account.type = type;
			account.nick_name = LogicFace.sPrefer.getString("token_nick_" + type, "");
			accounts.add(account);
			// Only type "3" is also loaded into the Renren client, with its token and open id.
			if ("3".equals(type)) {
				ShareToken shareToken = new ShareToken();
				shareToken.type = type;
				shareToken.nick_name = account.nick_name;
				shareToken.access_token = token;
				shareToken.open_id = LogicFace.sPrefer.getString("token_openid_" + type, null);
				Renren.getInstance().loadStorage(shareToken);
			}
		}
	}

	public List<ShareAccount> getAccounts() {
		return accounts;
	}

	/**
	 * 保存分享账号授权
	 */
	public void addToken(ShareToken token) {
		if (token == null || token.type == null) {
			return;
		}
		// All three keys are written under the token's type, for example "token_2" and
		// "token_nick_2" for type "2".
		LogicFace.sPrefer.edit().putString("token_" + token.type, token.access_token)
				.putString("token_nick_" + token.type, token.nick_name)
				.putString("token_openid_" + token.type, token.open_id).commit();
		// Reloading right after the commit makes getAccounts include the new account at once.
		setTokenData();
	}
}
