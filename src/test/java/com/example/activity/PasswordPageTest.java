/*
 * Checks the PIN page on its own. It waits for six digits, then starts the verify page with the
 * PIN and the extras it was given. Each time it comes back, it shows a warning chosen by the TIME
 * value saved in the shared preferences named test.
 */
package com.example.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.example.R;
import com.jungly.gridpasswordview.GridPasswordView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PasswordPageTest {

    private static Intent pinPage() {
        // NEWINTENT holds a bare intent with the action tag, which is enough to check that it is
        // passed through unchanged.
        return new Intent(RuntimeEnvironment.getApplication(), EidEnterPasswordActivity.class)
                .putExtra("APP_ID", "app").putExtra("SERVICE_ID", "IdentityVerifyPKI").putExtra("HANDLER", "host.Handler")
                .putExtra("PKI_NAME", "张三").putExtra("PKI_IDNUM", "110101199001011234")
                .putExtra("NEWINTENT", new Intent("tag")).putExtra("EXTRA", "x");
    }

    @Test
    public void theSixthDigitStartsVerifyWithThePassword() {
        EidEnterPasswordActivity page = Robolectric.buildActivity(EidEnterPasswordActivity.class, pinPage()).setup().get();
        GridPasswordView view = page.findViewById(R.id.gpv_normal);
        view.append("12345");
        // Five digits start nothing; the sixth is what starts the verify page.
        assertNull(shadowOf(page).getNextStartedActivity());
        view.append("6");
        Intent verify = shadowOf(page).getNextStartedActivity();
        assertEquals(EidVerifyActivity.class.getName(), verify.getComponent().getClassName());
        // The typed digits arrive as PASSWORD, in the order they were typed.
        assertEquals("123456", verify.getStringExtra("PASSWORD"));
        assertEquals("张三", verify.getStringExtra("PKI_NAME"));
        assertEquals("tag", ((Intent) verify.getParcelableExtra("NEWINTENT")).getAction());
    }

    @Test
    public void comingBackShowsTheWarningThatTimeSelects() {
        ActivityController<EidEnterPasswordActivity> page = Robolectric.buildActivity(EidEnterPasswordActivity.class, pinPage()).setup();
        TextView warn = page.get().findViewById(R.id.tv_warn);
        // TIME holds 2 for two tries left, 定 for a locked card and 试 for a card read failure, the
        // same endings as PkiSignTask's failure messages.
        String[][] cases = {{"2", "密码输入错误，您还有2次尝试机会"}, {"定", "您的卡已经被锁定"}, {"试", "获取卡信息失败，请点击返回重试"}};
        for (String[] c : cases) {
            // commit rather than apply, so the value is written before the page restarts and reads
            // it.
            page.get().getSharedPreferences("test", Context.MODE_PRIVATE).edit().putString("TIME", c[0]).commit();
            // The pause, stop, restart and resume round acts out coming back from the verify page,
            // which is when the page reads TIME and sets the warning.
            page.pause().stop().restart().resume();
            assertEquals(c[1], warn.getText().toString());
        }
    }
}
