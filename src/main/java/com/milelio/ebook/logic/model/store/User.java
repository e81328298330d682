/*
 * User profile; sex defaults to "1" and each birth part to "0", while user_id, birth and email
 * start as null.
 */
package com.milelio.ebook.logic.model.store;

public class User {
	public String user_id;

	public String nickname = "";

	public String sex = "1";

	public String birth;

	public String mobile = "";

	public String email;

	public String birthyear = "0";
	public String birthmonth = "0";
	public String birthday = "0";
}
