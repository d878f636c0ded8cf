package com.example.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.util.Collections;
import java.util.Map;

import eidsp.standin.EidAuthServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private static final String APP_ID = "APP-0001";
    private static final String[] SERVICES = {"SignVerifyHMAC", "IdentityVerifyHMAC", "RealNameLoginHMAC",
            "SignVerifyPKI", "IdentityVerifyPKI", "RealNameLoginPKI"};

    private static EidAuthServer server;

    /** The host's Handler, named by HANDLER. */
    public static class HostHandler extends Handler {
        static volatile int what;
        static volatile Map<String, Object> result;

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            what = msg.what;
            result = (Map<String, Object>) msg.obj;
        }
    }

    @BeforeClass
    public static void startService() throws Exception {
        server = new EidAuthServer(0, Collections.singleton(APP_ID));
        System.setProperty("eidsp.auth.url", server.qrvalidateUrl());
    }

    @AfterClass
    public static void stopService() {
        server.stop();
    }

    /** Starts at the find page, taps the card and, for PKI, types the PIN. */
    private static EidFlow start(String serviceId, String appId, int card, String pin) throws Exception {
        HostHandler.result = null;
        EidFlow.nfcOn();
        EidFlow flow = new EidFlow();
        Intent next = flow.tap(flow.findEid(new Intent(RuntimeEnvironment.getApplication(), EidFindEidActivity.class)
                .putExtra("APP_ID", appId).putExtra("APP_KEY", "key-0001").putExtra("BIZ_SEQ_ID", "BIZ" + card)
                .putExtra("SERVICE_ID", serviceId).putExtra("HANDLER", HostHandler.class.getName())
                .putExtra("EXTRA", "order-42").putExtra("HMAC_NAME", "张三").putExtra("HMAC_IDNUM", "110101199001011234")
                .putExtra("PKI_NAME", "李四").putExtra("PKI_IDNUM", "11010119900101123X")), EidFlow.card(new byte[] {7, 0, 0, (byte) card}));
        if (serviceId.endsWith("PKI")) {
            next = flow.enterPin(next, pin);
        }
        flow.verify(next, () -> HostHandler.result != null);
        return flow;
    }

    @Test
    public void eachServiceReachesTheHostsHandler() throws Exception {
        for (int what = 0; what < SERVICES.length; what++) {
            start(SERVICES[what], APP_ID, what, "123456");
            Map<String, Object> result = HostHandler.result;
            assertEquals(SERVICES[what], what, HostHandler.what);
            assertEquals(SERVICES[what], "00", result.get("RESULT_CODE"));
            assertEquals(64, ((String) result.get("APP_EID_CODE")).length());
            assertEquals("order-42", result.get("EXTRA"));
            assertTrue(result.get("ACTIVITY_OBJ") instanceof EidVerifyActivity);
        }
    }

    @Test
    public void aRequestTheServiceRefusesArrivesAs11() throws Exception {
        start("RealNameLoginHMAC", "APP-UNKNOWN", 10, null);
        assertEquals(2, HostHandler.what);
        assertEquals("11", HostHandler.result.get("RESULT_CODE"));
        assertFalse(HostHandler.result.containsKey("APP_EID_CODE"));
    }

    @Test
    public void aWrongPinBringsThePinPageBackUntilTheCardLocks() throws Exception {
        EidFlow flow = start("SignVerifyPKI", APP_ID, 11, "000000");
        assertEquals("密码输入错误，您还有2次尝试机会", flow.shown);
        flow.verify(flow.typePin("000001"), () -> HostHandler.result != null);
        assertEquals("密码输入错误，您还有1次尝试机会", flow.shown);
        flow.verify(flow.typePin("000002"), () -> HostHandler.result != null);
        assertEquals("您的卡已经被锁定", flow.shown);
        assertNull(HostHandler.result);
    }
}
