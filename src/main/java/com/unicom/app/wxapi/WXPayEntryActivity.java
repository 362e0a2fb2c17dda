/*
 * Handles the WeChat payment callback: the SDK result reaches this activity through its intent and
 * is re-sent inside the app as a local broadcast. The api is built in onCreate, and both onCreate
 * and onNewIntent pass their intent to it. That makes the SDK invoke onReq or onResp here. Only
 * pay responses are acted on; their error code is broadcast and the activity finishes.
 */
package com.unicom.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.alletix.icouse.IcString;
import com.alletix.icouse.utils.Utils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unicom.app.R;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	private IWXAPI api;
	private LocalBroadcastManager localBroadcastManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.entry);
		// If APP_ID is null, initPayConfig is started, and it loads in the background. Handling the
		// pay result needs no app id, so the api is created and handles it either way.
		if (IcString.APP_ID == null) {
			Utils.initPayConfig();
		}
		Utils.regToWX(this);
		api = WXAPIFactory.createWXAPI(this, IcString.APP_ID, true);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the held intent keeps getIntent consistent with the intent just handled.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d("print7", "onPayFinish, errCode = " + resp.errCode);

		// 5 is the pay response type
		if (resp.getType() == 5) {
			// With no case labels, every errCode takes the default path, so listeners get the raw
			// code whether the payment succeeded, failed or was cancelled.
			switch (resp.errCode) {
			default:
				localBroadcastManager = LocalBroadcastManager.getInstance(this);
				Intent intent = new Intent("com.web.broadcast");
				intent.putExtra("msg", "payResult");
				// Receivers read this int under the "payResult" key; the "msg" extra marks the
				// broadcast's kind.
				intent.putExtra("payResult", resp.errCode);
				localBroadcastManager.sendBroadcast(intent);
				break;
			}
			// Closing happens after the broadcast is sent; responses of other types skip both
			// steps.
			this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
