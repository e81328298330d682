/*
 * Saves and restores one user profile in table_thiparty. Its from value, stored as from_where,
 * decides which columns are used. Case 1 uses screen_name, location and gender. Case 2 uses nick,
 * birth_year, birth_month, birth_day, the country, province and city codes, and sex. Case 3 uses
 * name, birthday, country, province, city and sex, and case 4 uses name, birthday, hometown, city
 * and sex. addInfo empties the table before inserting, and getInfo reads back only the first row.
 * All calls go through the shared LogicFace.db, which is created when null and closed afterwards.
 */
package com.milelio.ebook.logic.user;

import android.content.ContentValues;
import android.database.Cursor;

import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.service.database.DBHelper;

public class ThiPartyDBHelper {
	/**
	 * A static lock that orders this class's database calls; it is separate from the locks in the
	 * other helpers.
	 */
	private static Object synObj = new Object();

	public static void closeDB() {
		if (LogicFace.db != null) {
			LogicFace.db.closeDatabase();
		}
	}

	/**
	 * Returns null when the query gives no cursor or no rows. For a row, user_id and from_where
	 * are read, and a from value outside 1 to 4 leaves exts null.
	 */
	public UserInfo getInfo() {
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
		synchronized (synObj) {
			UserInfo info = null;
			Cursor cursor = LogicFace.db.query("table_thiparty", null, null, null,
					null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					info = new UserInfo();
					cursor.moveToFirst();
					info.from = cursor.getInt(cursor.getColumnIndex("from_where"));
					String user_id = cursor
							.getString(cursor.getColumnIndex("user_id"));
					// Each case calls a different ThirdPartyInfo constructor, so the order of the
					// values read here must match that constructor's parameters.
					switch (info.from) {
					case 1:
						String screen_name = cursor.getString(cursor.getColumnIndex("screen_name"));
						String location = cursor.getString(cursor.getColumnIndex("location"));
						String gender = cursor.getString(cursor.getColumnIndex("gender"));
						info.exts = new ThirdPartyInfo(user_id, screen_name, location, gender);
						break;
					case 2:
						String nick = cursor.getString(cursor.getColumnIndex("nick"));
						String birth_year = cursor.getString(cursor.getColumnIndex("birth_year"));
						String birth_month = cursor.getString(cursor.getColumnIndex("birth_month"));
						String birth_day = cursor.getString(cursor.getColumnIndex("birth_day"));
						String country_code = cursor.getString(cursor.getColumnIndex("country_code"));
						String province_code = cursor.getString(cursor.getColumnIndex("province_code"));
						String city_code = cursor.getString(cursor.getColumnIndex("city_code"));
						String sex = cursor.getString(cursor.getColumnIndex("sex"));
						info.exts = new ThirdPartyInfo(user_id, nick, birth_year, birth_month, birth_day, country_code,
								province_code, city_code, sex);
						break;
					
					// Cases share columns: sex is read by 2, 3 and 4, and name, birthday and city
					// are read by both 3 and 4.
					case 3:
						String name = cursor.getString(cursor.getColumnIndex("name"));
						String birthday = cursor.getString(cursor.getColumnIndex("birthday"));
						String country = cursor.getString(cursor.getColumnIndex("country"));
						String province = cursor.getString(cursor.getColumnIndex("province"));
						String city = cursor.getString(cursor.getColumnIndex("city"));
						String renren_sex = cursor.getString(cursor.getColumnIndex("sex"));
						info.exts = new ThirdPartyInfo(user_id, name, birthday, country, province, city, renren_sex);
						break;
					case 4:
						String kx_name = cursor.getString(cursor.getColumnIndex("name"));
						String kx_birthday = cursor.getString(cursor.getColumnIndex("birthday"));
						String hometown = cursor.getString(cursor.getColumnIndex("hometown"));
						String kx_city = cursor.getString(cursor.getColumnIndex("city"));
						String kx_sex = cursor.getString(cursor.getColumnIndex("sex"));
						info.exts = new ThirdPartyInfo(user_id, kx_name, kx_birthday, hometown, kx_city, kx_sex);
						break;
					default:
						break;
					}
				}
				cursor.close();
				closeDB();
			}
			return info;
		}
	}

	/**
	 * Deletes every row with no user filter, then closes the database.
	 */
	public void clear() {
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
		synchronized (synObj) {
			LogicFace.db.delete("table_thiparty", null, null);
		}
		closeDB();
	}

	/**
	 * A null info is ignored. Otherwise info.exts must be non-null, because its user_id is written
	 * for every from value. clear runs first, so earlier rows are gone before the insert.
	 */
	public void addInfo(UserInfo info) {
		if (info == null) {
			return;
		}
		if (LogicFace.db == null) {
			LogicFace.db = new DBHelper(LogicFace.currentActivity);
		}
		clear();
		
		synchronized (synObj) {
			{
				// The columns written match the cases that getInfo reads. An unknown from value
				// writes only user_id and from_where.
				ContentValues contentValues = new ContentValues();
				// 将要添加的内容
				switch(info.from) {
				case 1:
					contentValues.put("screen_name", info.exts.screen_name);
					contentValues.put("location", info.exts.location);
					contentValues.put("gender", info.exts.gender);
					break;
				case 2:
					contentValues.put("nick", info.exts.nick);
					contentValues.put("birth_year", info.exts.birth_year);
					contentValues.put("birth_month", info.exts.birth_month);
					contentValues.put("birth_day", info.exts.birth_day);
					contentValues.put("country_code", info.exts.country_code);
					contentValues.put("province_code", info.exts.province_code);
					contentValues.put("city_code", info.exts.city_code);
					contentValues.put("sex", info.exts.sex);
					break;
				case 3:
					contentValues.put("name", info.exts.name);
					contentValues.put("birthday", info.exts.birthday);
					contentValues.put("country", info.exts.country);
					contentValues.put("province", info.exts.province);
					contentValues.put("city", info.exts.city);
					contentValues.put("sex", info.exts.sex);
					break;
				case 4:
					contentValues.put("name", info.exts.name);
					contentValues.put("birthday", info.exts.birthday);
					contentValues.put("hometown", info.exts.hometown);
					contentValues.put("city", info.exts.city);
					contentValues.put("sex", info.exts.sex);
					break;							
				}
				contentValues.put("user_id", info.exts.user_id);
				contentValues.put("from_where", info.from);
				LogicFace.db.insert("table_thiparty", contentValues);
			}
		}
		closeDB();
	}
}
