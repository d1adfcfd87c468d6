package my.tensorflow.lite.examples.classification;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (not part of the test run): starts the app in its host, Robolectric.
 * It creates MyApplication, launches SplashActivity and follows the app's own navigation to the first
 * screen, printing each activity reached with the texts it shows. A first start ends on the onboarding; skipping it leads to the premium offer, and a
 * second start goes straight to the landing page.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void start() throws Exception {
        System.out.println("== First start");
        Activity screen = follow(new Intent(Intent.ACTION_MAIN).setClass(appContext(), SplashActivity.class));
        if (screen instanceof OnboardingActivity) {
            System.out.println("== The user skips the onboarding");
            ((OnboardingActivity) screen).btnSkipClick(null);
            follow(shadowOf(screen).getNextStartedActivity());
        }
        System.out.println("== Second start");
        follow(new Intent(Intent.ACTION_MAIN).setClass(appContext(), SplashActivity.class));
    }

    private static android.content.Context appContext() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** Starts each activity that the previous one starts, until one starts none. */
    private Activity follow(Intent intent) throws Exception {
        Activity activity = null;
        while (intent != null) {
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            show(activity);
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    private static void show(Activity activity) {
        System.out.println("-> " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
