/*
 * Hosts the game and gives it static entry points. Results leave as one log line per call,
 * "<callbackID> <result>" under the tag AppActivity. onCreate stores the instance in current,
 * forwards WeChat extInfo, turns each voice Message into JSON sent under "voice", and reports the
 * Huawei connection under "huawei". The photo entry points start TakePhoto from current, so
 * onCreate must have run first.
 */
package com.draneren.qkds.huawei;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tencent.gcloud.voice.GCloudVoiceEngine;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's screen. The game (engine and scripts) runs here and is not part of this code; results
 * for it leave through sendResult.
 */
public class AppActivity extends Activity {
	public static String appDirName = "qkds";
	// Placeholders: put the WeChat app's ID and secret here.
	public static String wxAppId = "WX_APP_ID";
	public static String wxSecret = "WX_APP_SECRET";

	/**
	 * Latest created instance, never cleared; while it is null the photo calls throw.
	 */
	private static AppActivity current;

	/**
	 * Hands a result to the game call waiting on callbackID. With the game absent it is logged.
	 */
	public static void sendResult(String callbackID, String result) {
		// The tests' GameResults matches results by this exact "<callbackID> " prefix, so changing
		// the format breaks them.
		Log.i("AppActivity", callbackID + " " + result);
	}

	public static void sendCallbackResult(String callbackID, String result) {
		sendResult(callbackID, result);
	}

	public static void startCameraPicCut(String callbackID, int type) {
		startTakePhoto("startCameraPicCut", callbackID, type);
	}

	public static void startImageCaptrue(String callbackID, int type) {
		startTakePhoto("startImageCaptrue", callbackID, type);
	}

	/**
	 * The extra's key is the request name, holding callbackID; the tests show TakePhoto opening
	 * the camera for startCameraPicCut and the album for startImageCaptrue.
	 */
	private static void startTakePhoto(String request, String callbackID, int type) {
		Intent intent = new Intent(current, TakePhoto.class);
		intent.putExtra(request, callbackID);
		intent.putExtra("type", type);
		current.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
		sendExtInfo(getIntent());

		Handler voiceHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				JSONObject jobj = new JSONObject();
				try {
					jobj.put("what", msg.what);
					jobj.put("arg1", msg.arg1);
					jobj.put("arg2", msg.arg2);
					// obj is omitted when null, and bundle entries become top-level keys, so one
					// named what, arg1, arg2 or obj overwrites that field.
					if (msg.obj != null)
						jobj.put("obj", msg.obj);
					Bundle data = msg.peekData();
					if (data != null) {
						for (String key : data.keySet()) {
							jobj.put(key, data.getString(key));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				sendResult("voice", jobj.toString());
				return true;
			}
		});
		GCloudVoiceEngine.getInstance().SetNotify(new GCloudVoiceNotifier(this, voiceHandler));

		HuaweiApiHolder.getInstance().connect2(this, client -> sendResult("huawei", client != null ? "ok" : "fail"));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		sendExtInfo(intent);
	}

	private void sendExtInfo(Intent intent) {
		String extInfo = intent.getStringExtra("WXextInfo");
		if (extInfo != null)
			sendResult("WXextInfo", extInfo);
	}
}
