/*
 * Integer constants that give distinct request codes.
 */
package com.milelio.ebook.util.alipay;

public final class AlixId
{
	
	public static final int BASE_ID = 0;

	public static final int RQF_INSTALL_CHECK = 0x2;
	public static final int RQF_PAY = 0x1;
    
}
