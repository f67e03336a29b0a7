package com.talveren.plugins.weixin;

/**
 * This class contain the constants value for third-part Weixin SDK
 */
public class Constants {
	/**
	 * Used only by AppRegister when it registers with Weixin on broadcast.
	 */
	public static final String APP_ID = "YOUR_WEIXIN_APP_ID";
	public static final String MCH_ID = "";
	public static final String API_KEY = "";
}
