package com.milelio.ebook.util.alipay;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Stand-in for the Alipay demo's ResultChecker. It reads the secure-pay client's answer,
 * resultStatus={..};memo={..};result={k="v"&..&sign_type="RSA"&sign="..."}, and checks the RSA
 * signature of the result (SHA1withRSA over the text before &sign_type) against
 * PartnerConfig.RSA_ALIPAY_PUBLIC. checkSign: 0 = nothing to check, 1 = bad signature,
 * 2 = good signature.
 */
public class ResultChecker {
	private String mContent;

	public ResultChecker(String content) {
		mContent = content;
	}

	/**
	 * The success value inside result={..}; "false" when there is none.
	 */
	public String getSuccess() {
		String result = getResult();
		if (result != null) {
			String success = getValue(result, "success");
			if (success != null) {
				return success;
			}
		}
		return "false";
	}

	public int checkSign() {
		String result = getResult();
		if (result == null) {
			return 0;
		}
		int signTypeIndex = result.indexOf("&sign_type=");
		String signType = getValue(result, "sign_type");
		String sign = getValue(result, "sign");
		if (signTypeIndex < 0 || sign == null || !"RSA".equalsIgnoreCase(signType)) {
			return 0;
		}
		String signContent = result.substring(0, signTypeIndex);
		return verify(signContent, sign) ? 2 : 1;
	}

	private String getResult() {
		if (mContent == null) {
			return null;
		}
		int start = mContent.indexOf("result={");
		int end = mContent.lastIndexOf("}");
		if (start < 0 || end < start + 8) {
			return null;
		}
		String result = mContent.substring(start + 8, end);
		return result.length() == 0 ? null : result;
	}

	private String getValue(String result, String key) {
		String[] pairs = result.split("&");
		for (String pair : pairs) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(key)) {
				String value = pair.substring(eq + 1);
				if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.length() - 1);
				}
				return value;
			}
		}
		return null;
	}

	private boolean verify(String content, String sign) {
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			byte[] encodedKey = Base64.decode(PartnerConfig.RSA_ALIPAY_PUBLIC, Base64.DEFAULT);
			PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initVerify(pubKey);
			signature.update(content.getBytes("utf-8"));
			return signature.verify(Base64.decode(sign, Base64.DEFAULT));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
