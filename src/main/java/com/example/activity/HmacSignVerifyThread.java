/*
 * Runs the HMAC signature check through EidVerifier on a worker thread and posts the outcome to
 * the activity's handler. The message's what is index0, and its obj is a map holding the result
 * code, the activity and its extra, plus the appeidcode on success.
 */
package com.example.activity;

import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.eid.auth.EidVerifier;
import app.constants.CodeConstants;

/**HMAC签名验证线程
 */

final class HmacSignVerifyThread extends Thread {
	private EidVerifyActivity activity;
	private final JSONObject requestJson;

	HmacSignVerifyThread(EidVerifyActivity activity, JSONObject requestJson) {
		super();
		this.activity = activity;
		this.requestJson = requestJson;
	}

	@Override
	public final void run() {
		super.run();
		boolean sent = false;
		try {
			// The verifier call runs off the main thread. An exception before the reply is sent
			// reaches the handler as "11".
			JSONObject signJson = EidVerifier.verifyServiceFour(requestJson);// HMAC签名验证
			String code = signJson.getString("result_code");
			Map<String, Object> map = new HashMap<String, Object>();
			// Any result other than code00 is collapsed to "11", so the handler sees only those
			// two codes. On code00, a missing data or appeidcode throws before sending and ends in
			// sendFailure.
			if (CodeConstants.code00.equals(code)) {
				JSONObject data = signJson.getJSONObject("data");
				map.put("APP_EID_CODE", data.getString("appeidcode"));
			} else {
				//验证失败
				code = "11";
			}
			map.put("RESULT_CODE", code);
			map.put("ACTIVITY_OBJ", activity);
			map.put("EXTRA", activity.extra);
			Message msg = Message.obtain();
			msg.obj = map;
			msg.what = CodeConstants.index0;
			// sent records that a reply was queued, so an exception in the logging below, such as
			// a missing desc key, does not cause a second, failure reply.
			sent = activity.handler.sendMessage(msg);
			if (CodeConstants.code00.equals(code)) {
				JSONObject data = signJson.getJSONObject("data");
				Log.i("EidVerifyActivity", "handleMessage: handleMessage: HMAC\u7b7e\u540d\u9a8c\u8bc1\u7ed3\u679c\uff1a" + data.toString());
			} else {
				// 验证失败
				Log.i("EidVerifyActivity", "handleMessage: \u9a8c\u8bc1\u5931\u8d25\uff1acode=" + code + "   desc=" + signJson.getString("desc"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (!sent) {
				activity.sendFailure(CodeConstants.index0);
			}
		}
	}
}
