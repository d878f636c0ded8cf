// Stand-in for the eID card SDK (a device: not served by any registry), called members only.
package com.trimps.eid.sdk.defines.common.alg;

public enum HashAlg {
    TEID_ALG_SHA1, TEID_ALG_SM3, TEID_ALG_AUTO
}
