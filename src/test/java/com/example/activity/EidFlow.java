/*
 * Steps a test through the SDK's pages under Robolectric, building each Activity from the intent
 * the previous page started: findEid, tap, enterPin or typePin, then verify. Each step resets the
 * toast record and runs the main looper until the page starts another Activity or shows a toast.
 * It returns the started intent and leaves the latest toast text in shown. The PIN page controller
 * is kept in pinPage between calls, because verify may bring that page back and typePin types into
 * it again.
 */
package com.example.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.example.R;
import com.jungly.gridpasswordview.GridPasswordView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the device and the user through the screens that a host starts, under Robolectric: each
 * step returns the next page's intent, or null with {@link #shown} set when the screens stopped.
 */
public final class EidFlow {

    /** The toast or the PIN page's warning that the screens showed when they stopped. */
    public String shown;

    /**
     * Set by enterPin, so enterPin must run before typePin or before a verify that can return to
     * the PIN page.
     */
    private ActivityController<EidEnterPasswordActivity> pinPage;

    public static void nfcOn() {
        Context context = RuntimeEnvironment.getApplication();
        // The hardware flag, the system feature and the adapter's enabled state are all switched
        // on, so a check on any one of them finds NFC available.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
    }

    /** A host's request to that page, with every extra that all services take. */
    public static Intent request(Class<? extends Activity> page, String serviceId) {
        return new Intent(RuntimeEnvironment.getApplication(), page)
                .putExtra("APP_ID", "app").putExtra("APP_KEY", "key").putExtra("BIZ_SEQ_ID", "biz")
                .putExtra("SERVICE_ID", serviceId).putExtra("HANDLER", "host.Handler").putExtra("EXTRA", "x");
    }

    /** The intent that a tapped IsoDep card with that tag id brings. */
    public static Intent card(byte[] tagId) throws ReflectiveOperationException {
        // createMockTag is not public API, so it is called by reflection. The tag lists one
        // technology with one empty extras bundle to match, and a service handle of 0.
        Tag tag = (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
                .invoke(null, tagId, new int[] {3}, new Bundle[] {new Bundle()}, 0L);
        // The card arrives as an ACTION_TECH_DISCOVERED intent carrying the tag in EXTRA_TAG.
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /** Starts the find page with the host's request and waits for the NFC page. */
    public Intent findEid(Intent request) {
        // Reset first, so a toast from an earlier step or test is not taken as this page stopping.
        ShadowToast.reset();
        // setup drives create, start and resume, so the page's start checks run before the wait.
        return next(Robolectric.buildActivity(EidFindEidActivity.class, request).setup().get());
    }

    /** Opens the NFC page and taps the card on it. */
    public Intent tap(Intent nfcPage, Intent card) {
        ShadowToast.reset();
        ActivityController<EidNfcEidActivity> nfc = Robolectric.buildActivity(EidNfcEidActivity.class, nfcPage).setup();
        // The card is delivered through newIntent to the already resumed NFC page.
        nfc.newIntent(card);
        return next(nfc.get());
    }

    /** Opens the PIN page and types the PIN into it. */
    public Intent enterPin(Intent pinPageIntent, String pin) {
        pinPage = Robolectric.buildActivity(EidEnterPasswordActivity.class, pinPageIntent).setup();
        return typePin(pin);
    }

    /** Types the PIN into the open PIN page, digit by digit, and leaves it for the next page. */
    public Intent typePin(String pin) {
        ShadowToast.reset();
        GridPasswordView view = pinPage.get().findViewById(R.id.gpv_normal);
        for (char digit : pin.toCharArray()) {
            view.append(String.valueOf(digit));
        }
        Intent next = next(pinPage.get());
        // Pausing and stopping leaves the PIN page in the background behind verify, so verify can
        // later restart and resume it.
        pinPage.pause().stop();
        return next;
    }

    /**
     * Opens the verify page and waits until the host's handler has its message or the screens stop:
     * a toast, or the waiting PIN page brought back with its warning.
     */
    public void verify(Intent verifyPage, BooleanSupplier delivered) {
        ShadowToast.reset();
        Activity verify = Robolectric.buildActivity(EidVerifyActivity.class, verifyPage).setup().get();
        Intent[] back = new Intent[1];
        // The wait ends on any of three events: the host's delivered check, a toast, or the verify
        // page starting another activity. An activity started here is taken as the PIN page being
        // sent back.
        await(() -> delivered.getAsBoolean() || ShadowToast.shownToastCount() > 0
                || (back[0] = shadowOf(verify).getNextStartedActivity()) != null);
        shown = ShadowToast.getTextOfLatestToast();
        if (back[0] != null) {
            // The returned intent goes to the kept PIN page, which is then restarted and resumed
            // so it shows its warning. That warning text replaces any toast text in shown.
            pinPage.newIntent(back[0]).restart().resume();
            shown = ((TextView) pinPage.get().findViewById(R.id.tv_warn)).getText().toString();
        }
    }

    private Intent next(Activity from) {
        Intent[] next = new Intent[1];
        // Both conditions are checked after each idle, but only a started activity sets next[0],
        // so a toast alone makes the step return null.
        await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null || ShadowToast.shownToastCount() > 0);
        shown = ShadowToast.getTextOfLatestToast();
        return next[0];
    }

    /** Runs the main looper until done, for at most 20 seconds. */
    public static void await(BooleanSupplier done) {
        // Polls every 20 ms against a 20-second wall-clock deadline; each round idles the main
        // looper first, so the check sees the work that has run.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // An AssertionError makes a stuck flow fail the test instead of hanging it.
                throw new AssertionError("the screens went no further");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
