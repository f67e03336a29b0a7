package com.talveren.plugins.weixin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * This class contain the AppRegister method which is use for the Receiver from Weixin
 */
public class AppRegister extends BroadcastReceiver {

	/**
	 * Each received broadcast registers the fixed Constants.APP_ID, not the appid carried by a
	 * payment request.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		IWXAPI api = WXAPIFactory.createWXAPI(context, null);
		api.registerApp(Constants.APP_ID);
	}

}
