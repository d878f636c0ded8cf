// Stand-in for the eID card SDK (a device: not served by any registry), called members only.
package com.trimps.eid.sdk.defines.common;

public class CertInfo {
    private String issuer;
    private String issuerSN;
    private String sn;

    /** Filled by the device. */
    public void set(String issuer, String issuerSN, String sn) {
        this.issuer = issuer;
        this.issuerSN = issuerSN;
        this.sn = sn;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getIssuerSN() {
        return issuerSN;
    }

    public String getSN() {
        return sn;
    }
}
