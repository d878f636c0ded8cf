/*
 * Opens the reader, fills an AbilityInfo from the card, closes the reader and returns the filled
 * object as the tag of a ResourceHelper. It has the same shape as CertInfoReader; only the card
 * call differs.
 */
package com.example.sdk;

import com.trimps.eid.sdk.defines.common.AbilityInfo;
import com.trimps.eid.sdk.idspapi.core.DeviceReader;

/**
 * 读取卡片能力信息，tag 为 AbilityInfo
 */
public class AbilityInfoReader extends DeviceTaskBase {

    public AbilityInfoReader(DeviceReader reader) {
        super(reader);
    }

    public final ResourceHelper read() throws ReaderException, ReaderStateException {
        ResourceHelper resourceHelper = new ResourceHelper();
        openReader(reader);

        AbilityInfo abilityInfo = new AbilityInfo();
        checkResult("getAbilityInfo", reader.getAbilityInfo(abilityInfo));
        closeReader(reader);

        resourceHelper.tag = abilityInfo;
        return resourceHelper;
    }
}
