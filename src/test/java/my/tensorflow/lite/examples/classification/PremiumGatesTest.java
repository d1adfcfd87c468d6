/*
 * Each test builds a real activity under Robolectric, clicks one view and then reads the start
 * that click queued. nextStarted takes that start and asserts its target class in the same step.
 * offerText builds AdForDoubleScanActivity from an intent and returns its text, so the offer tests
 * differ only in the extras they pass. No billing state is set up, so every test sees the app as
 * unpaid.
 */
package my.tensorflow.lite.examples.classification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zipoapps.premiumhelper.ui.startlikepro.StartLikeProActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** What a user without premium meets at each premium check. */
@RunWith(RobolectricTestRunner.class)
public class PremiumGatesTest {

    /**
     * Takes the oldest start still queued on this activity's shadow, so consecutive calls check
     * consecutive starts. If nothing was started, the null intent ends the test with an exception
     * instead of a failed assertion.
     */
    private static Intent nextStarted(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private static String offerText(Intent intent) {
        // setup() runs create, start and resume, so the offer text has been filled in from the
        // intent's extras before it is read.
        AdForDoubleScanActivity offer = Robolectric.buildActivity(AdForDoubleScanActivity.class, intent).setup().get();
        return ((TextView) offer.findViewById(R.id.double_shot_text)).getText().toString();
    }

    @Test
    public void doubleShotSwitchLeadsToItsOfferAndStaysOff() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // The click is expected both to open the double-shot offer and to leave the feature
        // switched off.
        settings.findViewById(R.id.double_shot).performClick();

        String offer = offerText(nextStarted(settings, AdForDoubleScanActivity.class));
        // Both checks matter: the price must appear, and no "null" may appear, so text built from
        // a missing value fails.
        assertTrue(offer.contains("One-time price 2.99") && !offer.contains("null"));
        // The default is true, so this fails both when the key was never written and when it was
        // written as true. Only an explicit false passes.
        assertFalse(settings.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).getBoolean("double_shot_active", true));
    }

    @Test
    public void quizIsLockedBehindTheEntryDialog() {
        HallOfFameActivity hallOfFame = Robolectric.buildActivity(HallOfFameActivity.class).setup().get();
        hallOfFame.findViewById(R.id.close_button).performClick();
        // The intent the close button queued is passed on, so the quiz starts with the same extras
        // the app gives it.
        ResultsView quiz = Robolectric.buildActivity(ResultsView.class, nextStarted(hallOfFame, ResultsView.class)).setup().get();
        // Runs the tasks posted to the main looper, so a dialog shown from a posted task exists
        // before it is read.
        ShadowLooper.idleMainLooper();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button must carry the get_it_now text, which marks this as the offer
        // dialog.
        assertEquals(quiz.getString(R.string.get_it_now), ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button's handler and any start it posts only take effect once the looper
        // has run.
        ShadowLooper.idleMainLooper();
        nextStarted(quiz, LandingPage.class);
    }

    @Test
    public void premiumCardOnTheLandingPageOpensTheOffer() {
        LandingPage landingPage = Robolectric.buildActivity(LandingPage.class).setup().get();
        View premiumCard = landingPage.findViewById(R.id.get_premium);
        // The card must be visible to an unpaid user before its click is checked.
        assertEquals(View.VISIBLE, premiumCard.getVisibility());

        premiumCard.performClick();
        // The "source" extra records which screen opened the purchase page.
        assertEquals("LandingPage", nextStarted(landingPage, StartLikeProActivity.class).getStringExtra("source"));
    }

    @Test
    public void removeAdsIsOfferedInSettings() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.removeAds).getVisibility());

        settings.findViewById(R.id.button_remove_ads).performClick();
        // The same purchase page as the landing card, here tagged with "Settings" as its source.
        assertEquals("Settings", nextStarted(settings, StartLikeProActivity.class).getStringExtra("source"));
    }

    @Test
    public void cloudOfferShowsMonthlyPrices() {
        // Only "c" is set here, which selects the cloud offer.
        String offer = offerText(new Intent(RuntimeEnvironment.getApplication(), AdForDoubleScanActivity.class).putExtra("c", "1"));
        // 11.99 and 14.99 a year
        assertTrue(offer.contains("in the cloud for 1.00 a month") && offer.contains("costs 1.25 a month"));
    }

    @Test
    public void cloudOfferWithTheDeclarationShowsTheDeclaration() {
        // Adding "e" to "c" must make the declaration the start of the text.
        String offer = offerText(new Intent(RuntimeEnvironment.getApplication(), AdForDoubleScanActivity.class).putExtra("c", "1").putExtra("e", "1"));
        assertTrue(offer.startsWith("Data declaration:"));
    }
}
