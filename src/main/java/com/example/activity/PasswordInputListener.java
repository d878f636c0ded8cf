/*
 * Listens to the PIN grid on EidEnterPasswordActivity and, once every digit is entered, relaunches
 * EidVerifyActivity with the request extras it was built with plus the PIN. The extra keys must
 * match those EidVerifyActivity reads in getData and onCreate. Only the three PKI service ids
 * trigger a relaunch; any other id leaves the screen as it is.
 */
package com.example.activity;

import android.content.Intent;

import com.jungly.gridpasswordview.GridPasswordView.OnPasswordChangedListener;

final class PasswordInputListener implements OnPasswordChangedListener {

	private final String serviceId;
	private final String appId;
	private final String appKey;
	private final String bizSeqId;
	private final String handlerName;
	private final Intent newIntent;
	private final String extra;
	private final Intent sourceIntent;
	/**
	 * Not final, because the listener both reads this activity's passwordView and writes the
	 * entered PIN into its password field.
	 */
	private EidEnterPasswordActivity activity;

	PasswordInputListener(EidEnterPasswordActivity activity, String serviceId,
			String appId, String appKey, String bizSeqID, String handlerName,
			Intent newIntent, String extra, Intent sourceIntent) {

		this.activity = activity;
		this.serviceId = serviceId;
		this.appId = appId;
		this.appKey = appKey;
		this.bizSeqId = bizSeqID;
		this.handlerName = handlerName;
		this.newIntent = newIntent;
		this.extra = extra;
		this.sourceIntent = sourceIntent;
	}

	@Override
	public void onTextChanged(String psw) {
	}

	@Override
	public void onInputFinish(String psw) {
		// Takes the PIN from the view rather than the psw argument and stores it on the activity,
		// where both launch methods read it.
		this.activity.password = this.activity.passwordView.getPassWord();

		switch (this.serviceId) {
		case "SignVerifyPKI":
			toSignVerify();
			break;

		case "IdentityVerifyPKI":
			// Name and id number come from the intent that started the password screen, since this
			// listener keeps no copies of them.
			String pkiName = this.sourceIntent.getStringExtra("PKI_NAME");
			String pkiIdNum = this.sourceIntent.getStringExtra("PKI_IDNUM");

			toIdentityVerify(pkiName, pkiIdNum);
			break;

		case "RealNameLoginPKI":
			// Real-name login reuses the sign-verify launch; the SERVICE_ID extra keeps the two
			// apart in EidVerifyActivity.
			toSignVerify();
			break;

		default:
			break;
		}

	}

	/**
	 * Carries no PKI_NAME or PKI_IDNUM, which EidVerifyActivity reads only for IdentityVerifyPKI.
	 */
	private void toSignVerify() {
		Intent intent = new Intent(this.activity, EidVerifyActivity.class);
		intent.putExtra("APP_ID", this.appId);
		intent.putExtra("APP_KEY", this.appKey);
		intent.putExtra("BIZ_SEQ_ID", this.bizSeqId);
		intent.putExtra("SERVICE_ID", this.serviceId);
		intent.putExtra("HANDLER", this.handlerName);
		intent.putExtra("PASSWORD", this.activity.password);
		intent.putExtra("NEWINTENT", this.newIntent);
		intent.putExtra("EXTRA", this.extra);

		this.activity.startActivity(intent);
	}

	private void toIdentityVerify(String pkiName, String pkiIdNum) {
		Intent intent = new Intent(this.activity, EidVerifyActivity.class);
		intent.putExtra("APP_ID", this.appId);
		intent.putExtra("APP_KEY", this.appKey);
		intent.putExtra("BIZ_SEQ_ID", this.bizSeqId);
		intent.putExtra("SERVICE_ID", this.serviceId);
		intent.putExtra("HANDLER", this.handlerName);
		intent.putExtra("PKI_NAME", pkiName);
		intent.putExtra("PKI_IDNUM", pkiIdNum);
		intent.putExtra("PASSWORD", this.activity.password);
		intent.putExtra("NEWINTENT", this.newIntent);
		intent.putExtra("EXTRA", this.extra);

		this.activity.startActivity(intent);
	}

}
