/*
 * Signs caller data with the card's PKI key. The Base64 input is decoded to bytes, the PIN is
 * checked on the card, and the card signs the bytes. The signature comes back Base64-encoded in
 * the ResourceHelper's text.
 */
package com.example.sdk;

import com.trimps.eid.sdk.defines.common.HashResult;
import com.trimps.eid.sdk.idspapi.core.DeviceReader;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

/**
 * PKI签名：先校验PIN码，再由卡片签名。text 为签名的Base64。
 * PIN码错误时抛出的异常以剩余次数结尾，卡片锁定时以“定”结尾，读卡失败时以“试”结尾。
 */
public class PkiSignTask extends DeviceTaskBase {

    /**
     * PIN码
     */
    private final String password;

    /**
     * 待签名数据（Base64）
     */
    private final String dataToSign;

    public PkiSignTask(DeviceReader reader, String password, String dataToSign) {
        super(reader);
        this.password = password;
        this.dataToSign = dataToSign;
    }

    public final ResourceHelper sign() throws ReaderException, ReaderStateException {
        ResourceHelper resourceHelper = new ResourceHelper();
        // commons-codec's decodeBase64 skips characters outside the Base64 alphabet, so malformed
        // input yields shorter data rather than an error.
        byte[] data = Base64.decodeBase64(dataToSign.getBytes(StandardCharsets.UTF_8));

        openReader(reader);
        // verifyPin runs before sign, and the PIN failures described in the class comment come
        // from this step.
        checkResult("verifyPin", reader.verifyPin(password));

        HashResult signResult = new HashResult();
        checkResult("sign", reader.sign(data, signResult));
        closeReader(reader);

        // encodeBase64 without chunking gives a single line of text with no line breaks.
        resourceHelper.text = new String(Base64.encodeBase64(signResult.data), StandardCharsets.UTF_8);
        return resourceHelper;
    }
}
