/*
 * Keeps at most one loaded full-screen ad object and tries to show it whenever the observed
 * lifecycle reaches ON_START. The activity callbacks record the most recently started or resumed
 * activity, and the ad is shown in that activity. A loaded ad counts as usable for four hours
 * after loadTime. When it is dismissed, the reference is cleared and a new load starts; when
 * nothing can be shown, a load is requested instead. The static isShowingAd flag keeps a second
 * show from starting while one is marked as on screen.
 */
package my.tensorflow.lite.examples.classification;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;

import i3.f_2;
import i3.l_2;
import i3.m_2;

import java.util.Date;

import k3.a_2;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    private Application context;
    private a_2 appOpenAd = null;
    private a_2.a_3 loadCallback;
    private Activity currentActivity;

    /**
     * The flag is static, so it is shared by every AppOpenManager instance in the process.
     */
    private static boolean isShowingAd = false;
    /**
     * A value of 0 means nothing has been loaded yet. isAdAvailable already checks for a null ad,
     * so 0 is never compared here.
     */
    private long loadTime = 0;

    public AppOpenManager(Application context) {
        this.context = context;
    }

    /** Builds an ad request. */
    private f_2 buildAdRequest() {
        return new f_2.a_2().c();
    }


    /** Checks whether the ad was loaded less than the given number of hours ago. */
    private boolean isWithinHours(long numHours) {
        // Example: for an ad loaded three hours ago the difference is 10,800,000 ms, which is
        // below 4 × 3,600,000 = 14,400,000, so the result is true.
        long dateDifference = new Date().getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    /** Request an ad. */
    public void loadAd() {
        // Do not load an ad if a fresh unused one is still available.
        if (isAdAvailable()) {
            return;
        }

        // Each load creates a new callback. onAdLoaded stores the ad and its time, and a failure
        // is ignored, so the next show attempt simply requests another load.
        loadCallback =
                new a_2.a_3() {
                    @Override
                    public void onAdLoaded(a_2 appOpenAd) {
                        AppOpenManager.this.appOpenAd = appOpenAd;
                        AppOpenManager.this.loadTime = (new Date()).getTime();
                    }

                    @Override
                    public void onAdFailedToLoad(m_2 loadAdError) {
                    }

                };
        f_2 request = buildAdRequest();
        a_2.b(
                this.context, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", request,
                1, loadCallback);
    }


    /** Check if ad exists and can be shown. */
    public boolean isAdAvailable() {
        // The result is false when no ad is held or the held one is four hours old or older.
        return appOpenAd != null && isWithinHours(4);
    }

    public void showAdIfAvailable() {
        // Only show ad if there is not already an app open ad currently showing
        // and an ad is available.
        if (!isShowingAd && isAdAvailable()) {
            Log.d("AppOpenManager", "Will show ad.");

            l_2 fullScreenContentCallback =
                    new l_2() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Set the reference to null so isAdAvailable() returns false.
                            AppOpenManager.this.appOpenAd = null;
                            // The flag is cleared before loadAd runs, so the next ON_START may
                            // show the newly loaded ad.
                            isShowingAd = false;
                            loadAd();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // isShowingAd becomes true only when showing is reported, not when e
                            // is called.
                            isShowingAd = true;
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(i3.a_2 adError) {
                        }
                    };
            // The content callback is attached before e is called, so dismissal is handled for
            // this showing.
            appOpenAd.d(fullScreenContentCallback);
            // currentActivity is the last activity started or resumed, or null once any activity
            // has been destroyed.
            appOpenAd.e(currentActivity);

        } else {
            Log.d("AppOpenManager", "Can not show ad.");
            loadAd();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The reference is cleared on any activity's destroy, not only the current one, until the
        // next start or resume sets it again.
        currentActivity = null;
    }

    /**
     * Runs on ON_START of whatever lifecycle this observer is added to.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        showAdIfAvailable();
        Log.d("AppOpenManager", "onStart");
    }

}
