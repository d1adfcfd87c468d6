// Stand-in for the ad SDK's app-open ad (not served): there is no ad network here, so a load answers
// on the main thread with an ad, and showing it draws nothing: it is reported shown, then dismissed.
package k3;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import i3.f_2;
import i3.l_2;
import i3.m_2;

public class a_2 {

    private l_2 fullScreenContentCallback;

    /** Loads an app-open ad for the ad unit; the callback gets the ad. */
    public static void b(Context context, String adUnitId, f_2 request, int orientation, a_3 loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new a_2()));
    }

    /** Sets the callback told when the ad is shown and dismissed. */
    public void d(l_2 callback) {
        fullScreenContentCallback = callback;
    }

    /** Shows the ad over the activity. */
    public void e(Activity activity) {
        if (fullScreenContentCallback != null) {
            fullScreenContentCallback.onAdShowedFullScreenContent();
            fullScreenContentCallback.onAdDismissedFullScreenContent();
        }
    }

    /** Load callback of an app-open ad. */
    public abstract static class a_3 {

        public void onAdLoaded(a_2 appOpenAd) {
        }

        public void onAdFailedToLoad(m_2 loadAdError) {
        }
    }
}
