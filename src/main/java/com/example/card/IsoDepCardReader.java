/*
 * Adapts an NFC IsoDep tag to the SDK's CardReader: connect and close go straight to IsoDep, and
 * the tag's own id serves as the card id.
 */
package com.example.card;

import android.nfc.tech.IsoDep;

import com.trimps.eid.sdk.reader.CardReader;

import java.io.IOException;

/**
 * 基于NFC IsoDep的读卡器
 */
public class IsoDepCardReader implements CardReader {

    private final IsoDep isoDep;

    public IsoDepCardReader(IsoDep isoDep) {
        this.isoDep = isoDep;
    }

    @Override
    public void connect() throws IOException {
        isoDep.connect();
    }

    @Override
    public void close() throws IOException {
        isoDep.close();
    }

    @Override
    public byte[] getId() {
        return isoDep.getTag().getId();
    }
}
