// Stand-in for the crypto SDK's CryptoFuncUtil (not served by any registry), handed on to
// commons-codec.
package org.aiav.crypto.util;

import org.apache.commons.codec.binary.Hex;

public final class CryptoFuncUtil {

    private CryptoFuncUtil() {
    }

    public static String bytesToHexString(byte[] data) {
        return Hex.encodeHexString(data);
    }
}
