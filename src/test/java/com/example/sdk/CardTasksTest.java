/*
 * Runs the card tasks on DeviceReader over mock IsoDep tags built by EidFlow.card, with the tag
 * id's last byte picking the card. It checks that signatures and read values repeat for one card
 * and differ between cards or between data. It checks that SignTask returns empty text and still
 * closes the device when the card throws. It checks that PKI PIN failures end with the tries left
 * and then with 定.
 */
package com.example.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Base64;

import com.example.activity.EidFlow;
import com.example.card.CertInfoReader;
import com.example.card.IsoDepCardReader;
import com.trimps.eid.sdk.defines.common.AbilityInfo;
import com.trimps.eid.sdk.defines.common.CertInfo;
import com.trimps.eid.sdk.defines.common.SignAlgInfo;
import com.trimps.eid.sdk.idspapi.core.DeviceReader;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardTasksTest {

    private static IsoDepCardReader card(int id) throws Exception {
        // Tag ids here begin 9, 9, 9, unlike the 7, 0, 0 ids that ServicesTest uses.
        Tag tag = EidFlow.card(new byte[] {9, 9, 9, (byte) id}).getParcelableExtra(NfcAdapter.EXTRA_TAG);
        return new IsoDepCardReader(IsoDep.get(tag));
    }

    private static DeviceReader device(int id) throws Exception {
        return new DeviceReader(card(id));
    }

    private static String sign(int card, String data) throws Exception {
        // NO_WRAP keeps the Base64 input on one line.
        return new SignTask(device(card), Base64.encodeToString(data.getBytes(), Base64.NO_WRAP)).sign().text;
    }

    private static String pkiFailure(int card, String pin) throws Exception {
        try {
            new PkiSignTask(device(card), pin, "ZGF0YQ==").sign();
        } catch (ReaderException e) {
            return e.toString();
        }
        // Reached only when sign returned normally, meaning the card accepted the PIN.
        fail("the PIN " + pin + " was taken");
        return null;
    }

    @Test
    public void signTaskTextChangesWithDataAndCard() throws Exception {
        String text = sign(1, "20261215:biz:187692");
        // The signature text is expected to be 28 characters, and the same card and data give the
        // same text each time.
        assertEquals(28, text.length());
        assertEquals(text, sign(1, "20261215:biz:187692"));
        assertNotEquals(text, sign(1, "20261215:biz2:187692"));
        assertNotEquals(text, sign(2, "20261215:biz:187692"));
    }

    @Test
    public void signTaskEndsInAFailureWhenTheCardThrowsOnItsSignAlgorithm() throws Exception {
        // The anonymous DeviceReader throws from getSignAlg, as a card removed during the task
        // would.
        SignTask task = new SignTask(new DeviceReader(card(4)) {
            @Override
            public long getSignAlg(SignAlgInfo info) {
                throw new IllegalStateException("card removed");
            }
        }, "ZGF0YQ==");
        // The task still returns, with empty text, and its log records both the failed getSignAlg
        // and the device being closed.
        assertEquals("", task.sign().text);
        assertTrue(task.log.toString(), task.log.toString().contains("getSignAlg 失败"));
        assertTrue(task.log.toString(), task.log.toString().contains("closeDevice成功"));
    }

    @Test
    public void pkiSignTaskEndsAWrongPinInTheTriesLeftAndALockedCardIn定() throws Exception {
        // The correct PIN 123456 signs first. The four wrong PINs that follow end in 2, 1, then 定
        // twice, so a locked card stays locked.
        assertFalse(new PkiSignTask(device(3), "123456", "ZGF0YQ==").sign().text.isEmpty());
        for (char end : "21定定".toCharArray()) {
            String failure = pkiFailure(3, "000000");
            assertEquals(failure, end, failure.charAt(failure.length() - 1));
        }
    }

    @Test
    public void readersReturnTheCardsValues() throws Exception {
        // idCarrier is the same on two reads of card 5 and differs on card 6.
        AbilityInfo first = (AbilityInfo) new AbilityInfoReader(device(5)).read().tag;
        assertArrayEquals(first.idCarrier, ((AbilityInfo) new AbilityInfoReader(device(5)).read().tag).idCarrier);
        assertFalse(Arrays.equals(first.idCarrier, ((AbilityInfo) new AbilityInfoReader(device(6)).read().tag).idCarrier));

        CertInfo cert = (CertInfo) new CertInfoReader(device(5)).read().tag;
        CertInfo again = (CertInfo) new CertInfoReader(device(5)).read().tag;
        CertInfo other = (CertInfo) new CertInfoReader(device(6)).read().tag;
        // Issuer, issuer serial and serial number together match across two separate readers on
        // the same card.
        assertEquals(cert.getIssuer() + cert.getIssuerSN() + cert.getSN(), again.getIssuer() + again.getIssuerSN() + again.getSN());
        assertNotEquals(cert.getSN(), other.getSN());
    }
}
