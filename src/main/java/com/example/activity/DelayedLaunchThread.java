/*
 * Waits three seconds on its own thread, then opens the NFC card-reading screen with the caller's
 * ids, handler name and extra copied into a new intent, and closes the calling activity. For the
 * two identity-verify services it first checks the name and ID number taken from the incoming
 * intent. A failed check posts an empty message with an error code to the handler, and nothing is
 * launched.
 */
package com.example.activity;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

/**延时跳转到 NFC 读卡页面的线程
 */

final class DelayedLaunchThread extends Thread {
	private EidFindEidActivity activity;
	private final String appId;
	private final String appKey;
	private final String bizSeqId;
	private final String serviceId;
	private final String handlerName;
	private final String extra;
	private final Intent intent;
	private final Handler handler;

	DelayedLaunchThread(EidFindEidActivity activity, String appId, String appKey, String bizSeqId, String serviceId,
			String handlerName, String extra, Intent intent, Handler handler) {
		super();
		this.activity = activity;
		this.appId = appId;
		this.appKey = appKey;
		this.bizSeqId = bizSeqId;
		this.serviceId = serviceId;
		this.handlerName = handlerName;
		this.extra = extra;
		this.intent = intent;
		this.handler = handler;
	}

	@Override
	public final void run() {
		super.run();
		try {
			// Sleeping here keeps the delay off the main thread. An interrupt jumps to the catch,
			// so nothing is launched and the activity stays open.
			Thread.sleep(3 * 1000);// 另起一个线程延时跳转
			// This local shadows the intent field: the field is only read for the name and ID
			// number, and the local is what gets launched.
			Intent intent = new Intent(activity, EidNfcEidActivity.class);
			intent.putExtra("APP_ID", appId);
			intent.putExtra("APP_KEY", appKey);
			intent.putExtra("BIZ_SEQ_ID", bizSeqId);
			intent.putExtra("SERVICE_ID", serviceId);
			intent.putExtra("HANDLER", handlerName);
			intent.putExtra("EXTRA", extra);
			// serviceId must not be null, because a switch on a null String throws
			// NullPointerException, which this catch does not handle.
			switch (serviceId) {
			case "IdentityVerifyPKI":// PKI身份验证
				// 1、先检测姓名和身份证号的格式
				String pkiName = this.intent.getStringExtra("PKI_NAME");
				String pkiIdNum = this.intent.getStringExtra("PKI_IDNUM");
				// 验证姓名是否为空
				if (TextUtils.isEmpty(pkiName)) {
					// 姓名为空
					handler.sendEmptyMessage(333);
					return;
				}
				if (TextUtils.isEmpty(pkiIdNum)) {
					// 身份证号码为空
					handler.sendEmptyMessage(444);
					return;
				}
				// 验证姓名长度是否不正确
				if (!(2 == pkiName.length() || 3 == pkiName.length())) {
					// 姓名长度不正确
					handler.sendEmptyMessage(777);
					return;
				}
				// 验证身份证号码长度是否正确
				if (!(15 == pkiIdNum.length() || 18 == pkiIdNum.length())) {
					// 身份证号码长度不正确
					handler.sendEmptyMessage(888);
					return;
				}
				intent.putExtra("PKI_NAME", pkiName);// PKI姓名
				intent.putExtra("PKI_IDNUM", pkiIdNum);// PKI身份证号
				break;
			case "RealNameLoginPKI":// PKI登录验证
				break;
			case "SignVerifyPKI":// PKI签名验证
				break;
			case "RealNameLoginHMAC":// hmac登录验证
				break;
			case "IdentityVerifyHMAC":// hmac身份验证
				// 1、先检测姓名和身份证号的格式
				String hmacName = this.intent.getStringExtra("HMAC_NAME");
				String hmacIdNum = this.intent.getStringExtra("HMAC_IDNUM");
				if (TextUtils.isEmpty(hmacName)) {
					// 姓名为空
					handler.sendEmptyMessage(111);
					return;
				}
				if (TextUtils.isEmpty(hmacIdNum)) {
					// 身份证号码为空
					handler.sendEmptyMessage(222);
					return;
				}
				// 验证姓名长度是否不正确
				if (!(2 == hmacName.length() || 3 == hmacName.length())) {
					// 姓名长度不正确
					handler.sendEmptyMessage(555);
					return;
				}
				// 验证身份证号码长度是否正确
				if (!(15 == hmacIdNum.length() || 18 == hmacIdNum.length())) {
					// 身份证号码长度不正确
					handler.sendEmptyMessage(666);
					return;
				}
				intent.putExtra("HMAC_NAME", hmacName);// hmac姓名
				intent.putExtra("HMAC_IDNUM", hmacIdNum);// hmac身份证号
				break;
			case "SignVerifyHMAC":// hmac签名验证
				break;
			default:
				break;
			}
			// Reached only after every check in the chosen case has passed, or at once for the
			// services that have no checks.
			activity.startActivity(intent);
			activity.finish();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
