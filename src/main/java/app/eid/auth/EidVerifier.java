/*
 * Runs a three-stage eID check against a remote service for one requested service number, and
 * returns a JSON result. First it requests a QR code under the fixed service "1". Next it fetches
 * a service address and posts a signed, partly encrypted eID request to it. Last it posts a
 * confirm call to the server domain that request yields. The caller's JSONObject is shared by all
 * stages and is written to along the way (service_id, version, busi_seq_id, server_domain). Each
 * stage returns result_code and desc: code00 lets the chain continue, and any other code stops it
 * and is returned to the caller.
 */
package app.eid.auth;

import android.net.Uri;

import com.ai.paas.saas.crypt_sdk.util.Base64;
import com.ai.paas.saas.crypt_sdk.util.CryptPubUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.aiav.crypto.util.CryptoFuncUtil;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import app.constants.CodeConstants;

/**
 * @Description: eid二维码认证请求工具类
 */
public final class EidVerifier {
    /**
     * Maps the ids "1" to "7" to two-digit prefixes; a failure result_code is such a prefix
     * followed by a CodeConstants suffix that marks the failing step. The map is filled once in
     * the static block and only read afterwards.
     */
    private static Map<String, String> serviceCodes = new HashMap<String, String>();
    static {
        serviceCodes.put("1", "01");
        serviceCodes.put("2", "02");
        serviceCodes.put("4", "04");
        serviceCodes.put("3", "03");
        serviceCodes.put("5", "05");
        serviceCodes.put("6", "06");
        serviceCodes.put("7", "07");
    }

    /**
     * Each public entry point only fixes the service id given to runVerification; service "1" has
     * no entry point because sendQrCodeRequest uses it internally.
     */
    public static JSONObject verifyServiceFour(JSONObject serviceJo) {
        return runVerification(serviceJo, "4");
    }

    public static JSONObject verifyServiceTwo(JSONObject serviceJo) {
        return runVerification(serviceJo, "2");
    }

    public static JSONObject verifyServiceFive(JSONObject serviceJo) {
        return runVerification(serviceJo, "5");
    }

    public static JSONObject verifyServiceThree(JSONObject serviceJo) {
        return runVerification(serviceJo, "3");
    }

    public static JSONObject verifyServiceSeven(JSONObject serviceJo) {
        return runVerification(serviceJo, "7");
    }

    public static JSONObject verifyServiceSix(JSONObject serviceJo) {
        return runVerification(serviceJo, "6");
    }

    /**
     * The caller's object must hold app_id, app_key, data_to_sign, biz_time, biz_sequence_id and
     * eid_sign, plus either idcarrier or eidIssuer, eidIssuerSn and eidSn; the three stages run
     * strictly in order, and each needs the previous one to return code00.
     */
    private static JSONObject runVerification(JSONObject serviceJo, String serviceCode) {
        // Written before the QR stage because sendQrCodeRequest reads service_id to choose between
        // PKI and HMAC.
        serviceJo.put("service_id", serviceCode);
        String service_code = serviceCodes.get(serviceCode);
        JSONObject jsonRet = new JSONObject();

        JSONObject jo = sendQrCodeRequest(serviceJo);
        String result_code = jo.getString("result_code");
        // Failures from the QR stage keep that stage's own code, which always uses the prefix of
        // service "1", so verifyServiceFour failing to get the QR address returns "01" + code02
        // and not a "04" code.
        if (!CodeConstants.code00.equals(result_code)) {
            result_code = result_code == null ? service_code + CodeConstants.code03 : result_code;
            jsonRet.put("result_code", result_code);
            jsonRet.put("desc", "eid验证异常");
            return jsonRet;
        }

        // Unlike the other two stages, this failure branch passes on the stage's own desc text.
        jo = startEidVerification(serviceJo, serviceCode);
        result_code = jo.getString("result_code");
        if (!CodeConstants.code00.equals(result_code)) {
            result_code = result_code == null ? service_code + CodeConstants.code07 : result_code;
            jsonRet.put("result_code", result_code);
            jsonRet.put("desc", jo.getString("desc"));
            return jsonRet;
        }

        // The eID stage puts busi_seq_id and server_domain into its data; they are copied into the
        // shared object because fetchVerifyResult reads them only from there.
        JSONObject jsonData = jo.getJSONObject("data");
        serviceJo.put("busi_seq_id", jsonData.getString("busi_seq_id"));
        serviceJo.put("server_domain", jsonData.getString("server_domain"));
        jo = fetchVerifyResult(serviceJo, serviceCode);
        result_code = jo.getString("result_code");
        if (!CodeConstants.code00.equals(result_code)) {
            result_code = result_code == null ? service_code + CodeConstants.code09 : result_code;
            jsonRet.put("result_code", result_code);
            jsonRet.put("desc", "eid验证失败");
            return jsonRet;
        }
        // On success the confirm stage's object is returned unchanged, with code00 and the confirm
        // response under "data"; failures carry only result_code and desc.
        return jo;
    }

    /**
     * 启动eid验证
     */
    private static JSONObject startEidVerification(JSONObject serviceJo, String service_id) {
        JSONObject jsonRet = new JSONObject();
        String service_code = serviceCodes.get(service_id);
        JSONObject jo;
        // Sets the requested id again so the address request is signed for this service and not
        // for the QR stage's "1".
        serviceJo.put("service_id", service_id);
        try {
            jo = requestVerifyUrl(serviceJo);
        } catch (Exception e1) {
            e1.printStackTrace();
            jsonRet.put("result_code", service_code + CodeConstants.code06);
            jsonRet.put("desc", "请求服务地址异常");
            return jsonRet;
        }
        String redirectUrl = null;
        // A reply that could not be parsed (null) and a reply whose state is not code00 both give
        // code05; a transport exception above gives code06 instead.
        if (jo != null && CodeConstants.code00.equals(jo.getString("state"))) {
            redirectUrl = jo.getString("url");
        } else {
            jsonRet.put("result_code", service_code + CodeConstants.code05);
            jsonRet.put("desc", "eid验证失败");
            return jsonRet;
        }
        System.out.println(service_id + " eid验证地址为：" + redirectUrl);

        // The fixed version is stored in the shared object and then copied into the request.
        serviceJo.put("version", "1.0.0");
        try {
            JSONObject paramEid = new JSONObject();
            paramEid.put("version", serviceJo.get("version"));
            paramEid.put("app_id", serviceJo.get("app_id"));

            // idcarrier takes precedence; only without it is the eid_cert_id object built from the
            // three issuer fields.
            if (serviceJo.has("idcarrier")) {
                paramEid.put("idcarrier", serviceJo.get("idcarrier"));
            } else {
                JSONObject eid_cert = new JSONObject();
                eid_cert.put("eidIssuer", serviceJo.get("eidIssuer"));
                eid_cert.put("eidIssuerSn", serviceJo.get("eidIssuerSn"));
                eid_cert.put("eidSn", serviceJo.get("eidSn"));
                paramEid.put("eid_cert_id", eid_cert);
            }
            paramEid.put("eid_sign", serviceJo.get("eid_sign"));

            JSONObject paramSecurityFactor = new JSONObject();
            StringBuilder sign_factor = new StringBuilder();
            // Two separate random factors, each a decimal integer from 0 to 99999 turned into its
            // digit bytes (for example 7 gives the single byte of "7"), are sent in
            // security_factor: the sign factor goes to createSign and the encrypt factor to both
            // enCryptoSoft calls.
            sign_factor.append(new SecureRandom().nextInt(100000));
            String sign_factor_hex = CryptoFuncUtil.bytesToHexString(sign_factor.toString().getBytes());
            paramSecurityFactor.put("sign_factor", sign_factor_hex);

            StringBuilder encrypt_factor = new StringBuilder();
            encrypt_factor.append(new SecureRandom().nextInt(100000));
            String encrypt_factor_hex = CryptoFuncUtil.bytesToHexString(encrypt_factor.toString().getBytes());
            paramSecurityFactor.put("encrypt_factor", encrypt_factor_hex);
            paramEid.put("security_factor", paramSecurityFactor);

            paramEid.put("biz_time", serviceJo.getString("biz_time"));
            paramEid.put("biz_sequence_id", serviceJo.getString("biz_sequence_id"));

            String dataToSign = serviceJo.getString("data_to_sign");
            // The text is Base64-encoded and then encrypted here, whereas the QR stage sends the
            // same data_to_sign as plain URI-encoded text.
            dataToSign = Base64.encode(dataToSign.getBytes());
            dataToSign = CryptPubUtil.enCryptoSoft(serviceJo.getString("app_key"), dataToSign, "1", encrypt_factor_hex);
            System.out.println("加密后的dataToSign=" + dataToSign);
            paramEid.put("data_to_sign", dataToSign);

            // Identity data is added only when all three fields are present; it is serialized and
            // encrypted with the same app_key and encrypt factor.
            if (serviceJo.has("idnum") && serviceJo.has("name") && serviceJo.has("idtype")) {
                JSONObject user_id_info = new JSONObject();
                user_id_info.put("idnum", serviceJo.get("idnum"));
                user_id_info.put("name", serviceJo.get("name"));
                user_id_info.put("idtype", serviceJo.get("idtype"));
                paramEid.put("user_id_info", CryptPubUtil.enCryptoSoft(serviceJo.getString("app_key"), user_id_info.toString(), "1", encrypt_factor_hex));
            }

            // opt returns null for a missing key, so an absent attach is sent as an empty string.
            paramEid.put("attach", serviceJo.opt("attach") == null ? "" : serviceJo.opt("attach"));
            // The signature covers the JSON text at this moment, with "\/" turned back into "/",
            // the same replacement postJson applies before URL-encoding the body; sign must
            // therefore be the last field added, or later fields would fall outside it.
            String s = paramEid.toString().replaceAll("\\\\/", "/");
            paramEid.put("sign", CryptPubUtil.createSign(serviceJo.get("app_key").toString(), s, "1", sign_factor_hex));

            // If the reply cannot be parsed, jo is null and the toString call below throws, which
            // the catch turns into code08; a reply without a non-empty busi_seq_id gives code07.
            jo = postJsonAndParse(paramEid, redirectUrl, true);
            System.out.println("验证结果：" + jo.toString());
            String busi_seq_id = null;
            if (jo.has("busi_seq_id")) {
                busi_seq_id = jo.getString("busi_seq_id");
            }
            if (busi_seq_id == null || busi_seq_id.length() == 0) {
                String msg = "服务端验证失败:" + jo.getString("desc");
                System.out.println(msg);
                jsonRet.put("result_code", service_code + CodeConstants.code07);
                jsonRet.put("desc", "eid验证失败");
                return jsonRet;
            }
        } catch (Exception e) {
            e.printStackTrace();
            jsonRet.put("result_code", service_code + CodeConstants.code08);
            jsonRet.put("desc", "eid验证异常");
            return jsonRet;
        }
        // The busi_seq_id placed into the returned data is the caller's biz_sequence_id, replacing
        // any value the server returned under that key.
        String biz_seq_id = serviceJo.getString("biz_sequence_id");
        String scheme = redirectUrl.substring(0, redirectUrl.indexOf("://") + 3);
        String redirect_preffix = redirectUrl.substring(scheme.length());
        String serverDomain = redirect_preffix.substring(0, redirect_preffix.indexOf("/"));
        serverDomain = scheme + serverDomain;
        jo.put("busi_seq_id", biz_seq_id);
        jo.put("server_domain", serverDomain);
        jsonRet.put("result_code", CodeConstants.code00);
        jsonRet.put("desc", "请求成功");
        jsonRet.put("data", jo);
        return jsonRet;
    }

    /**
     * 获取服务地址
     */
    private static JSONObject requestVerifyUrl(JSONObject serviceJo) throws IOException {
        Random random = new SecureRandom();
        JSONObject joPost = new JSONObject();
        joPost.put("app_id", serviceJo.get("app_id")); // 开发者ID
        joPost.put("service_id", serviceJo.get("service_id")); // 服务ID

        // hash_code is a fresh random decimal string from 0 to 99999 on every call.
        joPost.put("hash_code", random.nextInt(100000) + ""); // 随机数

        JSONObject paramSecurityFactor = new JSONObject();
        StringBuilder sign_factor = new StringBuilder();
        sign_factor.append(random.nextInt(100000));
        String sign_factor_hex = CryptoFuncUtil.bytesToHexString(sign_factor
                .toString().getBytes());
        paramSecurityFactor.put("sign_factor", sign_factor_hex); // 安全要素
        joPost.put("security_factor", paramSecurityFactor);

        // Signed over joPost before sign is added; because this post uses sendEncodeMsg false, the
        // body is the plain toString with its slash escapes kept.
        String sign = CryptPubUtil.createSign(serviceJo.get("app_key")
                .toString(), joPost.toString(), "1", sign_factor_hex); // 签名
        joPost.put("sign", sign);
        // The system property eidsp.auth.url can replace the default endpoint; the method returns
        // the parsed reply or null when it cannot be parsed.
        String qrUrl = System.getProperty("eidsp.auth.url", "https://auth.eidsp.com/eidsp-auth/qrvalidate");
        return postJsonAndParse(joPost, qrUrl, false);
    }

    private static JSONObject sendQrCodeRequest(JSONObject serviceJo) {
        // The QR stage always uses service "1", both for the address request and for its failure
        // prefix.
        String service_id = "1";
        String service_code = serviceCodes.get(service_id);

        // This is the requested service id that runVerification wrote before calling.
        String origin_service_code = serviceJo.getString("service_id");
        // 服务4、5、7使用HMAC，其余使用PKI
        String busiType = !"4".equals(origin_service_code) && !"5".equals(origin_service_code)
                && !"7".equals(origin_service_code) ? "PKI" : "HMAC";
        String appId = serviceJo.getString("app_id");
        String appKey = serviceJo.getString("app_key");
        String dataToSign = serviceJo.getString("data_to_sign");

        JSONObject jsonRet = new JSONObject();
        // A separate object is signed, so the caller's service_id and other fields stay untouched
        // during this stage.
        JSONObject serviceJoTmp = new JSONObject();
        serviceJoTmp.put("service_id", service_id);
        serviceJoTmp.put("app_id", appId);
        serviceJoTmp.put("app_key", appKey);
        JSONObject jo = null;

        try {
            jo = requestVerifyUrl(serviceJoTmp);
        } catch (Exception e2) {
            e2.printStackTrace();
            jsonRet.put("result_code", service_code + CodeConstants.code02);
            jsonRet.put("desc", "请求服务地址异常");
            return jsonRet;
        }
        String qrAddress = null;
        if (jo != null && CodeConstants.code00.equals(jo.getString("state"))) {
            qrAddress = jo.getString("url");
        } else {
            jsonRet.put("result_code", service_code + CodeConstants.code01);
            jsonRet.put("desc", "eid验证失败");
            return jsonRet;
        }
        System.out.println("二维码请求地址为：" + qrAddress);

        // Only appId and dataToSign are URI-encoded; busiType is always "PKI" or "HMAC", and the
        // remaining parameters are fixed.
        String httpUrl = qrAddress + "?appId=" + Uri.encode(appId) + "&dataToSign=" + Uri.encode(dataToSign) + "&busiType=" + busiType + "&status=CARDBINGING&domain=hmac2";
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpReq = new HttpGet(httpUrl);
        httpReq.addHeader("Content-type", "charset=utf-8");
        HttpResponse httpResponse = null;
        try {
            httpResponse = httpClient.execute(httpReq);
            // A status of 300 or above becomes an HttpResponseException, an IOException subclass,
            // so it shares the code04 branch with transport errors.
            if (httpResponse.getStatusLine().getStatusCode() >= 300) {
                throw new HttpResponseException(httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase());
            }
        } catch (IOException e) {
            e.printStackTrace();
            jsonRet.put("result_code", service_code + CodeConstants.code04);
            jsonRet.put("desc", "eid验证失败");
            return jsonRet;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        // The response body is never read; success here only means the GET returned a status below
        // 300.
        jsonRet.put("result_code", CodeConstants.code00);
        jsonRet.put("desc", "请求成功");
        return jsonRet;
    }

    /**
     * 获取验证结果
     */
    private static JSONObject fetchVerifyResult(JSONObject serviceJo, String service_id) {
        String appId = serviceJo.getString("app_id");
        String bussSeqId = serviceJo.getString("busi_seq_id");

        String serveraddress = serviceJo.getString("server_domain");
        // server_domain comes from startEidVerification without a trailing slash, so the path is
        // appended directly.
        String url = serveraddress + "/eidsp-engine/eidsp/inter/confirm";
        String service_code = serviceCodes.get(service_id);

        JSONObject jsonPost = new JSONObject();
        // The request uses the key appId here, not app_id as in the signed requests, and it
        // carries no signature.
        jsonPost.put("busi_seq_id", bussSeqId); // 业务流水号
        jsonPost.put("appId", appId); // 开发者ID

        System.out.println("获取验证结果地址：" + url);
        System.out.println("*获取验证结果地址：" + url);
        HttpResponse httpResponse = null;
        JSONObject jsonRet = new JSONObject();
        JSONObject joResponse;
        try {
            //获取验证结果
            httpResponse = postJson(jsonPost, url, true);
            //解析返回流并封装为json值
            joResponse = parseResponseJson(httpResponse);
            // A null parse is turned into an IOException so it takes the same code10 branch as a
            // failed post.
            if (joResponse == null) {
                throw new IOException("验证结果无法解析");
            }

            jsonRet.put("result_code", CodeConstants.code00);
            jsonRet.put("desc", "请求成功");
            jsonRet.put("data", joResponse);
        } catch (IOException e) {
            e.printStackTrace();
            jsonRet.put("result_code", service_code + CodeConstants.code10);
            jsonRet.put("desc", "eid验证异常");
        }
        return jsonRet;
    }

    /**
     * @Description: 解析返回流并封装为json值
     */
    private static JSONObject parseResponseJson(HttpResponse httpResponse) {
        JSONObject joResponse = null;
        try {
            HttpEntity resEntity = httpResponse.getEntity();
            if (resEntity != null) {
                BufferedReader in = new BufferedReader(new InputStreamReader(resEntity.getContent()));
                StringBuffer strBuffer = new StringBuffer();
                String line = "";
                // The loop appends the initial empty line first, so the text starts with "\r\n"
                // and every line ends with it; JSON parsing skips this as whitespace. The reader
                // uses the platform default charset.
                while (line != null) {
                    strBuffer.append(line).append("\r\n");
                    line = in.readLine();
                }
                in.close();
                System.out.println("response str=" + strBuffer);
                if (strBuffer.length() > 0) {
                    try {
                        joResponse = new JSONObject(strBuffer.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Stays null when there is no entity, reading fails or the text is not a JSON object;
        // errors are only printed.
        return joResponse;
    }

    /**
     * @Description: post请求eid后，解析返回流并封装为json值
     */
    private static JSONObject postJsonAndParse(JSONObject jsonParam, String url, boolean sendEncodeMsg) throws IOException {
        // May return null; callers must check for it before use.
        HttpResponse httpResponse = postJson(jsonParam, url, sendEncodeMsg);
        return parseResponseJson(httpResponse);
    }

    /**
     * @Description: post请求
     */
    private static HttpResponse postJson(JSONObject jsonParam, String url, boolean sendEncodeMsg) throws IOException {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("Content-type", "application/json; charset=utf-8");
        HttpResponse httpResponse = null;
        String msg = jsonParam.toString().replaceAll("\\\\/", "/");
        // With sendEncodeMsg true the body is the URL-encoded JSON with "\/" unescaped, even
        // though the header says application/json; with false it is the raw toString.
        String req = sendEncodeMsg ? URLEncoder.encode(msg, "UTF-8") : jsonParam.toString();
        httpPost.setEntity(new StringEntity(req, "UTF-8"));
        try {
            httpResponse = httpClient.execute(httpPost);
            // 读出应答后即可关闭连接
            if (httpResponse.getEntity() != null) {
                // The body is copied into memory because the finally block shuts the connection
                // manager down, after which a streamed entity could no longer be read.
                httpResponse.setEntity(new BufferedHttpEntity(httpResponse.getEntity()));
            }
        } finally {
            // A new client is created and shut down on every call, so no connections are reused
            // between stages.
            httpClient.getConnectionManager().shutdown();
        }
        return httpResponse;
    }
}
