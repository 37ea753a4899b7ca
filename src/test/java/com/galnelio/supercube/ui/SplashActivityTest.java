/*
 * Drives SplashActivity under Robolectric through its splash screen and first-run consent dialog.
 * Each test starts from a freshly set-up activity whose dialog is already showing. The tests cover
 * the dialog's two buttons, its two links and the back key. Agreeing writes a .privacy marker
 * under the external files directory and goes on to AdSplashActivity and then MainActivity. A
 * later launch sees that marker and skips the dialog, while declining exits and leaves no marker.
 */
package com.galnelio.supercube.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.galnelio.supercube.Launch;
import com.galnelio.supercube.MainActivity;
import com.galnelio.supercube.R;
import com.galnelio.supercube.toutiao.ui.AdSplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private SplashActivity activity;

    @Before
    public void launch() throws Exception {
        // Runs before the activity is built, so whatever Launch.host prepares is in place when
        // onCreate runs.
        Launch.host();
        // setup() takes the activity through create, start and resume, which is why the tests can
        // read the consent dialog without any further step.
        activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null once the latest dialog is dismissed, so a test can tell "still open" from
        // "closed or never shown"; it only sees the newest dialog ShadowDialog recorded.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void showsTheLogoAndTheNoticeInWhite() {
        assertNotNull(activity.findViewById(R.id.splash_container));
        assertEquals(View.VISIBLE, activity.image.getVisibility());
        // Compares the drawable's source resource rather than its pixels, so only the resource the
        // logo was loaded from is checked.
        assertEquals(R.drawable.logo, shadowOf(activity.image.getDrawable()).getCreatedFromResId());
        assertTrue(activity.warning.getText().toString().startsWith("抵制不良游戏"));
        assertEquals(Color.WHITE, activity.warning.getCurrentTextColor());
    }

    @Test
    public void firstRunAsksForConsentWithBothChoicesAndBothLinks() {
        View view = dialog().getWindow().getDecorView();
        assertNotNull(Launch.find(view, "同意并接受"));
        assertNotNull(Launch.find(view, "暂不同意"));
        String text = Launch.describe(view);
        assertTrue(text, text.contains("《用户协议》") && text.contains("《隐私政策》"));
        // The back key must not dismiss the consent dialog; the user has to pick one of the two
        // buttons.
        dialog().onBackPressed();
        assertNotNull(dialog());
    }

    @Test
    public void agreeGoesOnToTheGameAndIsRemembered() throws Exception {
        Launch.find(dialog().getWindow().getDecorView(), "同意并接受").performClick();
        // Consent is kept as a file, and its presence is what lets the second launch below skip
        // the dialog.
        assertTrue(new File(activity.getExternalFilesDir(null), ".privacy").exists());
        Activity ad = Launch.next(activity);
        assertTrue(ad instanceof AdSplashActivity);
        assertTrue(Launch.next(ad) instanceof MainActivity);

        // Clears the record of the first activity's dialog so that dialog() reports only what the
        // second launch shows.
        ShadowDialog.reset();
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(dialog());
        // With consent remembered, the next screen is not started at once but after a delay, which
        // the 500 ms idle of the main looper lets run.
        assertNull(shadowOf(again).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(AdSplashActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void declineEndsTheApp() {
        // Launch.exits runs the click and must report that it ended the app.
        assertTrue(Launch.exits(() -> Launch.find(dialog().getWindow().getDecorView(), "暂不同意").performClick()));
        assertTrue(activity.isFinishing());
        assertFalse(new File(activity.getExternalFilesDir(null), ".privacy").exists());
    }

    @Test
    public void linksOpenTheAgreementAndThePrivacyPolicy() {
        TextView text = (TextView) Launch.find(dialog().getWindow().getDecorView(), "用户协议与隐私政策");
        // The clickable links are not in the title view but in its sibling at index 1 of the same
        // parent, so this depends on that layout order.
        Spanned content = (Spanned) ((TextView) ((android.view.ViewGroup) text.getParent()).getChildAt(1)).getText();
        ClickableSpan[] links = content.getSpans(0, content.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // The spans are in text order: the first opens the user agreement and the second the
        // privacy policy.
        links[0].onClick(text);
        assertEquals("http://203.0.113.10:11447/agreement.html", shadowOf(activity).getNextStartedActivity().getDataString());
        // getNextStartedActivity removes the intent it returns, so this call sees the second
        // link's start, not the first.
        links[1].onClick(text);
        assertEquals("http://203.0.113.10:11447/supercube/privacy.html", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
