/*
 * Shows the eID PIN entry page and hands every change of the grid password field to a
 * PasswordInputListener. It also turns a status value kept in shared preferences into a warning
 * each time the page resumes. onCreate clears the "TIME" entry of the "test" preferences,
 * publishes the page through the static instance field, and passes the launch extras, the
 * forwarded NEWINTENT and the launch intent to the listener. onResume reads "TIME" back, so
 * whatever it holds at that moment decides the warning.
 */
package com.example.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.sdk.ResourceHelper;
import com.jungly.gridpasswordview.GridPasswordView;

/**
 * eID密码输入界面 (输入框使用的第三方)
 */
public class EidEnterPasswordActivity extends Activity implements View.OnClickListener {

    /**
     * 密码
     */
    String password = "";

    /**
     * 密码输入控件
     */
    GridPasswordView passwordView;

    /**
     * 页面退出按钮
     */
    private ImageButton backButton;

    /**
     * 页面标题
     */
    private TextView titleView;

    /**
     * 提示内容
     */
    private TextView warnText;

    /**
     * 提示图标
     */
    private ImageView warnIcon;

    /**
     * 实例化自己
     */
    public static EidEnterPasswordActivity instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getResourceId(getApplication(), "layout", "eid_activity_enterpassword"));

        // 获取输入控件
        passwordView = findViewById(ResourceHelper.getResourceId(getApplication(), "id", "gpv_normal"));

        // 退出按钮
        backButton = findViewById(ResourceHelper.getResourceId(getApplication(), "id", "ib_arrows"));
        backButton.setOnClickListener(this);

        // 初始化标题
        titleView = findViewById(ResourceHelper.getResourceId(getApplication(), "id", "tv_title"));
        titleView.setText("查找eID");

        // 初始化提示内容
        warnText = findViewById(ResourceHelper.getResourceId(getApplication(), "id", "tv_warn"));
        // 提示内容的图标
        warnIcon = findViewById(ResourceHelper.getResourceId(getApplication(), "id", "iv_warn"));
        // The icon starts hidden, and onResume is the only place in this class that makes it
        // visible.
        warnIcon.setVisibility(View.INVISIBLE);

        // 第一次进入时设置提示内容为空
        SharedPreferences sharedPreferences = getSharedPreferences("test", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Resetting TIME to empty means the onResume that follows this onCreate shows no warning.
        // commit writes synchronously, so the reset is in place before onResume reads it.
        editor.putString("TIME", "");
        editor.commit();

        // 实例化自己
        instance = this;

        // 密码输入结束监听
        final Intent intent = getIntent();

        // APP_ID
        final String APP_ID = intent.getStringExtra("APP_ID");
        // APP_KEY
        final String APP_KEY = intent.getStringExtra("APP_KEY");
        // 业务流水号
        final String BIZ_SEQ_ID = intent.getStringExtra("BIZ_SEQ_ID");
        // SERVICE_ID
        final String SERVICE_ID = intent.getStringExtra("SERVICE_ID");
        // 业务名称
        final String HANDLER = intent.getStringExtra("HANDLER");
        // newIntent回调
        final Intent NEWINTENT = intent.getParcelableExtra("NEWINTENT");
        // 额外的参数
        final String EXTRA = intent.getStringExtra("EXTRA");

        // getStringExtra returns null for any key the caller left out, and these values reach the
        // listener unchecked.
        passwordView.setOnPasswordChangedListener(new PasswordInputListener(this, SERVICE_ID, APP_ID, APP_KEY, BIZ_SEQ_ID, HANDLER,
                NEWINTENT, EXTRA, intent));
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences sharedPreferences = getSharedPreferences("test", Context.MODE_PRIVATE);
        // TIME selects one of four cases. Empty shows nothing. "试" reports that card information
        // could not be read. "定" reports a locked card. Any other text is placed into the
        // wrong-password message as the remaining try count, so "2" gives "密码输入错误，您还有2次尝试机会".
        String time = sharedPreferences.getString("TIME", "");
        if(!TextUtils.isEmpty(time) && time.equals("试")){
            warnIcon.setVisibility(View.VISIBLE);
            warnText.setText("获取卡信息失败，请点击返回重试");
            // Returning here skips the reset at the end, so after a card-read failure the typed
            // digits stay in the field. In every other case, control falls through and the field
            // is cleared for a fresh entry.
            return;
        }
        else if(!TextUtils.isEmpty(time) && time.equals("定")){
            warnIcon.setVisibility(View.VISIBLE);
            warnText.setText("您的卡已经被锁定");
        }
        else if(!TextUtils.isEmpty(time)){
            warnIcon.setVisibility(View.VISIBLE);
            warnText.setText("密码输入错误，您还有"+time+"次尝试机会");
        }

        // 清除显示内容
        passwordView.setPassword("");
    }

    @Override
    public void onClick(View v) {
        // Only the back button uses this listener, so any click here closes the page.
        finish();
    }


}
