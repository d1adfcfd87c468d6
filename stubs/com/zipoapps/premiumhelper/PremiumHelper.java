// Stand-in for the premium helper library (billing, ads, start screens), which is not served.
// There is no store here: billing answers unpaid, a purchase is never made; ads are only logged.
package com.zipoapps.premiumhelper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zipoapps.premiumhelper.ui.startlikepro.StartLikeProActivity;

public class PremiumHelper {

    private static final String TAG = "PremiumHelper";
    private static PremiumHelper instance;

    private final Application application;
    private final Class<? extends Activity> mainActivity;
    private final Class<? extends Activity> introActivity;

    private PremiumHelper(Application application, Class<? extends Activity> mainActivity,
                          Class<? extends Activity> introActivity) {
        this.application = application;
        this.mainActivity = mainActivity;
        this.introActivity = introActivity;
    }

    /** Sets the helper up with the app's main screen and the intro shown on a first start. */
    public static void init(Application application, Class<? extends Activity> mainActivity,
                            Class<? extends Activity> introActivity) {
        instance = new PremiumHelper(application, mainActivity, introActivity);
    }

    public static PremiumHelper getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        return application.getSharedPreferences("premium_helper", Context.MODE_PRIVATE);
    }

    /** Billing: no store here, so no purchase is active. */
    public boolean hasActivePurchase() {
        return false;
    }

    /** Whether the user has premium (the same answer as hasActivePurchase). */
    public boolean l0() {
        return hasActivePurchase();
    }

    /** Records that the intro was gone through; later starts lead to the main screen. */
    public void s0(boolean complete) {
        prefs().edit().putBoolean("intro_complete", complete).apply();
    }

    public boolean isIntroComplete() {
        return prefs().getBoolean("intro_complete", false);
    }

    public Class<? extends Activity> getMainActivity() {
        return mainActivity;
    }

    public Class<? extends Activity> getIntroActivity() {
        return introActivity;
    }

    /** Opens the premium offer screen. */
    public void showPremiumOffering(Activity activity, String source) {
        activity.startActivity(new Intent(activity, StartLikeProActivity.class)
                .putExtra(StartLikeProActivity.EXTRA_SOURCE, source));
    }

    /** Starts a purchase: the stand-in has no store, so the purchase is not made. */
    public void purchase(Activity activity, String source) {
        Log.i(TAG, "purchase from " + source + ": no store, not purchased");
        Toast.makeText(activity, "Purchases are not available", Toast.LENGTH_LONG).show();
    }

    /** Shows an interstitial ad: there is no ad network here, so it is only logged. */
    public void showInterstitialAd(Activity activity) {
        Log.i(TAG, "interstitial ad over " + activity.getClass().getSimpleName());
    }

    /** Asks whether ads may be personalized and keeps the answer. */
    public void showConsentDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Personalized ads")
                .setMessage("May the ads you see be chosen by your interests?")
                .setPositiveButton("Allow", (dialog, which) -> setPersonalizedAds(true))
                .setNegativeButton("Don't allow", (dialog, which) -> setPersonalizedAds(false))
                .show();
    }

    private void setPersonalizedAds(boolean allowed) {
        prefs().edit().putBoolean("personalized_ads", allowed).apply();
    }
}
