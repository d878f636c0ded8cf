/*
 * Decodes Base64 input, opens the reader and reads the card's signing algorithm. It then runs one
 * hashInit, hashUpdate and hashFinal sequence and returns the Base64 of the hashFinal output in
 * ResourceHelper.text. Each step and failure is appended to the inherited log with ErrorCode
 * descriptions. A failing step closes the reader and returns the helper with text still "".
 * Otherwise the reader is closed after the loop. The reader passed to the constructor is used by
 * every step.
 */
package com.example.sdk;

import android.util.Log;

import com.example.utils.HexUtils;
import com.trimps.eid.sdk.defines.common.HashDataFrom;
import com.trimps.eid.sdk.defines.common.HashResult;
import com.trimps.eid.sdk.defines.common.SignAlgInfo;
import com.trimps.eid.sdk.defines.common.alg.HashAlg;
import com.trimps.eid.sdk.idspapi.core.DeviceReader;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

/**
 * 签名
 */
public class SignTask extends DeviceTaskBase {
    /**
     * 待签名数据
     */
    private String dataToSign = "";

    public SignTask(DeviceReader reader, String dataToSign) {
        super(reader);
        this.dataToSign = dataToSign;
    }

    public final ResourceHelper sign() throws ReaderException, ReaderStateException {
        ResourceHelper resourceHelper = new ResourceHelper();
        byte[] data = null;

        //base64解密
        try {
            // UTF-8 is a charset every Java platform must support, so this catch is not expected
            // to run.
            data = Base64.decodeBase64(dataToSign.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        long ret = 0;

        // Open failures are only printed, so a failed open shows up as an error from getSignAlg.
        openReader(reader);

        //获取签名算法
        SignAlgInfo alg_info = new SignAlgInfo();
        try {
            ret = reader.getSignAlg(alg_info);
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions are mapped to -1 so they take the same failure path as a non-zero error
            // code.
            ret = -1L;
        }
        if (0 != ret) {
            appendFailure("getSignAlg", ret);
            closeReader(reader);
            // The reader is closed before this early return, and text is still "".
            return resourceHelper;
        }
        appendSuccess("getSignAlg");
        appendLog("当前卡片支持的签名算法：\r\n\t" +
                alg_info.alg +
                "[Index = " + alg_info.alg.getIndex() + "]");

        //摘要算法
        HashAlg hashAlg;
        switch (alg_info.alg) {
            case TEID_ALG_SHA1_WITH_RSA:
                hashAlg = HashAlg.TEID_ALG_SHA1;
                break;
            case TEID_ALG_SM3_WITH_SM2:
                hashAlg = HashAlg.TEID_ALG_SM3;
                break;
            default:
                hashAlg = HashAlg.TEID_ALG_AUTO;
                break;
        }

        // the card picks the hash algorithm itself
        hashAlg = HashAlg.TEID_ALG_AUTO;

        // Given the assignment just above, this always logs TEID_ALG_AUTO.
        appendLog("签名算法指定为：HashAlg." + hashAlg.name());

        HashDataFrom hashDataFrom = HashDataFrom.DEFAULT;

        {
            for (int i = 0; i < 3; i++) {
                // only the EXTERNAL_AND_CARD source is actually hashed
                switch (i) {
                    // continue skips the try block for this pass, so i = 0 and i = 2 only reassign
                    // hashDataFrom.
                    case 0:
                        hashDataFrom = HashDataFrom.DEFAULT;
                        continue;
                    case 1:
                        hashDataFrom = HashDataFrom.EXTERNAL_AND_CARD;// 使用额外数据与卡片数据
                        // break leaves only the switch, so this pass goes on to hash the data.
                        break;
                    case 2:
                        hashDataFrom = HashDataFrom.EXTERNAL; //使用额外的数据
                        continue;
                }
                try {
                    ret = reader.hashInit(hashAlg, // 计算的算法
                            hashDataFrom //数据的来源
                    );
                    if (0 != ret) {
                        appendFailure("hashInit", ret);
                        closeReader(reader);
                        // Each early return inside the loop closes the reader first and leaves
                        // text as "".
                        return resourceHelper;
                    }

                    //hashUpdate
                    ret = reader.hashUpdate(data); // 摘要的数据
                    if (0 != ret) {
                        appendFailure("hashUpdate", ret);
                        closeReader(reader);
                        return resourceHelper;
                    }

                    //hashFinal
                    HashResult hash_result = new HashResult();
                    ret = reader.hashFinal(hash_result);
                    if (0 != ret) {
                        appendFailure("hashFinal", ret);
                        closeReader(reader);
                        return resourceHelper;
                    }
                    appendSuccess("hashFinal");

                    //获取签名结果
                    byte[] signResultBytes = hash_result.data;

                    // Unchunked Base64 maps every 3 bytes to 4 characters, so a 20-byte result
                    // becomes 28 characters.
                    byte[] tmp = Base64.encodeBase64(signResultBytes);
                    String encodingStr = null;
                    try {
                        encodingStr = new String(tmp, "utf-8");

                        Log.d("RSA or SM2", "sign： " + encodingStr);

                        // text is assigned only here; a failure or exception before this point
                        // leaves it "".
                        resourceHelper.text = encodingStr;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }


                    appendLog("实际使用的Hash算法：" + hash_result.alg);

                    appendLog("hashResult - " + hashDataFrom + " ： " + HexUtils.toHex(hash_result.data, hash_result.data.length));
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }
        // Reached when the loop ends, including after an exception caught inside it.
        closeReader(reader);
        return resourceHelper;

    }

}
