/*
 * Runs all six services end to end through EidFlow against one EidAuthServer shared by the class,
 * with HostHandler as the Handler named in HANDLER. It checks the message each service delivers.
 * It checks that the name, ID number and signed data never reach stdout or the Android log. It
 * checks that an empty or refusing service reply arrives as result code 11, and that wrong PINs
 * bring the PIN page back until the card locks. Each run gets its own card byte, because a card's
 * PIN tries carry over between readers, as CardTasksTest shows.
 */
package com.example.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import app.eid.auth.EidVerifierTest;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

import eidsp.standin.EidAuthServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private static final String APP_ID = "APP-0001";
    private static final String[] SERVICES = {"SignVerifyHMAC", "IdentityVerifyHMAC", "RealNameLoginHMAC",
            "SignVerifyPKI", "IdentityVerifyPKI", "RealNameLoginPKI"};

    private static EidAuthServer server;

    /** The host's Handler, named by HANDLER. */
    public static class HostHandler extends Handler {
        /**
         * Static and volatile because the test never holds the handler instance; it reads these
         * fields after verify's delivered check sees result set.
         */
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
        // One server serves the whole class, so a test that changes eidsp.auth.url must set it
        // back to this server's URL.
        server = new EidAuthServer(0, Collections.singleton(APP_ID));
        System.setProperty("eidsp.auth.url", server.qrvalidateUrl());
    }

    @AfterClass
    public static void stopService() {
        server.stop();
    }

    /** Starts at the find page, taps the card and, for PKI, types the PIN. */
    private static EidFlow start(String serviceId, String appId, int card, String pin) throws Exception {
        // Cleared first, so the verify wait sees only this run's message.
        HostHandler.result = null;
        EidFlow.nfcOn();
        EidFlow flow = new EidFlow();
        // Both the HMAC_ and PKI_ name and ID extras are sent, so one intent serves every service;
        // the tag id's last byte is the card number.
        Intent next = flow.tap(flow.findEid(new Intent(RuntimeEnvironment.getApplication(), EidFindEidActivity.class)
                .putExtra("APP_ID", appId).putExtra("APP_KEY", "key-0001").putExtra("BIZ_SEQ_ID", "BIZ" + card)
                .putExtra("SERVICE_ID", serviceId).putExtra("HANDLER", HostHandler.class.getName())
                .putExtra("EXTRA", "order-42").putExtra("HMAC_NAME", "张三").putExtra("HMAC_IDNUM", "110101199001011234")
                .putExtra("PKI_NAME", "李四").putExtra("PKI_IDNUM", "11010119900101123X")), EidFlow.card(new byte[] {7, 0, 0, (byte) card}));
        // Only PKI services open the PIN page; other services ignore pin, which is why the refused
        // HMAC run passes null.
        if (serviceId.endsWith("PKI")) {
            next = flow.enterPin(next, pin);
        }
        flow.verify(next, () -> HostHandler.result != null);
        return flow;
    }

    @Test
    public void eachServiceReachesTheHostsHandler() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // stdout is captured for the log check at the end and restored in the finally block.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            for (int what = 0; what < SERVICES.length; what++) {
                // The loop index is both the card number and the expected what, from 0 for
                // SignVerifyHMAC to 5 for RealNameLoginPKI.
                start(SERVICES[what], APP_ID, what, "123456");
                Map<String, Object> result = HostHandler.result;
                assertEquals(SERVICES[what], what, HostHandler.what);
                assertEquals(SERVICES[what], "00", result.get("RESULT_CODE"));
                // APP_EID_CODE is expected to be 64 characters long for every service.
                assertEquals(64, ((String) result.get("APP_EID_CODE")).length());
                assertEquals("order-42", result.get("EXTRA"));
                assertTrue(result.get("ACTIVITY_OBJ") instanceof EidVerifyActivity);
            }
        } finally {
            System.setOut(out);
        }
        StringBuilder logs = new StringBuilder(printed.toString("UTF-8"));
        // Android log lines are appended to the captured stdout, so one pattern checks both.
        ShadowLog.getLogs().forEach(log -> logs.append(log.msg).append('\n'));
        // neither the data to sign (time:BIZ_SEQ_ID:187692) nor the name and ID number
        assertFalse(logs.toString(), Pattern.compile("(:|%3A)187692|11010119900101123|张三|李四").matcher(logs).find());
    }

    @Test
    public void aServiceReplyWithoutItsFieldsArrivesAs11() throws Exception {
        // A single "/" context answers every step of the service exchange with an empty JSON
        // object.
        HttpServer fake = EidVerifierTest.fakeService("/", "{}");
        try {
            for (int what = 0; what < SERVICES.length; what++) {
                // Cards 20 to 25 keep these runs apart from the cards used by the other tests.
                start(SERVICES[what], APP_ID, 20 + what, "123456");
                assertEquals(SERVICES[what], what, HostHandler.what);
                assertEquals(SERVICES[what], "11", HostHandler.result.get("RESULT_CODE"));
            }
        } finally {
            fake.stop(0);
            // Points the client back at the class's server for the tests that follow.
            System.setProperty("eidsp.auth.url", server.qrvalidateUrl());
        }
    }

    @Test
    public void aRequestTheServiceRefusesArrivesAs11() throws Exception {
        // APP-UNKNOWN is not among the server's app ids, so the service refuses the request; the
        // HMAC service needs no PIN.
        start("RealNameLoginHMAC", "APP-UNKNOWN", 10, null);
        // 2 is RealNameLoginHMAC's index in SERVICES.
        assertEquals(2, HostHandler.what);
        assertEquals("11", HostHandler.result.get("RESULT_CODE"));
        // A refused request carries no APP_EID_CODE.
        assertFalse(HostHandler.result.containsKey("APP_EID_CODE"));
    }

    @Test
    public void aWrongPinBringsThePinPageBackUntilTheCardLocks() throws Exception {
        // Each wrong PIN brings the PIN page back: first with 2 tries left, then 1, and the third
        // locks the card. The host's handler is never called.
        EidFlow flow = start("SignVerifyPKI", APP_ID, 11, "000000");
        assertEquals("密码输入错误，您还有2次尝试机会", flow.shown);
        // typePin types into the PIN page that verify brought back.
        flow.verify(flow.typePin("000001"), () -> HostHandler.result != null);
        assertEquals("密码输入错误，您还有1次尝试机会", flow.shown);
        flow.verify(flow.typePin("000002"), () -> HostHandler.result != null);
        assertEquals("您的卡已经被锁定", flow.shown);
        assertNull(HostHandler.result);
    }
}
