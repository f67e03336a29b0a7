/*
 * Drives the WeixinPay plug-in through the real app under Robolectric, where WeChat is not
 * installed. Before each test, MainActivity is started from the launch intent and the plug-in is
 * fetched from Cordova's plug-in manager. A callback stores every result in a shared list instead
 * of sending it to JavaScript. The error helper checks that an action produced exactly one ERROR
 * result that keeps the callback open, and then consumes that result. The tests cover the launch
 * target, payment refusals, an unknown action and the SDK's reaction to a WeChat refresh
 * broadcast.
 */
package com.talveren.plugins.weixin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.talveren.internal.mall.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine.EngineView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeixinPayTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Only the callback adds to this list, and JUnit makes a new test instance per test, so every
	 * test starts with it empty.
	 */
	private final List<PluginResult> results = new ArrayList<>();
	private Intent launch;
	private CordovaPlugin plugin;
	private CallbackContext callback;

	/** Starts the app as the launcher does and takes the plug-in that Cordova serves by name. */
	@Before
	public void startApp() {
		launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// Cordova gives its web view the id 100.
		CordovaWebView webView = ((EngineView) activity.findViewById(100)).getCordovaWebView();
		plugin = webView.getPluginManager().getPlugin("WeixinPay");
		// Overriding sendPluginResult keeps results here for inspection rather than delivering
		// them to the page.
		callback = new CallbackContext("WeixinPay1", webView) {
			@Override
			public void sendPluginResult(PluginResult result) {
				results.add(result);
			}
		};
	}

	/** Runs an action that ends in one open ERROR result, and gives that result's message. */
	private String error(String action, String args) throws JSONException {
		assertTrue(plugin.execute(action, new JSONArray(args), callback));
		assertEquals(1, results.size());
		// Removing the result empties the list again, so later calls within the same test start
		// from zero.
		PluginResult result = results.remove(0);
		assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
		assertTrue(result.getKeepCallback());
		return result.getMessage();
	}

	@Test
	public void launcherStartsMainActivityServingWeixinPay() {
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		assertTrue(plugin instanceof WeixinPay);
	}

	@Test
	public void completeOrderEndsWithoutWechat() throws JSONException {
		assertEquals("{\"error\":\"Wechat was not installed\"}", error("payment", "[{\"appid\":\"wx1\",\"noncestr\":\"n\","
				+ "\"package\":\"Sign=WXPay\",\"partnerid\":\"p\",\"prepayid\":\"pp\",\"timestamp\":1500000000,\"sign\":\"s\"}]"));
	}

	@Test
	public void badOrdersAreRefused() throws JSONException {
		// An empty array, an extra element and a null order all count as missing arguments, and
		// the mixed-case action name is still treated as payment.
		for (String args : new String[] {"[]", "[{}, {}]", "[null]"}) {
			assertEquals("{\"error\":\"args is empty\"}", error("PayMent", args));
		}
		assertEquals("{\"error\":\"noncestr required\"}", error("payment", "[{\"appid\":\"a\",\"package\":\"p\"}]"));
		assertEquals("{\"error\":\"packageValue required\"}", error("payment", "[{\"appid\":\"a\",\"noncestr\":\"n\"}]"));
		// A string in place of an order object gives no callback error; the JSONException escapes
		// from execute instead.
		assertThrows(JSONException.class, () -> plugin.execute("payment", new JSONArray("[\"order\"]"), callback));
	}

	@Test
	public void otherActionIsInvalid() throws JSONException {
		assertFalse(plugin.execute("refund", new JSONArray(), callback));
		// Returning false marks the action as unknown, and no result is sent for it.
		assertTrue(results.isEmpty());
	}

	@Test
	public void wechatBroadcastRegistersAppId() {
		context.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
		// Runs the queued broadcast delivery, so the receiver has finished before the log is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		// Without WeChat here, the SDK refuses the registration and logs that it did.
		assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream()
				.anyMatch(log -> log.msg.startsWith("register app failed")));
	}
}
