package com.example.activity;

import android.os.Message;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.eid.auth.EidVerifier;
import app.constants.CodeConstants;

/**
 * HMAC登录结果查询
 */

final class HmacAuthResultThread extends Thread {
	private EidVerifyActivity activity;
	private final JSONObject requestJson;

	HmacAuthResultThread(EidVerifyActivity activity, JSONObject requestJson) {
		super();
		this.activity = activity;
		this.requestJson = requestJson;
	}

	@Override
	public final void run() {
		super.run();
		boolean sent = false;
		try {
			// Only JSONException is caught here, so any other exception from the verifier ends the
			// thread uncaught and the handler gets nothing. A JSON error before the reply is sent
			// reaches the handler as "11".
			JSONObject resultJson = EidVerifier.verifyServiceSeven(requestJson);// HMAC登录结果查询
			String code = resultJson.getString("result_code");
			Map<String, Object> map = new HashMap<String, Object>();
			if (CodeConstants.code00.equals(code)) {
				JSONObject data = resultJson.getJSONObject("data");
				map.put("APP_EID_CODE", data.getString("appeidcode"));
			} else {
				//验证失败
				code = "11";
			}
			// Any result other than "00" is reported as "11". APP_EID_CODE is set only on "00".
			map.put("RESULT_CODE", code);
			map.put("ACTIVITY_OBJ", activity);
			map.put("EXTRA", activity.extra);
			Message msg = Message.obtain();
			msg.obj = map;
			msg.what = CodeConstants.index2;
			// Sent before logging, so a missing "desc" in the log step cannot stop the reply.
			sent = activity.handler.sendMessage(msg);
			if (CodeConstants.code00.equals(code)) {
				JSONObject data = resultJson.getJSONObject("data");
				System.out.println("HMAC\u7b7e\u540d\u9a8c\u8bc1\u7ed3\u679c\uff1a" + data.toString());
			} else {
				// 验证失败
				System.out.println("\u9a8c\u8bc1\u5931\u8d25\uff1acode=" + code + "   desc=" + resultJson.getString("desc"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (!sent) {
				activity.sendFailure(CodeConstants.index2);
			}
		}
	}
}
