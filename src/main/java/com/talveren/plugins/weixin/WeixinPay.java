/*
 * Cordova plugin that takes a pay order from JavaScript, checks it, and passes it to the WeChat
 * SDK as a PayReq. execute stores the call's callback in the static cbContext and sends the
 * "payment" action to payment. payment checks the arguments and each required key, then creates
 * and registers the static wxAPI for the order's appid. If WeChat is installed, it builds and
 * sends the request on Cordova's thread pool. Each error result sets keepCallback, so the
 * JavaScript callback stays open after an error.
 */
package com.talveren.plugins.weixin;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contain the pay function for Weixin Pay
 */
public class WeixinPay extends CordovaPlugin{
	private static final String LOG_TAG = WeixinPay.class.getSimpleName();
	/**
	 * Replaced on each payment call that passes validation, with an instance bound to that
	 * request's appid; it holds the last one created.
	 */
	public static IWXAPI wxAPI;
	/**
	 * Static and replaced on every execute call; a payment sent on the thread pool keeps its own.
	 */
	public static CallbackContext cbContext  = null;


	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {		
		// Stored before dispatch so payment's error replies reach this call's callback; it is also
		// overwritten when the action is not recognised.
		cbContext = callbackContext;
		if ("payment".equalsIgnoreCase(action)) {
			return payment(args);
		}
		// Returning false makes Cordova treat any action other than "payment" (compared
		// case-insensitively) as unknown.
		return false;
	}

	private boolean payment(final JSONArray args) throws JSONException {

		// Exactly one non-null element is required, so [], [null] and a two-element array all fail
		// here. Returning true tells Cordova the action was handled even though an error was sent.
		if (args.length() != 1 || args.isNull(0)) {
			LOG.e(LOG_TAG, "args is empty");
			JSONObject jsonResult = new JSONObject();
			jsonResult.put("error", "args is empty");
			PluginResult result = new PluginResult(PluginResult.Status.ERROR,jsonResult);
			result.setKeepCallback(true);
			cbContext.sendPluginResult(result);
			return true;
		}
		// Throws JSONException out of execute if element 0 is not a JSON object.
		final JSONObject jsonObj = args.getJSONObject(0);		
		// The checks run in a fixed order and stop at the first missing key, so each call reports
		// only one missing key.
		if (!jsonObj.has("appid")) {
			LOG.e(LOG_TAG, "appid required");
			JSONObject jsonResult = new JSONObject();
			jsonResult.put("error", "appid required");
			PluginResult result = new PluginResult(PluginResult.Status.ERROR,jsonResult);
			result.setKeepCallback(true);
			cbContext.sendPluginResult(result);
			return true;
		}
		if (!jsonObj.has("noncestr")) {
			LOG.e(LOG_TAG, "noncestr required");
			JSONObject jsonResult = new JSONObject();
			jsonResult.put("error", "noncestr required");
			PluginResult result = new PluginResult(PluginResult.Status.ERROR,jsonResult);
			result.setKeepCallback(true);
			cbContext.sendPluginResult(result);
			return true;
		}
		if (!jsonObj.has("package")) {
			// The key checked is "package", while the message names it packageValue.
			LOG.e(LOG_TAG, "packageValue required");
			JSONObject jsonResult = new JSONObject();
			jsonResult.put("error", "packageValue required");
			PluginResult result = new PluginResult(PluginResult.Status.ERROR,jsonResult);
			result.setKeepCallback(true);
			cbContext.sendPluginResult(result);
			return true;
		}		
		if (!jsonObj.has("partnerid")) {
			LOG.e(LOG_TAG, "partnerid required");
			JSONObject jsonResult = new JSONObject();
			jsonResult.put("error", "partnerid required");
			PluginResult result = new PluginResult(PluginResult.Status.ERROR,jsonResult);
			result.setKeepCallback(true);
			cbContext.sendPluginResult(result);
			return true;
		}		
		if (!jsonObj.has("prepayid")) {
			LOG.e(LOG_TAG, "prepayid required");
			JSONObject jsonResult = new JSONObject();
			jsonResult.put("error", "prepayid required");
			PluginResult result = new PluginResult(PluginResult.Status.ERROR,jsonResult);
			result.setKeepCallback(true);
			cbContext.sendPluginResult(result);
			return true;
		}	
		if (!jsonObj.has("timestamp")) {
			LOG.e(LOG_TAG, "timestamp required");
			JSONObject jsonResult = new JSONObject();
			jsonResult.put("error", "timestamp required");
			PluginResult result = new PluginResult(PluginResult.Status.ERROR,jsonResult);
			result.setKeepCallback(true);
			cbContext.sendPluginResult(result);
			return true;
		}	
		if (!jsonObj.has("sign")) {
			LOG.e(LOG_TAG, "sign required");
			JSONObject jsonResult = new JSONObject();
			jsonResult.put("error", "sign required");
			PluginResult result = new PluginResult(PluginResult.Status.ERROR,jsonResult);
			result.setKeepCallback(true);
			cbContext.sendPluginResult(result);
			return true;
		}
		// getString turns non-string values into text, so a numeric timestamp 123 becomes "123".
		final String appid = jsonObj.getString("appid");
		final String noncestr = jsonObj.getString("noncestr");
		final String packageValue = jsonObj.getString("package");
		final String partnerid = jsonObj.getString("partnerid");
		final String prepayid = jsonObj.getString("prepayid");
		final String timestamp = jsonObj.getString("timestamp");
		final String sign = jsonObj.getString("sign");
		
		// The third argument turns on the SDK's signature check for this instance.
		wxAPI = WXAPIFactory.createWXAPI(cordova.getActivity(), appid, true);
		wxAPI.registerApp(appid);
		
		if (!wxAPI.isWXAppInstalled()) {
			LOG.e(LOG_TAG, "Wechat was not installed");
			JSONObject jsonResult = new JSONObject();
			jsonResult.put("error", "Wechat was not installed");
			PluginResult result = new PluginResult(PluginResult.Status.ERROR,jsonResult);
			result.setKeepCallback(true);
			cbContext.sendPluginResult(result);
		} else {
			LOG.d(LOG_TAG, "WeixinPay#payment.end");
			// Local copies let the Runnable keep this call's API and callback even if a later
			// execute call replaces the static fields before it runs.
			final IWXAPI api = wxAPI;
			final CallbackContext callbackContext = cbContext;
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					final PayReq req = new PayReq();			
			        req.appId = appid;					        
			        req.partnerId = partnerid;
			        req.prepayId = prepayid;
			        req.packageValue = packageValue;
			        req.nonceStr = noncestr;
			        req.timeStamp = timestamp;
			        req.sign = sign;
			        // checkArgs validates the filled-in fields locally before anything is sent to
			        // WeChat.
			        if(req.checkArgs()){
			        	boolean ret = api.sendReq(req);
			        	// A false return from sendReq is reported with the same "not installed"
			        	// message as the check above.
			        	if ( !ret ) {
							JSONObject jsonResult = new JSONObject();
							// put declares JSONException, and run cannot throw checked exceptions,
							// so the exception is caught here. The error result is sent even if
							// the put failed.
							try {
								jsonResult.put("error", "Wechat was not installed");
							} catch (JSONException e) {
								LOG.e(LOG_TAG, "JSON ERROR:"+e.toString());
							}
							PluginResult result = new PluginResult(PluginResult.Status.ERROR,jsonResult);
							result.setKeepCallback(true);
							callbackContext.sendPluginResult(result);
						}
			        } else{
						JSONObject jsonResult = new JSONObject();
						try {
							jsonResult.put("error", "PayReq checkArgs equals FALSE ");
						} catch (JSONException e) {
							LOG.e(LOG_TAG, "JSON ERROR:"+e.toString());
						}
						PluginResult result = new PluginResult(PluginResult.Status.ERROR,jsonResult);
						result.setKeepCallback(true);
						callbackContext.sendPluginResult(result);
			        }
				}
			});
		}
		// Reached after an install failure or after the payment is queued. No success result is
		// sent from this method.
		return true;
	}
}
