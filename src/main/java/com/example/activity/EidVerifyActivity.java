/*
 * Runs one eID check once an NFC card is presented. It reads request parameters from the launching
 * intent, builds the result Handler by reflection from a class name, and wraps the card's IsoDep
 * link in a static card reader. It then gets a signature over a timestamped string through either
 * a PIN-based PKI task or an HMAC task, chosen by the service id. The signature, with certificate
 * fields or the card's id carrier, goes into a JSON request handed to a service-specific thread.
 * getData must run first, and cardReader must be set before either execute method builds a
 * DeviceReader on it.
 */
package com.example.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.example.card.CertInfoReader;
import com.example.card.IsoDepCardReader;
import com.example.sdk.AbilityInfoReader;
import com.example.sdk.PkiSignTask;
import com.example.sdk.ReaderException;
import com.example.sdk.ReaderStateException;
import com.example.sdk.ResourceHelper;
import com.example.sdk.SignTask;
import com.trimps.eid.sdk.defines.common.AbilityInfo;
import com.trimps.eid.sdk.defines.common.CertInfo;
import com.trimps.eid.sdk.idspapi.core.DeviceReader;
import com.trimps.eid.sdk.reader.CardReader;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EidVerifyActivity extends Activity {

	/**
	 * Created in onCreate from the HANDLER class name and used by sendFailure; it stays null if
	 * that class cannot be loaded or instantiated.
	 */
	Handler handler;

	/**
	 * Static, so it is shared by every instance of this activity; each onCreate that finds an
	 * IsoDep replaces it, and both execute methods read it.
	 */
	private static CardReader cardReader;

	private Thread workThread = null;

	// intent传值
	private String appId = "";
	private String appKey = "";
	private String bizTime = "";
	private String bizSeqId = "";
	/**
	 * Fixed value appended as the last field of dataToSign.
	 */
	private String merchantCode = "187692";
	/**
	 * Built in getData and sent unencoded in every request, while the card signs its Base64 form.
	 */
	private String dataToSign = "";
	private String serviceId = "";
	private String handlerName = "";

	private String hmacName = "";
	private String hmacIdNum = "";

	private String pkiName = "";
	private String pkiIdNum = "";
	/**
	 * Sent as idtype in both identity-verification requests and never read from the intent.
	 */
	private String idType = "01";

	/**
	 * Card PIN for the PKI services, read from the PASSWORD extra in onCreate and passed to
	 * PkiSignTask.
	 */
	private String password = "";

	/**
	 * The NFC discovery intent passed in as the NEWINTENT extra; getIsoDep reads the tag from it.
	 */
	private Intent newIntent;
	String extra = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResourceHelper.getResourceId(getApplication(),
				"layout", "eid_activity_verify"));

		// Must run before the reflection and the switches below, because they read handlerName and
		// serviceId set here.
		getData();

		// 根据handler类名通过反射动态创建实例
		try {
			// The class is loaded without being initialized, and newInstance then runs its public
			// no-arg constructor. The named class must therefore extend Handler and have such a
			// constructor; otherwise the exception is only printed and handler stays null.
			Class<?> handlerClass = Class.forName(handlerName, false,
					getClassLoader());
			handler = handlerClass.asSubclass(Handler.class).newInstance();

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Pulls the service-specific extras: every PKI service needs the PIN, and the two identity
		// services also need a name and id number. HMAC sign and login need nothing more.
		switch (serviceId) {
		case "SignVerifyPKI":
			password = getIntent().getStringExtra("PASSWORD");
			break;
		case "SignVerifyHMAC":
			break;
		case "IdentityVerifyPKI":
			pkiName = getIntent().getStringExtra("PKI_NAME");
			pkiIdNum = getIntent().getStringExtra("PKI_IDNUM");
			password = getIntent().getStringExtra("PASSWORD");
			break;
		case "IdentityVerifyHMAC":
			hmacName = getIntent().getStringExtra("HMAC_NAME");
			hmacIdNum = getIntent().getStringExtra("HMAC_IDNUM");
			break;
		case "RealNameLoginPKI":
			password = getIntent().getStringExtra("PASSWORD");
			break;
		case "RealNameLoginHMAC":
			break;

		default:
			break;
		}

		IsoDep isoDep = null;
		// Stops before any card work when the tag lacks IsoDep technology, because IsoDep.get
		// returns null in that case.
		if ((isoDep = getIsoDep(newIntent)) == null) {
			Log.i("EidVerifyActivity", "onNewIntent: onNewIntent - isoDep is null");
			return;
		}
		Log.i("EidVerifyActivity", "onNewIntent: 执行execute方法");

		cardReader = new IsoDepCardReader(isoDep);

		if (workThread != null) {
			workThread.interrupt();
			workThread = null;
		}

		// The thread gets this activity and the same reader that the execute methods below wrap in
		// DeviceReader.
		workThread = new IdleCardReaderThread(this, cardReader);
		workThread.start();

		// 获取SDK校验结果
		if (!TextUtils.isEmpty(serviceId)) {
			switch (serviceId) {
			case "SignVerifyPKI":
				try {
					executePki();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case "SignVerifyHMAC":
				try {
					executeHmac();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case "IdentityVerifyPKI":
				try {
					executePki();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case "IdentityVerifyHMAC":
				try {
					executeHmac();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case "RealNameLoginPKI":
				try {
					executePki();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case "RealNameLoginHMAC":
				try {
					executeHmac();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			default:
				break;
			}
		}
	}

	private void getData() {
		Intent intent = getIntent();
		appId = intent.getStringExtra("APP_ID");
		appKey = intent.getStringExtra("APP_KEY");
		// The timestamp is taken here, not from the intent, so dataToSign and the biz_time field
		// of every request share it. For BIZ_SEQ_ID "S1", dataToSign is the 14-digit time, ":S1:",
		// then merchantCode.
		bizTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		bizSeqId = intent.getStringExtra("BIZ_SEQ_ID");
		dataToSign = bizTime + ":" + bizSeqId + ":"
				+ merchantCode;
		serviceId = intent.getStringExtra("SERVICE_ID");
		handlerName = intent.getStringExtra("HANDLER");
		newIntent = intent.getParcelableExtra("NEWINTENT");
		extra = intent.getStringExtra("EXTRA");

		Log.i("EidVerifyActivity", "EidVerifyActivity:  APP_ID:" + appId
				+ " serviceId:" + serviceId
				+ " handlerName:" + handlerName + " EXTRA:" + extra);
	}

	private void executePki() {
		DeviceReader dReader = new DeviceReader(cardReader);

		// Signs the Base64 text of dataToSign (default-charset bytes, no line breaks), not the
		// plain string.
		byte[] base64 = Base64.encode(dataToSign.getBytes(),
				Base64.NO_WRAP);
		PkiSignTask pkiSignTask = new PkiSignTask(dReader, password,
				new String(base64));
		ResourceHelper eidSign;
		try {
			eidSign = pkiSignTask.sign();
		} catch (ReaderException | ReaderStateException ex) {
			SharedPreferences mPrefs = getSharedPreferences("test", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = mPrefs.edit();
			// Stores the last character of the exception text under TIME in the "test"
			// preferences, then opens the password screen instead of sending anything. For
			// example, text ending in "3" stores "3".
			String times = ex.toString().substring(ex.toString().length() - 1);
			Log.i("EidVerifyActivity", "executePKI: "+times);
			prefsEditor.putString("TIME", times).commit();
			startActivity(new Intent(EidVerifyActivity.this,
					EidEnterPasswordActivity.class));
			ex.printStackTrace();
			return;
		}

		// Reached only after a successful signature; it closes the password screen through that
		// activity's static instance field.
		EidEnterPasswordActivity.instance.finish();
		String eidSign1 = eidSign.text;
		Log.i("EidVerifyActivity", "executePKI: " + eidSign1);
		CertInfoReader certRead = new CertInfoReader(dReader);
		ResourceHelper cir;
		try {
			cir = certRead.read();
		} catch (ReaderException | ReaderStateException ex) {
			Toast toast = Toast.makeText(EidVerifyActivity.this,
					ex.toString(), Toast.LENGTH_SHORT);
			toast.show();
			return;
		}

		// The certificate is carried in the helper's tag field; its issuer, issuer serial and
		// serial number go into the request with the signature.
		CertInfo ci = (CertInfo) cir.tag;
		String eidIssuer = ci.getIssuer();
		String eidIssuerSN = ci.getIssuerSN();
		String eidSN = ci.getSN();

		Log.i("EidVerifyActivity", "executePKI: eidSign=" + eidSign1);

		// HMAC service ids match no case here, so nothing is sent for them.
		switch (serviceId) {
		case "SignVerifyPKI":
			sendSignVerifyPki(eidIssuer, eidIssuerSN, eidSN, eidSign1);
			break;
		case "IdentityVerifyPKI":
			sendIdentityVerifyPki(eidIssuer, eidIssuerSN, eidSN, eidSign1);
			break;
		case "RealNameLoginPKI":
			sendRealNameLoginPki(eidIssuer, eidIssuerSN, eidSN, eidSign1);
			break;

		}
	}

	/**
	 * Reads the card's ability info before signing; its idCarrier bytes, Base64-encoded, identify
	 * the card in the HMAC requests.
	 */
	private void executeHmac() {
		DeviceReader dReader = new DeviceReader(cardReader);
		AbilityInfoReader abiRead = new AbilityInfoReader(dReader);

		ResourceHelper abi;
		try {
			abi = abiRead.read();
		} catch (ReaderException | ReaderStateException ex) {
			Toast.makeText(this, ex.toString(), Toast.LENGTH_SHORT).show();
			return;
		}
		AbilityInfo abilityInfo = (AbilityInfo) abi.tag;
		// Declares two arrays: base64 receives the encoded id carrier now, and base is filled
		// below with the encoded dataToSign.
		byte[] base,
		base64 = Base64.encode(abilityInfo.idCarrier,
				Base64.NO_WRAP);

		String idCarrier = "";
		try {
			idCarrier = new String(base64, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		base = Base64.encode(dataToSign.getBytes(),
				Base64.NO_WRAP);
		String datatosigns;
		try {
			// Unlike the id carrier above, a decoding failure here abandons the whole check.
			datatosigns = new String(base, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

		// Unlike PkiSignTask, this task receives no PIN, only the reader and the encoded data.
		SignTask signTask = new SignTask(dReader, datatosigns);

		ResourceHelper eidSign;
		try {
			eidSign = signTask.sign();
		} catch (ReaderException | ReaderStateException ex) {
			Toast.makeText(this, ex.toString(), Toast.LENGTH_SHORT).show();
			return;
		}
		String eidSign1 = eidSign.text;

		Log.i("EidVerifyActivity", "getDataHmac-eidSign:  " + eidSign1);

		switch (serviceId) {
		case "SignVerifyHMAC":
			sendSignVerifyHmac(idCarrier, eidSign1);
			break;
		case "IdentityVerifyHMAC":
			sendIdentityVerifyHmac(idCarrier, eidSign1);
			break;
		case "RealNameLoginHMAC":
			sendRealNameLoginHmac(idCarrier, eidSign1);
			break;

		}
	}

	/** 验证线程出错时回报宿主Handler：结果码11 */
	void sendFailure(int what) {
		// The message object is this map, so the receiving Handler must cast msg.obj to Map; it
		// can reach this activity through ACTIVITY_OBJ and gets EXTRA echoed back. The caller's
		// what value passes through unchanged.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("RESULT_CODE", "11");
		map.put("ACTIVITY_OBJ", this);
		map.put("EXTRA", extra);
		handler.sendMessage(Message.obtain(handler, what, map));
	}

	// ==========从NFC标签获取IsoDep===========
	private static IsoDep getIsoDep(Intent intent) {

		// Each technology the tag supports is logged before the IsoDep view is requested.
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		String[] techList = tag.getTechList();
		for (int i = 0; i < techList.length; i++) {
			Log.i("EidVerifyActivity", "getIsoDep: get - techList[ " + i + " ] = "
					+ techList[i]);
		}
		return IsoDep.get(tag);
	}

	/** 用于日志的请求内容，不含app_key、待签名原文和身份信息 */
	private static String withoutPrivateData(JSONObject jsonObject) {
		try {
			// Round-trips through text to get an independent copy, so the removals never touch the
			// object handed to the network thread. Removing an absent key does nothing; for
			// example, the HMAC sign request has no name or idnum. A parse failure yields an empty
			// string.
			JSONObject copy = new JSONObject(jsonObject.toString());
			copy.remove("app_key");
			copy.remove("data_to_sign");
			copy.remove("name");
			copy.remove("idnum");
			return copy.toString();
		} catch (JSONException e) {
			return "";
		}
	}

	// ==========SDK结果校验方法===========
	
	/** 签名验证接口PKI认证 */
	private void sendSignVerifyPki(String eidIssuer, String eidIssuerSN,
			String eidSN, String eidSign) {

		// This body is identical to the real-name login PKI body; only the thread class started
		// differs.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("app_id", appId)
					.put("app_key", appKey)
					.put("attach", "")
					.put("biz_time", bizTime)
					.put("biz_sequence_id", bizSeqId)
					.put("data_to_sign", dataToSign).put("eidIssuer", eidIssuer)
					.put("eidIssuerSn", eidIssuerSN).put("eidSn", eidSN)
					.put("eid_sign", eidSign);

			new PkiSignVerifyThread(this, jsonObject).start();

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/** 身份验证接口PKI认证 */
	private void sendIdentityVerifyPki(String eidIssuer, String eidIssuerSN,
			String eidSN, String eidSign) {

		// If the PKI_NAME or PKI_IDNUM extra was missing, the value is null and JSONObject.put
		// drops that key instead of sending it.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("app_id", appId)
					.put("app_key", appKey)
					.put("attach", "")
					.put("biz_time", bizTime)
					.put("biz_sequence_id", bizSeqId)
					.put("data_to_sign", dataToSign).put("eidIssuer", eidIssuer)
					.put("eidIssuerSn", eidIssuerSN).put("eidSn", eidSN)
					.put("idnum", pkiIdNum).put("name", pkiName)
					.put("idtype", idType).put("eid_sign", eidSign);

			Log.i("EidVerifyActivity",
					"sendIdentityVerifyPKI: " + withoutPrivateData(jsonObject));

			new PkiVerifyResultThread(this, jsonObject).start();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** 实名登录接口PKI认证 */
	private void sendRealNameLoginPki(String eidIssuer, String eidIssuerSN,
			String eidSN, String eidSign) {

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("app_id", appId)
					.put("app_key", appKey)
					.put("attach", "")
					.put("biz_time", bizTime)
					.put("biz_sequence_id", bizSeqId)
					.put("data_to_sign", dataToSign).put("eidIssuer", eidIssuer)
					.put("eidIssuerSn", eidIssuerSN).put("eidSn", eidSN)
					.put("eid_sign", eidSign);

			new PkiAuthResultThread(this, jsonObject).start();

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/** 签名验证接口HMAC认证 */
	private void sendSignVerifyHmac(String idCarrier, String eidSign) {

		// Same body as the HMAC real-name login request; HmacSignVerifyThread versus
		// HmacAuthResultThread is the only difference.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("app_id", appId).put("app_key", appKey)
					.put("attach", "").put("biz_time", bizTime)
					.put("biz_sequence_id", bizSeqId)
					.put("data_to_sign", dataToSign)
					.put("idcarrier", idCarrier).put("eid_sign", eidSign);

			Log.i("EidVerifyActivity", "sendSignVerifyHMAC: " + withoutPrivateData(jsonObject));
			new HmacSignVerifyThread(this, jsonObject).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/** 身份验证接口HMAC认证 */
	private void sendIdentityVerifyHmac(String idCarrier, String eidSign) {

		// Adds name, idnum and idtype to the HMAC sign body; hmacName and hmacIdNum are set in
		// onCreate only for IdentityVerifyHMAC.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("app_id", appId)
					.put("app_key", appKey)
					.put("attach", "")
					.put("biz_time", bizTime)
					.put("biz_sequence_id", bizSeqId)
					.put("data_to_sign", dataToSign)
					.put("idcarrier", idCarrier).put("eid_sign", eidSign)
					.put("name", hmacName).put("idnum", hmacIdNum)
					.put("idtype", idType);

			Log.i("EidVerifyActivity",
					"sendIdentityVerifyHMAC: " + withoutPrivateData(jsonObject));

			new HmacVerifyResultThread(this, jsonObject).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/** 实名登录接口HMAC认证 */
	private void sendRealNameLoginHmac(String idCarrier, String eidSign) {

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("app_id", appId).put("app_key", appKey)
					.put("attach", "").put("biz_time", bizTime)
					.put("biz_sequence_id", bizSeqId)
					.put("data_to_sign", dataToSign)
					.put("idcarrier", idCarrier).put("eid_sign", eidSign);

			Log.i("EidVerifyActivity", "sendRealNameLoginHMAC: " + withoutPrivateData(jsonObject));

			new HmacAuthResultThread(this, jsonObject).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
