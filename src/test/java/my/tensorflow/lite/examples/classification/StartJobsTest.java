/*
 * Walks the start sequence with Robolectric: a splash screen is built, its next started intent is
 * checked, and the screen it names is built from that intent. nextStarted asserts which activity
 * was started, and splashLeadsTo chains the splash to that activity so it receives the splash's
 * extras. Within a test the app's stored data carries over, so a second splash sees that the intro
 * was passed.
 */
package my.tensorflow.lite.examples.classification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.viewpager.widget.ViewPager;

import com.zipoapps.premiumhelper.ui.startlikepro.StartLikeProActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** The app's start: splash, onboarding on a first start, the landing page after it, the app-open ad. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    private static Intent nextStarted(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private static Activity splashLeadsTo(Class<? extends Activity> expected) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Lets posted main-looper work run before the started intent is read.
        ShadowLooper.idleMainLooper();
        return Robolectric.buildActivity(expected, nextStarted(splash, expected)).setup().get();
    }

    @Test
    public void firstStartGoesThroughOnboardingPageByPageToThePremiumOffer() {
        Activity onboarding = splashLeadsTo(OnboardingActivity.class);
        ViewPager pager = onboarding.findViewById(R.id.sViewPager);
        Button next = onboarding.findViewById(R.id.btn_next);
        // Four clicks move the pager from page 0 to page 4, one page at a time, so there are five
        // pages.
        for (int page = 1; page < 5; page++) {
            next.performClick();
            assertEquals(page, pager.getCurrentItem());
        }
        // On the last page the next button reads as the start button.
        assertEquals(onboarding.getString(R.string.start), next.getText().toString());
        assertEquals(View.GONE, onboarding.findViewById(R.id.btn_skip).getVisibility());

        // A fifth click finishes the intro.
        next.performClick();
        // No purchase and no ads before the intro is through: the offer comes first.
        nextStarted(onboarding, StartLikeProActivity.class);
    }

    @Test
    public void secondStartGoesToTheLandingPage() {
        Activity onboarding = splashLeadsTo(OnboardingActivity.class);
        onboarding.findViewById(R.id.btn_skip).performClick();
        // Skipping ends the first start at the same offer as finishing.
        nextStarted(onboarding, StartLikeProActivity.class);

        // With the intro passed, the next splash leads straight to the landing page.
        splashLeadsTo(LandingPage.class);
        // The intro again (Settings' intro button) now ends on the landing page.
        Activity again = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        again.findViewById(R.id.btn_skip).performClick();
        nextStarted(again, LandingPage.class);
    }

    @Test
    public void appOpenAdLoadsOnStartAndShowsWhenTheAppComesBack() {
        // On a device the library's manifest entry creates this at the process start.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        ActivityController<OnboardingActivity> screen = Robolectric.buildActivity(OnboardingActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertEquals("Can not show ad.", ShadowLog.getLogsForTag("AppOpenManager").get(0).msg);

        screen.pause().stop();
        // ProcessLifecycleOwner reports the app as stopped only after a short delay, so idling one
        // second lets the background state take effect before coming back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.start().resume();
        // Returning to the foreground must log the show; anyMatch is used because other lines come
        // before it.
        assertTrue(ShadowLog.getLogsForTag("AppOpenManager").stream().anyMatch(log -> log.msg.equals("Will show ad.")));
    }
}
