/*
 * Checks the caller's launch extras and starts the delayed launch thread only when all of them are
 * acceptable. Each failed check shows a toast with a result code and leaves the page open without
 * starting the thread. The thread receives the extras, the launch intent and a ResultHandler built
 * on this page. onDestroy interrupts the thread, so a page closed early, for example with the back
 * button, stops it.
 */
package com.example.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.example.sdk.ResourceHelper;

/**
 * 查找eID界面
 */
public class EidFindEidActivity extends Activity implements OnClickListener {

    /**
     * 页面退出按钮
     */
    private ImageButton backButton;

    /**
     * 页面标题
     */
    private TextView titleView;

    /**
     * 延时跳转线程，页面销毁时中断
     */
    private DelayedLaunchThread launchThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getResourceId(getApplication(), "layout", "eid_activity_findeid"));

        // 退出按钮
        backButton = findViewById(ResourceHelper.getResourceId(getApplication(), "id", "ib_arrows"));

        // 初始化标题
        titleView = findViewById(ResourceHelper.getResourceId(getApplication(), "id", "tv_title"));
        titleView.setText("查找eID");

        // 注册退出事件
        backButton.setOnClickListener(this);

        final Intent newintent = getIntent();

        // result only holds the toast text for the first failed check. It is not returned or
        // stored.
        String result = "";

        // APP_ID
        final String APP_ID = newintent.getStringExtra("APP_ID");
        // APP_KEY
        final String APP_KEY = newintent.getStringExtra("APP_KEY");
        // 业务流水号
        final String BIZ_SEQ_ID = newintent.getStringExtra("BIZ_SEQ_ID");
        // SERVICE_ID
        final String SERVICE_ID = newintent.getStringExtra("SERVICE_ID");
        // 业务名称
        final String HANDLER = newintent.getStringExtra("HANDLER");
        // 额外的参数
        final String EXTRA = newintent.getStringExtra("EXTRA");

        // Checks run in a fixed order and the first failure wins. With APP_ID set but APP_KEY null
        // or empty, the toast reads 结果码：01002 and no later field is examined. TextUtils.isEmpty
        // treats null as empty, so a missing extra and an empty one give the same code.
        if (TextUtils.isEmpty(APP_ID)){
            result = "结果码：01001";
            Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(APP_KEY)){
            result = "结果码：01002";
            Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(BIZ_SEQ_ID)){
            result = "结果码：01003";
            Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(SERVICE_ID)){
            result = "结果码：01004";
            Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(HANDLER)){
            result = "结果码：01005";
            Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
            return;
        }

        // Only these six exact service names pass. Any other value, including one that differs
        // only in case, gets 02001. EXTRA is never checked, so it may be null when passed on.
        if ("SignVerifyHMAC".equals(SERVICE_ID) ||
                "SignVerifyPKI".equals(SERVICE_ID) ||
                "IdentityVerifyHMAC".equals(SERVICE_ID) ||
                "IdentityVerifyPKI".equals(SERVICE_ID) ||
                "RealNameLoginHMAC".equals(SERVICE_ID) ||
                "RealNameLoginPKI".equals(SERVICE_ID)) {
        } else {
            result = "结果码：02001";
            Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
            return;
        }

        ResultHandler handler = new ResultHandler(this);
        // 延时启动查找eID线程
        launchThread = new DelayedLaunchThread(this, APP_ID, APP_KEY, BIZ_SEQ_ID, SERVICE_ID, HANDLER, EXTRA,
                newintent, handler);
        // launchThread is assigned only after every check passes, so it stays null whenever a
        // check fails.
        launchThread.start();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers pages closed after a failed check, where no thread exists.
        // interrupt only sets the thread's interrupt flag, and the thread has to notice the flag
        // to stop.
        if (launchThread != null) {
            launchThread.interrupt();
        }
    }

    @Override
    public void onClick(View v) {
        // The back button is the only view wired to this listener, so any click closes the page.
        finish();
    }

}
