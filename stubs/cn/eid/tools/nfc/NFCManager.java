// Stand-in for the eID tools' NFCManager (not served by any registry): the device's NfcAdapter,
// where a device without one counts as NFC off.
package cn.eid.tools.nfc;

import android.content.Context;
import android.nfc.NfcAdapter;

public class NFCManager {

    private final NfcAdapter adapter;

    private NFCManager(NfcAdapter adapter) {
        this.adapter = adapter;
    }

    public static NFCManager getInstance(Context context) {
        return new NFCManager(NfcAdapter.getDefaultAdapter(context));
    }

    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public NfcAdapter getAdapter() {
        return adapter;
    }
}
