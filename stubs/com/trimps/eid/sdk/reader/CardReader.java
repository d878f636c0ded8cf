// Stand-in for the eID card SDK (a device: not served by any registry), called members only.
package com.trimps.eid.sdk.reader;

import java.io.IOException;

/** The link to a card, handed to DeviceReader. */
public interface CardReader {
    void connect() throws IOException;

    void close() throws IOException;

    /** The card's tag id. */
    byte[] getId();
}
