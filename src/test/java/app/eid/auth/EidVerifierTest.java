/*
 * Tests EidVerifier.verifyServiceFour against HTTP services on loopback. The first test uses the
 * in-process EidAuthServer with request data holding spaces, an ampersand and Chinese text. The
 * second uses a fake server whose final confirm reply is not JSON. Each test sets eidsp.auth.url
 * before its call and stops its server in a finally block.
 */
package app.eid.auth;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import eidsp.standin.EidAuthServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EidVerifierTest {

    /**
     * An eID service on loopback that answers each path with its reply ("{base}" is its own address),
     * set as eidsp.auth.url.
     */
    public static HttpServer fakeService(String... pathsAndReplies) throws IOException {
        // Port 0 lets the JDK bind a free ephemeral port, which is read back on the next line; a
        // backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Arguments come in path-then-reply pairs; an odd count makes pathsAndReplies[i + 1]
        // throw.
        for (int i = 0; i < pathsAndReplies.length; i += 2) {
            // {base} is replaced before serving, so a reply can send the client to another path on
            // this same server, as the qrvalidate reply's url does.
            byte[] reply = pathsAndReplies[i + 1].replace("{base}", base).getBytes(StandardCharsets.UTF_8);
            server.createContext(pathsAndReplies[i], ex -> {
                // The declared length is the byte count of the UTF-8 reply, not its char count.
                ex.sendResponseHeaders(200, reply.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply);
                }
            });
        }
        server.start();
        // The client is pointed at /eidsp-auth/qrvalidate whether or not that path was registered.
        // HttpServer matches contexts by longest prefix, so a single "/" context answers every
        // path.
        System.setProperty("eidsp.auth.url", base + "/eidsp-auth/qrvalidate");
        return server;
    }

    private static JSONObject request(String bizSeqId) {
        return new JSONObject().put("app_id", "APP-0001").put("app_key", "key-0001").put("biz_time", "20261215120000")
                .put("biz_sequence_id", bizSeqId).put("data_to_sign", "20261215120000:" + bizSeqId + ":187692")
                .put("idcarrier", "Y2FyZA==").put("eid_sign", "c2lnbg==");
    }

    @Test
    public void aRequestWithoutAttachOrWithSpacesAndAmpersandsInItsDataIsVerified() throws Exception {
        EidAuthServer server = new EidAuthServer(0, Collections.singleton("APP-0001"));
        System.setProperty("eidsp.auth.url", server.qrvalidateUrl());
        try {
            assertEquals("00", EidVerifier.verifyServiceFour(request("BIZ-1")).getString("result_code"));
            // The second request puts a space, an ampersand and non-ASCII text into
            // biz_sequence_id, and so into data_to_sign, and adds an empty attach.
            assertEquals("00", EidVerifier.verifyServiceFour(request("订单 1&2").put("attach", "")).getString("result_code"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aVerifyResultThatIsNoJsonIsAFailure() throws Exception {
        HttpServer server = fakeService("/eidsp-auth/qrvalidate", "{\"state\":\"00\",\"url\":\"{base}/service\"}",
                "/service", "{\"busi_seq_id\":\"BIZ-1\"}", "/eidsp-engine/eidsp/inter/confirm", "busy");
        try {
            // The qrvalidate and service steps both answer normally; 0410 is the code expected
            // when the confirm reply is the non-JSON text busy.
            assertEquals("0410", EidVerifier.verifyServiceFour(request("BIZ-1").put("attach", "")).getString("result_code"));
        } finally {
            server.stop(0);
        }
    }
}
