/*
 * Token subclass built from a Bundle that adds nothing beyond Token's fields.
 */
package com.milelio.ebook.login.renren;

import android.os.Bundle;

public class AccessToken extends Token {

	public AccessToken(Bundle rlt) {
		super(rlt);
	}

}
