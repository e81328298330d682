/*
 * Holds one third-party account profile and turns it into the key/value set sent at login. Each
 * constructor fills only the fields of one source and leaves the rest null. getJsonObject(from)
 * writes user_id plus the keys for that source code. The code passed in must match the constructor
 * that was used; otherwise the keys written are the ones left null.
 */
package com.milelio.ebook.logic.user;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方账号资料，各平台只用到其中的一部分字段
 * 
 */
public class ThirdPartyInfo {
	/**
	 * user_id is the one field that every constructor sets and that getJsonObject writes for any
	 * code, including codes outside 1 to 4.
	 */
	public String user_id;
	// 新浪微博
	public String screen_name;
	public String location;
	public String gender;
	// 腾讯微博
	public String nick;
	public String birth_year;
	public String birth_month;
	public String birth_day;
	public String country_code;
	public String province_code;
	public String city_code;
	// 腾讯微博、人人网、开心网
	public String sex;
	// 人人网、开心网
	public String name;
	public String birthday;
	public String country;
	public String province;
	public String city;
	public String hometown;

	/**
	 * 新浪微博
	 */
	public ThirdPartyInfo(String user_id, String screen_name, String location, String gender) {
		this.user_id = user_id;
		this.screen_name = screen_name;
		this.location = location;
		this.gender = gender;
	}

	/**
	 * 腾讯微博
	 */
	public ThirdPartyInfo(String user_id, String nick, String birth_year, String birth_month, String birth_day,
			String country_code, String province_code, String city_code, String sex) {
		this.user_id = user_id;
		this.nick = nick;
		this.birth_year = birth_year;
		this.birth_month = birth_month;
		this.birth_day = birth_day;
		this.country_code = country_code;
		this.province_code = province_code;
		this.city_code = city_code;
		this.sex = sex;
	}

	/**
	 * 人人网
	 */
	public ThirdPartyInfo(String user_id, String name, String birthday, String country, String province,
			String city, String sex) {
		// The four constructors differ only in how many String arguments they take (4, 9, 7 and
		// 6). Passing arguments in the wrong order still compiles.
		this.user_id = user_id;
		this.name = name;
		this.birthday = birthday;
		this.country = country;
		this.province = province;
		this.city = city;
		this.sex = sex;
	}

	/**
	 * 开心网
	 */
	public ThirdPartyInfo(String user_id, String name, String birthday, String hometown, String city, String sex) {
		// This six-argument form sets hometown and city but not country or province, which matches
		// what case 4 of getJsonObject writes.
		this.user_id = user_id;
		this.name = name;
		this.birthday = birthday;
		this.hometown = hometown;
		this.city = city;
		this.sex = sex;
	}

	/**
	 * 登录时作为 exts 提交的资料，键名与 table_thiparty 的列名相同
	 * 
	 * @param from 1 新浪微博，2 腾讯微博，3 人人网，4 开心网
	 */
	public JSONObject getJsonObject(int from) throws JSONException {
		// For a code outside 1 to 4, the default branch adds nothing. For example, from = 0 or
		// from = 5 gives a JSON object holding only user_id.
		JSONObject json = new JSONObject();
		json.put("user_id", user_id);
		switch (from) {
		case 1:
			json.put("screen_name", screen_name);
			json.put("location", location);
			json.put("gender", gender);
			break;
		case 2:
			json.put("nick", nick);
			json.put("birth_year", birth_year);
			json.put("birth_month", birth_month);
			json.put("birth_day", birth_day);
			json.put("country_code", country_code);
			json.put("province_code", province_code);
			json.put("city_code", city_code);
			json.put("sex", sex);
			break;
		// Codes 3 and 4 share name, birthday, city and sex. Only code 3 adds country and province,
		// and only code 4 adds hometown.
		case 3:
			json.put("name", name);
			json.put("birthday", birthday);
			json.put("country", country);
			json.put("province", province);
			json.put("city", city);
			json.put("sex", sex);
			break;
		case 4:
			json.put("name", name);
			json.put("birthday", birthday);
			json.put("hometown", hometown);
			json.put("city", city);
			json.put("sex", sex);
			break;
		default:
			break;
		}
		return json;
	}
}
