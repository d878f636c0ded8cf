// Stand-in for the crypt SDK's Base64 (not served by any registry), handed on to commons-codec.
package com.ai.paas.saas.crypt_sdk.util;

public final class Base64 {

    private Base64() {
    }

    public static String encode(byte[] data) {
        return org.apache.commons.codec.binary.Base64.encodeBase64String(data);
    }
}
