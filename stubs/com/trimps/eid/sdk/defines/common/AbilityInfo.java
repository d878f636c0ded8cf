// Stand-in for the eID card SDK (a device: not served by any registry), called members only.
package com.trimps.eid.sdk.defines.common;

public class AbilityInfo {
    /** The card's carrier id. */
    public byte[] idCarrier;
}
