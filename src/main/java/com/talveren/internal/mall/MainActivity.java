/*
 * Starts the Cordova host activity, letting the superclass build the web view before the
 * configured start page loads.
 */
package com.talveren.internal.mall;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The launcher activity: Cordova reads res/xml/config.xml and loads its start page.
 */
public class MainActivity extends CordovaActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadUrl(launchUrl);
	}
}
