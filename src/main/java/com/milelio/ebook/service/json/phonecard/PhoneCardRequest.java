/*
 * Builds a GET URL for a card top-up from the card number, amount, password and FusionCode.use_id,
 * then sends it with the inherited sendGetRequest; createData must run before getJSONResponse
 * because only createData sets interfaceUrl.
 */
package com.milelio.ebook.service.json.phonecard;

import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.service.request.Request;
import com.milelio.ebook.util.phonecard.MD5;

public class PhoneCardRequest extends Request
{
	public void createData(String card_num, String money, String pwd)
	{
		StringBuffer temp = new StringBuffer();
		StringBuffer sb = new StringBuffer();
		// The four values are joined with no separators, so card 1234, money 50 and password pw
		// give a code that begins 123450pw.
		String code = temp.append(card_num).append(money).append(pwd).append(FusionCode.use_id).toString();
		// ms is an MD5 digest of code plus a fixed suffix, and it is sent alongside code.
		String ms = MD5.encode(code + "SIGN_SALT_PLACEHOLDER");
		sb.append("code=").append(code).append("&ms=").append(ms).append("&type=ys");
		this.interfaceUrl = "http://wap.bookshop.example/mobilebank_pay/wapdhkcz.php?" + sb.toString();
	}
	public void getJSONResponse()
	{
		try {
			sendGetRequest();
		} catch (Exception e) {
			
		}
	}
}
