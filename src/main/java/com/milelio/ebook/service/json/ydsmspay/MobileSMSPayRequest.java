/*
 * Builds a signed SMS charge URL and sends it as a GET through the inherited Request path.
 * createData must run before getJSONResponse, because it sets the interfaceUrl that the send
 * reads.
 */
package com.milelio.ebook.service.json.ydsmspay;

import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.service.request.Request;
import com.milelio.ebook.util.Util;
import com.milelio.ebook.util.phonecard.MD5;

/**
 * 移动短信计费
 */
public class MobileSMSPayRequest extends Request{
	public void createData(String phone_num,String money){
		StringBuffer temp = new StringBuffer();
		StringBuffer sb = new StringBuffer();
		// code is the phone number, the money code from Util and the user id joined with no
		// separators, and that same string is both sent and signed.
		String code = temp.append(phone_num).append(Util.getMoneyCode(money)).append(FusionCode.use_id).toString();
		// 签名：MD5(code + 盐)
		String ms = MD5.encode(code + "SIGN_SALT_PLACEHOLDER");
		sb.append("code=").append(code).append("&ms=").append(ms);
		this.interfaceUrl = "http://wap.bookshop.example/pay_ydsj/cmpaysms.php?"+sb.toString();;
		
	}
	
	public void getJSONResponse() {
		try {
			// Exceptions are ignored, and nothing is sent unless a handler was set; any result
			// arrives only through that handler.
			this.sendGetRequest();
		} catch (Exception e) {
		}
	}
}
