/*
 * Checks the NFC page on its own. With NFC left off, it toasts a request to turn NFC on. With NFC
 * on, it enables itself on the adapter and routes a tapped card by service: HMAC services go to
 * verify and PKI services go to the PIN page.
 */
package com.example.activity;

import static com.example.activity.EidFlow.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NfcPageTest {

    @Test
    public void nfcOffAsksToTurnItOn() {
        // There is no nfcOn call here, so NFC is not set up for this page.
        Robolectric.buildActivity(EidNfcEidActivity.class, request(EidNfcEidActivity.class, "SignVerifyHMAC")).setup();
        assertEquals("请在设置中开启NFC功能", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTappedCardGoesToVerifyForHmacAndToThePinPageForPki() throws Exception {
        EidFlow.nfcOn();
        EidNfcEidActivity page = Robolectric.buildActivity(EidNfcEidActivity.class, request(EidNfcEidActivity.class, "SignVerifyHMAC")).setup().get();
        // getEnabledActivity shows that the page registered itself with the adapter while resumed.
        assertSame(page, shadowOf(NfcAdapter.getDefaultAdapter(page)).getEnabledActivity());

        String[][] routes = {{"SignVerifyHMAC", "EidVerifyActivity"}, {"IdentityVerifyHMAC", "EidVerifyActivity"},
                {"RealNameLoginHMAC", "EidVerifyActivity"}, {"SignVerifyPKI", "EidEnterPasswordActivity"},
                {"IdentityVerifyPKI", "EidEnterPasswordActivity"}, {"RealNameLoginPKI", "EidEnterPasswordActivity"}};
        for (String[] route : routes) {
            Intent card = EidFlow.card(new byte[] {1, 2, 3, 4});
            // PKI_NAME is added on every route, so the last check shows which routes carry it on.
            Intent next = new EidFlow().tap(request(EidNfcEidActivity.class, route[0]).putExtra("PKI_NAME", "张三"), card);
            assertEquals(route[0], "com.example.activity." + route[1], next.getComponent().getClassName());
            // assertSame requires the very card intent to be passed along as NEWINTENT.
            assertSame(card, next.getParcelableExtra("NEWINTENT"));
            assertEquals("x", next.getStringExtra("EXTRA"));
            // Only IdentityVerifyPKI passes PKI_NAME on; the other five routes drop it.
            assertEquals(route[0].equals("IdentityVerifyPKI") ? "张三" : null, next.getStringExtra("PKI_NAME"));
        }
    }
}
