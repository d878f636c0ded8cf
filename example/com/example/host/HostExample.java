/*
 * Drives one eID request end to end under Robolectric, the way a host would. It starts an
 * in-process EidAuthServer and points eidsp.auth.url at it. It then builds the find page's intent
 * from system properties and walks EidFlow's steps in order: find, tap, the PIN page for PKI only,
 * then verify. Each step is fed the intent that the step before it returned. A null intent ends
 * the walk early, and the static done flag that ResultHandler sets decides whether the screens'
 * last message is printed instead.
 */
package com.example.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.example.activity.EidFindEidActivity;
import com.example.activity.EidFlow;

import java.util.Collections;
import java.util.Map;

import eidsp.standin.EidAuthServer;

import org.apache.commons.codec.binary.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A host app's part, run under Robolectric: it starts the SDK's find page with the inputs given on
 * the command line (-Dservice, -DappId, -DappKey, -DbizSeqId, -Dextra, -Dname, -DidNum), plays the
 * device (NFC on, a stand-in card with the tag id -DtagId, in hex) and the user (the PIN -Dpin), and
 * prints what its Handler got, or what the screens showed when they stopped short. The stand-in eID
 * service runs in-process and knows the app id APP-0001.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** The host's Handler: prints the result and closes the SDK's last page. */
    public static class ResultHandler extends Handler {
        /**
         * Static and volatile because run never holds a ResultHandler instance; it only passes the
         * class name in HANDLER and polls this flag through verify's delivered check.
         */
        static volatile boolean done;

        @Override
        public void handleMessage(Message msg) {
            // msg.obj is read as a map, and ACTIVITY_OBJ in it must be an Activity or the cast
            // below throws.
            Map<?, ?> result = (Map<?, ?>) msg.obj;
            System.out.println("Handler: what=" + msg.what + " RESULT_CODE=" + result.get("RESULT_CODE")
                    + " APP_EID_CODE=" + result.get("APP_EID_CODE") + " EXTRA=" + result.get("EXTRA"));
            ((Activity) result.get("ACTIVITY_OBJ")).finish();
            // Set last, so done turns true only after the result is printed and the page is
            // finished.
            done = true;
        }
    }

    @Test
    public void run() throws Exception {
        // The server knows only APP-0001, so any other -DappId is refused.
        EidAuthServer server = new EidAuthServer(0, Collections.singleton("APP-0001"));
        System.setProperty("eidsp.auth.url", server.qrvalidateUrl());
        String service = System.getProperty("service");
        // A service id ending in PKI picks the PKI_ prefix for name and ID number; anything else
        // picks HMAC_, even a missing -Dservice. For example, IdentityVerifyPKI gives PKI_NAME and
        // PKI_IDNUM.
        String kind = service != null && service.endsWith("PKI") ? "PKI" : "HMAC";
        Intent request = new Intent(RuntimeEnvironment.getApplication(), EidFindEidActivity.class)
                .putExtra("APP_ID", System.getProperty("appId")).putExtra("APP_KEY", System.getProperty("appKey"))
                .putExtra("BIZ_SEQ_ID", System.getProperty("bizSeqId")).putExtra("SERVICE_ID", service)
                .putExtra("HANDLER", ResultHandler.class.getName()).putExtra("EXTRA", System.getProperty("extra"))
                .putExtra(kind + "_NAME", System.getProperty("name")).putExtra(kind + "_IDNUM", System.getProperty("idNum"));

        EidFlow.nfcOn();
        EidFlow flow = new EidFlow();
        Intent next = flow.findEid(request);
        if (next != null) {
            // Without -DtagId the card id is the four bytes 04A1B2C3; decodeHex throws on
            // odd-length or non-hex text.
            next = flow.tap(next, EidFlow.card(Hex.decodeHex(System.getProperty("tagId", "04A1B2C3"))));
        }
        // Only PKI services pass through the PIN page; a missing -Dpin types no digits.
        if (next != null && kind.equals("PKI")) {
            next = flow.enterPin(next, System.getProperty("pin", ""));
        }
        if (next != null) {
            flow.verify(next, () -> ResultHandler.done);
        }
        // If done is still false, a step returned null or verify stopped on a toast or on the PIN
        // page's warning, and flow.shown holds that text.
        if (!ResultHandler.done) {
            System.out.println("Stopped: " + flow.shown);
        }
        server.stop();
    }
}
