// Stand-in for the eID card SDK (a device: not served by any registry), called members only.
package com.trimps.eid.sdk.defines.common.alg;

public enum SignAlg {
    TEID_ALG_SHA1_WITH_RSA(1), TEID_ALG_SM3_WITH_SM2(2);

    private final int index;

    SignAlg(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
