// Stand-in for the eID card SDK (a device: not served by any registry), called members only.
// A software card: its identity and keys come from the tag id that the CardReader gives; its PIN
// is 123456, with three tries per card kept while the process runs. Every call returns an
// ErrorCode value, 0 for success.
package com.trimps.eid.sdk.idspapi.core;

import com.trimps.eid.sdk.defines.common.AbilityInfo;
import com.trimps.eid.sdk.defines.common.CertInfo;
import com.trimps.eid.sdk.defines.common.ErrorCode;
import com.trimps.eid.sdk.defines.common.HashDataFrom;
import com.trimps.eid.sdk.defines.common.HashResult;
import com.trimps.eid.sdk.defines.common.SignAlgInfo;
import com.trimps.eid.sdk.defines.common.alg.HashAlg;
import com.trimps.eid.sdk.defines.common.alg.SignAlg;
import com.trimps.eid.sdk.reader.CardReader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

public class DeviceReader {

    private static final String PIN = "123456";
    private static final int MAX_TRIES = 3;
    /** Tries left per card id. */
    private static final Map<String, Integer> TRIES = new ConcurrentHashMap<>();

    private final CardReader cardReader;
    private byte[] id;
    private Mac hash;
    private boolean pinVerified;

    public DeviceReader(CardReader cardReader) {
        this.cardReader = cardReader;
    }

    public long openDevice() {
        try {
            cardReader.connect();
        } catch (IOException e) {
            return ErrorCode.CONNECT_FAILED;
        }
        id = cardReader.getId();
        return ErrorCode.SUCCESS;
    }

    public long closeDevice() {
        if (id == null) {
            return ErrorCode.DEVICE_NOT_OPEN;
        }
        id = null;
        hash = null;
        pinVerified = false;
        try {
            cardReader.close();
        } catch (IOException e) {
            return ErrorCode.CONNECT_FAILED;
        }
        return ErrorCode.SUCCESS;
    }

    public long getSignAlg(SignAlgInfo info) {
        if (id == null) {
            return ErrorCode.DEVICE_NOT_OPEN;
        }
        info.alg = SignAlg.TEID_ALG_SHA1_WITH_RSA;
        return ErrorCode.SUCCESS;
    }

    public long getAbilityInfo(AbilityInfo info) {
        if (id == null) {
            return ErrorCode.DEVICE_NOT_OPEN;
        }
        info.idCarrier = Arrays.copyOf(derive("idcarrier"), 16);
        return ErrorCode.SUCCESS;
    }

    public long getCertInfo(CertInfo info) {
        if (id == null) {
            return ErrorCode.DEVICE_NOT_OPEN;
        }
        info.set("CN=eID CA " + Hex.encodeHexString(derive("issuer")).substring(0, 4),
                Hex.encodeHexString(derive("issuersn")).substring(0, 16),
                Hex.encodeHexString(derive("sn")).substring(0, 16));
        return ErrorCode.SUCCESS;
    }

    /** The card hashes with its own algorithm, SHA-1, keyed with the card's key. */
    public long hashInit(HashAlg alg, HashDataFrom from) {
        if (id == null) {
            return ErrorCode.DEVICE_NOT_OPEN;
        }
        hash = mac("hashkey");
        if (from != HashDataFrom.EXTERNAL) {
            hash.update(derive("idcarrier"));
        }
        return ErrorCode.SUCCESS;
    }

    public long hashUpdate(byte[] data) {
        if (id == null) {
            return ErrorCode.DEVICE_NOT_OPEN;
        }
        hash.update(data);
        return ErrorCode.SUCCESS;
    }

    public long hashFinal(HashResult result) {
        if (id == null) {
            return ErrorCode.DEVICE_NOT_OPEN;
        }
        result.data = hash.doFinal();
        result.alg = HashAlg.TEID_ALG_SHA1;
        hash = null;
        return ErrorCode.SUCCESS;
    }

    public long verifyPin(String pin) {
        if (id == null) {
            return ErrorCode.DEVICE_NOT_OPEN;
        }
        String card = Hex.encodeHexString(id);
        int left = TRIES.getOrDefault(card, MAX_TRIES);
        if (left == 0) {
            return ErrorCode.PIN_LOCKED;
        }
        if (PIN.equals(pin)) {
            TRIES.put(card, MAX_TRIES);
            pinVerified = true;
            return ErrorCode.SUCCESS;
        }
        TRIES.put(card, --left);
        return left == 0 ? ErrorCode.PIN_LOCKED : ErrorCode.PIN_INCORRECT | left;
    }

    /** Signs the data with the card's key once the PIN is verified. */
    public long sign(byte[] data, HashResult result) {
        if (id == null) {
            return ErrorCode.DEVICE_NOT_OPEN;
        }
        if (!pinVerified) {
            return ErrorCode.PIN_NOT_VERIFIED;
        }
        result.data = mac("signkey").doFinal(data);
        result.alg = HashAlg.TEID_ALG_SHA1;
        return ErrorCode.SUCCESS;
    }

    private Mac mac(String label) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(derive(label), "HmacSHA1"));
            return mac;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] derive(String label) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(label.getBytes(StandardCharsets.UTF_8));
            return digest.digest(id);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
