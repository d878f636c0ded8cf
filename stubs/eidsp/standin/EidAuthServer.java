// Stand-in for the eID authentication service (a sign-in service that can't be had here): a plain
// HTTP server on loopback answering the four calls that app.eid.auth.EidVerifier makes. The app
// ids it knows are given at its start. On its own:
//   mvn -q compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java -Dexec.mainClass=eidsp.standin.EidAuthServer -Dexec.args="PORT APP_ID..."
package eidsp.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONObject;

public final class EidAuthServer {

    private static final String SERVICE = "/eidsp-auth/service/";

    private final HttpServer server;
    private final Set<String> appIds;
    /** The card named in each accepted verification, by app id and busi_seq_id. */
    private final Map<String, String> cards = new ConcurrentHashMap<>();

    public EidAuthServer(int port, Collection<String> appIds) throws IOException {
        this.appIds = new HashSet<>(appIds);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/eidsp-auth/qrvalidate", ex -> reply(ex, qrvalidate(new JSONObject(body(ex)))));
        server.createContext(SERVICE, ex -> reply(ex, "GET".equals(ex.getRequestMethod()) ? new JSONObject()
                : verify(ex.getRequestURI().getPath().substring(SERVICE.length()), new JSONObject(decoded(ex)))));
        server.createContext("/eidsp-engine/eidsp/inter/confirm", ex -> reply(ex, confirm(new JSONObject(decoded(ex)))));
        server.start();
    }

    /** The address to give EidVerifier as eidsp.auth.url. */
    public String qrvalidateUrl() {
        return base() + "/eidsp-auth/qrvalidate";
    }

    public void stop() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private JSONObject qrvalidate(JSONObject request) {
        if (!appIds.contains(request.optString("app_id"))) {
            return new JSONObject().put("state", "01").put("desc", "unknown app_id");
        }
        return new JSONObject().put("state", "00").put("url", base() + SERVICE + request.optString("service_id"));
    }

    private JSONObject verify(String serviceId, JSONObject request) {
        JSONObject certId = request.optJSONObject("eid_cert_id");
        String card = request.has("idcarrier") ? request.optString("idcarrier")
                : certId == null ? "" : certId.optString("eidIssuer") + certId.optString("eidIssuerSn") + certId.optString("eidSn");
        if (request.optString("eid_sign").isEmpty() || card.isEmpty()) {
            return new JSONObject().put("desc", "no eid_sign or no card");
        }
        if (("3".equals(serviceId) || "5".equals(serviceId)) && !request.has("user_id_info")) {
            return new JSONObject().put("desc", "no user_id_info");
        }
        String busiSeqId = request.optString("biz_sequence_id");
        cards.put(request.optString("app_id") + "/" + busiSeqId, card);
        return new JSONObject().put("busi_seq_id", busiSeqId);
    }

    private JSONObject confirm(JSONObject request) {
        String appId = request.optString("appId");
        String card = cards.get(appId + "/" + request.optString("busi_seq_id"));
        if (card == null) {
            return new JSONObject().put("desc", "no such verification");
        }
        try {
            byte[] code = MessageDigest.getInstance("SHA-256").digest((appId + ":" + card).getBytes(StandardCharsets.UTF_8));
            return new JSONObject().put("appeidcode", Hex.encodeHexString(code));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String decoded(HttpExchange ex) throws IOException {
        return URLDecoder.decode(body(ex), "UTF-8");
    }

    private static void reply(HttpExchange ex, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        EidAuthServer server = new EidAuthServer(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length));
        System.out.println("eidsp.auth.url=" + server.qrvalidateUrl());
    }
}
