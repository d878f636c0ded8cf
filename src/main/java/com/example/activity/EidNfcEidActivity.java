/*
 * Plays a hint animation and, while the page is in the foreground, captures NFC tags so that a
 * card held to the phone is delivered to this page. onCreate builds the animation and the shared
 * foreground-dispatch settings. onResume enables dispatch with those settings and onPause disables
 * it again, so the two calls must stay paired. When a tag arrives as TECH_DISCOVERED, onNewIntent
 * reads the caller's extras from the launch intent. It then opens EidVerifyActivity for HMAC
 * services or EidEnterPasswordActivity for PKI services, forwarding the tag intent, and closes
 * this page.
 */
package com.example.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.eid.tools.nfc.NFCManager;
import com.example.sdk.ResourceHelper;

/**
 * NFC查找页面
 */
public class EidNfcEidActivity extends Activity implements OnClickListener {

    /**
     * 动画布局容器
     */
    private LinearLayout container;

    /**
     * These three values are static, so all instances share them. Each onCreate rebuilds them
     * before the onResume that uses them.
     */
    private static PendingIntent pendingIntent;
    private static IntentFilter[] techFilters;
    private static String[][] techLists;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getResourceId(getApplication(), "layout", "eid_activity_nfceid"));

        // 初始化容器
        container = findViewById(ResourceHelper.getResourceId(getApplication(), "id", "ll_nfceid"));
        // 退出
        ImageButton backButton = findViewById(ResourceHelper.getResourceId(getApplication(), "id", "ib_arrows"));
        backButton.setOnClickListener(this);

        // 设置动画
        AnimationSet animationSet = new AnimationSet(true);

        // 透明度动画
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        // Alpha going from 1 to 0 fades the container out completely over 3000 ms.
        alphaAnimation.setDuration(3000);

        // 平移动画
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -1);
        // The translation moves from 0 to -1 of the container's own height on the Y axis while X
        // stays at 0. The container therefore rises by its full height as it fades.
        translateAnimation.setDuration(3000);

        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(translateAnimation);

        // 动画保持退出时的状态 不会恢复原样
        animationSet.setFillAfter(true);

        // 启动延时
        animationSet.setStartOffset(2000);

        // With the 2000 ms start offset, the container stays still for two seconds and then fades
        // and rises for three. It is gone about five seconds after the page opens, and
        // setFillAfter keeps it hidden afterwards.
        container.startAnimation(animationSet);

        /*********************** NFC相关 *************************/
        pendingIntent = PendingIntent.getActivity(
                this, 0, new Intent(getApplicationContext(), getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        // The PendingIntent built above targets this same class with FLAG_ACTIVITY_SINGLE_TOP.
        // While this page is on top, a dispatched tag therefore arrives through onNewIntent on
        // this instance instead of starting a new one.
        IntentFilter filter1 = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        IntentFilter filter2 = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        IntentFilter filter3 = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        try {
            filter2.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("failed", e);
        }
        techFilters = new IntentFilter[] {filter1, filter2, filter3};
        // Each inner array lists technologies a tag must all support. With two single-entry
        // arrays, a tag offering either IsoDep or NfcA matches.
        techLists = new String[][]{new String[]{IsoDep.class.getName()}, new String[]{NfcA.class.getName()}};

    }

    /**
     * 进入NFC查找页面
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i("EidNfcEidActivity", "onResume: 执行了");
        NFCManager nfcManager = NFCManager.getInstance(this);
        // When NFC is off, the user only gets a toast and dispatch is not enabled. Taps are not
        // captured until the page resumes again with NFC on.
        if (!nfcManager.isEnabled()) {
            Toast.makeText(this, "请在设置中开启NFC功能", Toast.LENGTH_SHORT).show();
        }
        if (nfcManager.isEnabled()) {
            // enableForegroundDispatch may only be called while the activity is resumed, which is
            // why this call sits in onResume rather than onCreate.
            nfcManager.getAdapter().enableForegroundDispatch(this, pendingIntent, techFilters, techLists);
        }
    }

    /**
     * 离开NFC页面
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.i("EidNfcEidActivity", "onPause: 执行了");
        NFCManager nfcManager = NFCManager.getInstance(this);
        if (nfcManager.isEnabled()) {
            // Foreground dispatch must be turned off before the activity finishes pausing,
            // mirroring the call in onResume. The enabled check runs again here, so if NFC was
            // switched off while the page was showing, disable is skipped.
            nfcManager.getAdapter().disableForegroundDispatch(this);
        }
    }

    /**
     * NFC监听
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        final String action = intent.getAction();

        // A null action ends here. NDEF and plain tag discoveries are only logged, and only
        // TECH_DISCOVERED moves the flow on.
        if (action == null) {
            return;
        } else if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Log.i("EidNfcEidActivity", "onNewIntent: onNewIntent - NDEF_DISCOVERED");
        } else if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            Log.i("EidNfcEidActivity", "onNewIntent: onNewIntent - TAG_DISCOVERED");
        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            Log.i("EidNfcEidActivity", "onNewIntent: onNewIntent - TECH_DISCOVERED");

            // The tag intent itself is forwarded as NEWINTENT, so the next page receives it.
            // getIntent() still returns the intent that launched this page, because onNewIntent
            // does not replace it here. The caller's extras therefore come from the launch, not
            // from the tag.
            final Intent intent1 = getIntent();
            // APP_ID
            final String APP_ID = intent1.getStringExtra("APP_ID");
            // APP_KEY
            final String APP_KEY = intent1.getStringExtra("APP_KEY");
            // 业务流水号
            final String BIZ_SEQ_ID = intent1.getStringExtra("BIZ_SEQ_ID");
            // SERVICE_ID
            final String SERVICE_ID = intent1.getStringExtra("SERVICE_ID");
            // 业务名称
            final String HANDLER = intent1.getStringExtra("HANDLER");
            // 额外的参数
            final String EXTRA = intent1.getStringExtra("EXTRA");

            // SERVICE_ID picks the next page. HMAC services go straight to EidVerifyActivity,
            // while PKI services go to EidEnterPasswordActivity for the PIN first. A value
            // matching none of the six cases starts nothing and leaves this page open.
            switch (SERVICE_ID) {
                case "IdentityVerifyHMAC": // 身份验证
                    // 姓名
                    final String HMAC_NAME = intent1.getStringExtra("HMAC_NAME");
                    // 身份证号
                    final String HMAC_IDNUM = intent1.getStringExtra("HMAC_IDNUM");
                    Intent intent2 = new Intent(this, EidVerifyActivity.class);
                    intent2.putExtra("APP_ID", APP_ID);
                    intent2.putExtra("APP_KEY", APP_KEY);
                    intent2.putExtra("BIZ_SEQ_ID", BIZ_SEQ_ID);
                    intent2.putExtra("SERVICE_ID", SERVICE_ID);
                    intent2.putExtra("HANDLER", HANDLER);
                    intent2.putExtra("HMAC_NAME", HMAC_NAME);
                    intent2.putExtra("HMAC_IDNUM", HMAC_IDNUM);
                    intent2.putExtra("NEWINTENT", intent);
                    intent2.putExtra("EXTRA", EXTRA);
                    startActivity(intent2);
                    // Finishing here removes the NFC page from the back stack, so pressing back on
                    // the next page does not return to it.
                    finish();
                    break;
                case "IdentityVerifyPKI": // 身份验证, 需输入密码
                    // 姓名
                    final String PKI_NAME = intent1.getStringExtra("PKI_NAME");
                    // 身份证号
                    final String PKI_IDNUM = intent1.getStringExtra("PKI_IDNUM");
                    Intent intent3 = new Intent(this, EidEnterPasswordActivity.class);
                    intent3.putExtra("APP_ID", APP_ID);
                    intent3.putExtra("APP_KEY", APP_KEY);
                    intent3.putExtra("BIZ_SEQ_ID", BIZ_SEQ_ID);
                    intent3.putExtra("SERVICE_ID", SERVICE_ID);
                    intent3.putExtra("HANDLER", HANDLER);
                    intent3.putExtra("PKI_NAME", PKI_NAME);
                    intent3.putExtra("PKI_IDNUM", PKI_IDNUM);
                    // EidEnterPasswordActivity reads this back with
                    // getParcelableExtra("NEWINTENT") and hands it to its password listener
                    // together with its own launch intent.
                    intent3.putExtra("NEWINTENT", intent);
                    intent3.putExtra("EXTRA", EXTRA);
                    startActivity(intent3);
                    finish();
                    break;
                case "RealNameLoginHMAC": // 免密登录(实名验证)
                    // Real-name login forwards no name or ID number, only the common extras.
                    Intent intent4 = new Intent(this, EidVerifyActivity.class);
                    intent4.putExtra("APP_ID", APP_ID);
                    intent4.putExtra("APP_KEY", APP_KEY);
                    intent4.putExtra("BIZ_SEQ_ID", BIZ_SEQ_ID);
                    intent4.putExtra("SERVICE_ID", SERVICE_ID);
                    intent4.putExtra("HANDLER", HANDLER);
                    intent4.putExtra("NEWINTENT", intent);
                    intent4.putExtra("EXTRA", EXTRA);
                    startActivity(intent4);
                    finish();
                    break;
                case "SignVerifyPKI": // 数字签名, 需输入密码
                    Intent intent5 = new Intent(this, EidEnterPasswordActivity.class);
                    intent5.putExtra("APP_ID", APP_ID);
                    intent5.putExtra("APP_KEY", APP_KEY);
                    intent5.putExtra("BIZ_SEQ_ID", BIZ_SEQ_ID);
                    intent5.putExtra("SERVICE_ID", SERVICE_ID);
                    intent5.putExtra("HANDLER", HANDLER);
                    intent5.putExtra("NEWINTENT", intent);
                    intent5.putExtra("EXTRA", EXTRA);
                    startActivity(intent5);
                    finish();
                    break;
                case "RealNameLoginPKI": // 免密登录(实名验证), 需输入密码
                    Intent intent6 = new Intent(this, EidEnterPasswordActivity.class);
                    intent6.putExtra("APP_ID", APP_ID);
                    intent6.putExtra("APP_KEY", APP_KEY);
                    intent6.putExtra("BIZ_SEQ_ID", BIZ_SEQ_ID);
                    intent6.putExtra("SERVICE_ID", SERVICE_ID);
                    intent6.putExtra("HANDLER", HANDLER);
                    intent6.putExtra("NEWINTENT", intent);
                    intent6.putExtra("EXTRA", EXTRA);
                    startActivity(intent6);
                    finish();
                    break;
                case "SignVerifyHMAC": // 数字签名
                    Intent intent7 = new Intent(this, EidVerifyActivity.class);
                    intent7.putExtra("APP_ID", APP_ID);
                    intent7.putExtra("APP_KEY", APP_KEY);
                    intent7.putExtra("BIZ_SEQ_ID", BIZ_SEQ_ID);
                    intent7.putExtra("SERVICE_ID", SERVICE_ID);
                    intent7.putExtra("HANDLER", HANDLER);
                    intent7.putExtra("NEWINTENT", intent);
                    intent7.putExtra("EXTRA", EXTRA);
                    startActivity(intent7);
                    finish();
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The back button is the only view wired to this listener. Closing here also runs onPause,
        // which turns off foreground dispatch.
        finish();
    }

}
