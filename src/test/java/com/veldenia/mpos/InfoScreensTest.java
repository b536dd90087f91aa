/*
 * Robolectric tests of the information screens. One is opened from the device screen's info icon,
 * the others through the login screen's forgot-password link. They check shown texts against
 * string resources and link spans against their URLs. Tapping a phone line must send one intent
 * out of the app: a dial intent, or a call intent once the call permission is granted. dial counts
 * host.outside before and after each tap to find that intent.
 */
package com.veldenia.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import by.mtbank.mpos.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoScreensTest extends JobBase {

    /**
     * Granted partway through each test, so later phone taps are expected to place a call rather
     * than open the dialer.
     */
    private static final String CALL_PHONE = "android.permission.CALL_PHONE";

    @Test
    public void infoShowsItsLinesAndDials() {
        start(2);
        await("DeviceActivity", 5);
        assertTrue(host.tap("imageViewInfo"));
        await("InfoActivity", 2);
        // Paired by position: views[i] must show strings[i]; this is a sample of the screen's
        // lines.
        int[] views = {R.id.textViewConnectInfoLine5, R.id.textViewSupportInfoLine4, R.id.textViewAppInfoLine3,
                R.id.textViewConnectInfoLine2, R.id.textViewConnectInfoLine7, R.id.textViewUseInfoLine1, R.id.textViewUseInfoLine4};
        int[] strings = {R.string.txt_connectinfo_line5, R.string.txt_supportinfo_line4, R.string.txt_appinfo_line3,
                R.string.txt_connectinfo_line2, R.string.txt_connectinfo_line7, R.string.txt_useinfo_line1, R.string.txt_useinfo_line4};
        for (int i = 0; i < views.length; i++)
            assertEquals(host.app.getString(strings[i]), text(views[i]));
        // The guide line's first link span must point at the separate link string resource.
        Spanned guide = (Spanned) ((TextView) host.top().findViewById(R.id.textViewUseInfoLine1)).getText();
        assertEquals(host.app.getString(R.string.txt_useinfo_line1_link), guide.getSpans(0, guide.length(), URLSpan.class)[0].getURL());
        // The version line joins a fixed label with the versionName resource.
        assertEquals("Версия ПО: " + host.app.getString(R.string.versionName), text(R.id.textViewAppVersion));

        dial("textViewConnectInfoLine5", Intent.ACTION_DIAL, "tel:+1555555-0101");
        shadowOf(host.app).grantPermissions(CALL_PHONE);
        dial("textViewSupportInfoLine4", Intent.ACTION_CALL, "tel:+1555555-0104");
    }

    @Test
    public void forgotPasswordLeadsToBankInfoWhoseLinesDial() {
        login(1);
        assertTrue(host.tap("forgotPassword"));
        await("ForgotPasswordActivity", 2);
        String s = host.screen();
        assertTrue(s, s.contains("link: Личный кабинет") && s.contains("link: Банк"));
        Spanned call = (Spanned) ((TextView) host.top().findViewById(R.id.textViewCallUrl)).getText();
        // The call link is built from the xtms_host_address resource as an http URL on port 1212.
        assertEquals("http://" + host.app.getString(R.string.xtms_host_address) + ":1212", call.getSpans(0, call.length(), URLSpan.class)[0].getURL());
        assertTrue(host.tap("Банк"));
        await("BankInfoActivity", 2);
        dial("textViewSupportInfoLine2", Intent.ACTION_DIAL, "tel:+1555555-0103");
        shadowOf(host.app).grantPermissions(CALL_PHONE);
        dial("textViewSupportInfoLine4", Intent.ACTION_CALL, "tel:+1555555-0104");
    }

    private void dial(String line, String action, String uri) {
        // Counting first makes the check independent of intents sent by earlier taps.
        int before = host.outside.size();
        assertTrue(host.tap(line));
        // Runs pending main-loop work so the tap's intent is recorded before it is counted.
        host.pump();
        // Exactly one intent per tap; it is then read from the position counted before the tap.
        assertEquals(before + 1, host.outside.size());
        Intent sent = host.outside.get(before);
        assertEquals(action, sent.getAction());
        assertEquals(uri, String.valueOf(sent.getData()));
    }
}
