/*
 * Reads the card's certificate information through a DeviceReader and returns it as the tag of a
 * ResourceHelper, which the caller casts to CertInfo.
 */
package com.example.card;

import com.example.sdk.DeviceTaskBase;
import com.example.sdk.ReaderException;
import com.example.sdk.ReaderStateException;
import com.example.sdk.ResourceHelper;
import com.trimps.eid.sdk.defines.common.CertInfo;
import com.trimps.eid.sdk.idspapi.core.DeviceReader;

/**
 * 读取卡片证书信息，tag 为 CertInfo
 */
public class CertInfoReader extends DeviceTaskBase {

    public CertInfoReader(DeviceReader reader) {
        super(reader);
    }

    public final ResourceHelper read() throws ReaderException, ReaderStateException {
        ResourceHelper resourceHelper = new ResourceHelper();
        openReader(reader);

        CertInfo certInfo = new CertInfo();
        // getCertInfo fills the CertInfo in place; its return code goes to checkResult under the
        // name getCertInfo.
        checkResult("getCertInfo", reader.getCertInfo(certInfo));
        closeReader(reader);

        resourceHelper.tag = certInfo;
        return resourceHelper;
    }
}
