// Stand-in for the eID card SDK (a device: not served by any registry), called members only.
package com.trimps.eid.sdk.defines.common;

import com.trimps.eid.sdk.defines.common.alg.HashAlg;

public class HashResult {
    public byte[] data;
    public HashAlg alg;
}
