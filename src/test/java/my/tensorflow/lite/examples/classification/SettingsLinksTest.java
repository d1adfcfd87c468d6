/*
 * Opens a fresh Settings screen before each test, clicks one button and checks what it leads to.
 * click and clickForDialog both idle the main looper after the click so posted work runs. click
 * then takes the next activity Robolectric recorded as started, and clickForDialog returns the
 * newest dialog once it is showing.
 */
package my.tensorflow.lite.examples.classification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Each link in Settings ends in its intent or dialog. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLinksTest {

    private Settings settings;

    @Before
    public void openSettings() {
        settings = Robolectric.buildActivity(Settings.class).setup().get();
    }

    private Intent click(int buttonId) {
        settings.findViewById(buttonId).performClick();
        // Work posted by the click would otherwise not have run yet.
        ShadowLooper.idleMainLooper();
        // Each call takes the next recorded intent off the queue, so successive clicks are read in
        // order.
        return shadowOf(settings).getNextStartedActivity();
    }

    private AlertDialog clickForDialog(int buttonId) {
        settings.findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The cast succeeds only if the dialog is an androidx AlertDialog, and it gives access to
        // the dialog's buttons.
        return (AlertDialog) dialog;
    }

    @Test
    public void customerSupportWritesAMail() {
        Intent mail = click(R.id.customerSupport_button);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The address travels in the mailto data URI.
        assertEquals(Uri.parse("mailto:" + AdHelper.SUPPORT_EMAIL), mail.getData());
    }

    @Test
    public void privacyPolicyAndTermsOpenTheirPages() {
        Intent privacy = click(R.id.button_privacy);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(Uri.parse(AdHelper.PRIVACY_POLICY_URL), privacy.getData());

        // This reads the second intent, since the privacy one was already taken.
        Intent terms = click(R.id.button_terms);
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(Uri.parse(AdHelper.TERMS_URL), terms.getData());
    }

    @Test
    public void rateAsksAndOpensTheStorePage() {
        // The store page opens only after the positive button of the asking dialog.
        clickForDialog(R.id.button_rateUs).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Only the end is checked: the link must carry this app's package id.
        assertTrue(store.getDataString().endsWith("?id=" + settings.getPackageName()));
    }

    @Test
    public void shareAppSendsTheStoreLink() {
        Intent chooser = click(R.id.shareAppButton);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent is wrapped in the chooser under EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=" + settings.getPackageName()));
    }

    @Test
    public void personalizedAdsAreOfferedAndAskedAbout() {
        assertEquals(View.VISIBLE, settings.findViewById(R.id.button_personalizedAds).getVisibility());
        // The helper's own assert checks that the dialog is showing.
        clickForDialog(R.id.button_personalizedAds);
    }
}
