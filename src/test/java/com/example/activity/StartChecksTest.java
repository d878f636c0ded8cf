/*
 * Checks what the find page does with the host's request before any card is read. Each missing or
 * empty required extra, an unknown service, and a malformed name or ID number toast a 结果码 code and
 * open nothing. Valid input opens the NFC page after at least three seconds, carrying the caller's
 * extras. Pressing back before then keeps the NFC page from opening.
 */
package com.example.activity;

import static com.example.activity.EidFlow.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.example.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartChecksTest {

    @Test
    public void missingOrEmptyExtrasAndUnknownServiceToastTheirCodes() {
        String[] keys = {"APP_ID", "APP_KEY", "BIZ_SEQ_ID", "SERVICE_ID", "HANDLER"};
        for (int i = 0; i < keys.length; i++) {
            EidFlow flow = new EidFlow();
            // Even i sets the extra to null and odd i to an empty string, covering both absent and
            // empty values; the keys map in order to codes 01001 through 01005.
            assertNull(flow.findEid(request(EidFindEidActivity.class, "SignVerifyHMAC").putExtra(keys[i], i % 2 == 0 ? null : "")));
            assertEquals("结果码：0100" + (i + 1), flow.shown);
        }
        EidFlow flow = new EidFlow();
        // SignVerifyCard is not one of the six services, and it gives 02001.
        assertNull(flow.findEid(request(EidFindEidActivity.class, "SignVerifyCard")));
        assertEquals("结果码：02001", flow.shown);
    }

    @Test
    public void backButtonClosesThePageAndTheNfcPageNeverOpens() throws Exception {
        ActivityController<EidFindEidActivity> page = Robolectric.buildActivity(EidFindEidActivity.class, request(EidFindEidActivity.class, "SignVerifyHMAC")).setup();
        page.get().findViewById(R.id.ib_arrows).performClick();
        assertTrue(page.get().isFinishing());
        page.pause().stop().destroy();
        // Sleeping past the three-second delay and then idling lets any start still pending fire
        // before the check.
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(page.get()).getNextStartedActivity());
    }

    @Test
    public void nameAndIdNumberChecksToastTheirCodes() {
        // An empty name or ID number toasts a 0100x code for each kind. A one-character HMAC name,
        // a ten-character HMAC ID number, a four-character PKI name and a seventeen-character PKI
        // ID number toast the 0200x codes.
        String[][] cases = {
                {"HMAC", "", "110101199001011234", "01006"}, {"HMAC", "张三", "", "01007"},
                {"HMAC", "张", "110101199001011234", "02002"}, {"HMAC", "张三", "1101011990", "02003"},
                {"PKI", "", "110101199001011234", "01008"}, {"PKI", "张三", "", "01009"},
                {"PKI", "欧阳小明", "110101199001011234", "02004"}, {"PKI", "张三", "11010119900101123", "02005"}};
        for (String[] c : cases) {
            EidFlow flow = new EidFlow();
            assertNull(flow.findEid(request(EidFindEidActivity.class, "IdentityVerify" + c[0])
                    .putExtra(c[0] + "_NAME", c[1]).putExtra(c[0] + "_IDNUM", c[2])));
            assertEquals(c[3], "结果码：" + c[3], flow.shown);
        }
    }

    @Test
    public void validInputOpensTheNfcPageWithTheCallersExtras() {
        long start = System.currentTimeMillis();
        Intent nfcPage = new EidFlow().findEid(request(EidFindEidActivity.class, "IdentityVerifyHMAC")
                .putExtra("HMAC_NAME", "张三").putExtra("HMAC_IDNUM", "11010119900101123X"));
        // The NFC page starts only after three seconds of real time.
        assertTrue(System.currentTimeMillis() - start >= 3000);
        assertEquals(EidNfcEidActivity.class.getName(), nfcPage.getComponent().getClassName());
        // Each extra on the NFC page intent must equal the same extra in an identical request,
        // including EXTRA and the HMAC name and ID number.
        for (String key : new String[] {"APP_ID", "APP_KEY", "BIZ_SEQ_ID", "SERVICE_ID", "HANDLER", "EXTRA", "HMAC_NAME", "HMAC_IDNUM"}) {
            assertEquals(key, request(EidFindEidActivity.class, "IdentityVerifyHMAC").putExtra("HMAC_NAME", "张三")
                    .putExtra("HMAC_IDNUM", "11010119900101123X").getStringExtra(key), nfcPage.getStringExtra(key));
        }
    }
}
