/*
 * String constants for the Alipay integration: merchant identifiers, the merchant private key and
 * Alipay public key, and the plugin APK file name. Nothing here computes anything; other code
 * reads these values directly.
 */
package com.milelio.ebook.util.alipay;

public class PartnerConfig
{

    //商户PID
    public static final String PARTNER = "YOUR_PARTNER_ID";
    //商户收款账号
    public static final String SELLER = "YOUR_SELLER_ID";
    //商户私钥，pkcs8格式
    public static final String RSA_PRIVATE = "YOUR_RSA_PRIVATE_KEY";
    //支付宝公钥
    public static final String RSA_ALIPAY_PUBLIC = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCRdpWwZd2NyLphzuZwJ2Bqqe0WEnJYh+Z8f0MGTK1RiBcJaoAC9zY1GResLKApZcupbVrzx12pBE1U0FXmmjKUAD+yfDygxfVDI7KkzU8+WEzsQIgIO72Iv6wI2SQWHAMm199kJTAst2E9NN5cDs3ZweYY+0Lh3SGIM0HwtV9HTwIDAQAB";

    public static final String ALIPAY_PLUGIN_NAME = "alipay_plugin.apk";

}
