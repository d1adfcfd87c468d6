package my.tensorflow.lite.examples.classification;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.zipoapps.premiumhelper.PremiumHelper;

/**
 * The app's side of premium and ads: purchase and ad questions go to the premium helper library;
 * mail, web pages, sharing and rating are plain Android.
 */
public class AdHelper {

    private static final String TAG = "AdHelper";
    // Placeholders: the app's support address and policy pages go here.
    static final String SUPPORT_EMAIL = "support@example.com";
    static final String PRIVACY_POLICY_URL = "https://example.com/privacy";
    static final String TERMS_URL = "https://example.com/terms";

    /** Sets up the premium helper: the landing page is the main screen, onboarding the first start's intro. */
    public static void init(Application application) {
        PremiumHelper.init(application, LandingPage.class, OnboardingActivity.class);
    }

    public static boolean isPremium() {
        return PremiumHelper.getInstance().hasActivePurchase();
    }

    public static boolean isAdFree() {
        return isPremium();
    }

    /** The quiz is unlocked with premium. */
    public static boolean isUnlocked() {
        return isPremium();
    }

    public static boolean isDoubleScanUnlocked() {
        return isPremium();
    }

    /** Ads are shown to users without premium once they have gone through the intro. */
    public static boolean shouldShowAds() {
        return !isPremium() && PremiumHelper.getInstance().isIntroComplete();
    }

    /** Whether ads may be chosen personalized: only where ads are shown. */
    public static boolean isPersonalizedAdsOptionAvailable() {
        return !isAdFree();
    }

    public static void showAd(Activity activity, long delayMillis) {
        showInterstitial(activity, delayMillis);
    }

    /** Shows an interstitial ad after the delay, when ads are to be shown. */
    public static void showInterstitial(Activity activity, long delayMillis) {
        if (shouldShowAds()) {
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> PremiumHelper.getInstance().showInterstitialAd(activity), delayMillis);
        }
    }

    public static void openPremiumOffer(Activity activity, String source) {
        PremiumHelper.getInstance().showPremiumOffering(activity, source);
    }

    public static void showRemoveAds(Activity activity, String source) {
        PremiumHelper.getInstance().showPremiumOffering(activity, source);
    }

    public static void startPurchase(Activity activity, String source) {
        PremiumHelper.getInstance().purchase(activity, source);
    }

    public static void openCustomerSupport(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_EMAIL));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        activity.startActivity(intent);
    }

    public static void openPrivacyPolicy(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY_URL)));
    }

    public static void openTermsOfService(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TERMS_URL)));
    }

    public static void showRateDialog(FragmentManager fragmentManager) {
        new RateDialog().show(fragmentManager, "rate");
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, storeLink(activity.getPackageName()));
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static void openPersonalizedAdsSettings(Activity activity) {
        PremiumHelper.getInstance().showConsentDialog(activity);
    }

    /** Back on the landing page leaves the app. */
    public static boolean shouldFinishOnBack(Activity activity) {
        return true;
    }

    /** Leaving the results: an interstitial. */
    public static void onLeave(Activity activity) {
        showInterstitial(activity, 0);
    }

    public static void onShare() {
        Log.i(TAG, "share");
    }

    public static void logAction(Activity activity, String action) {
        Log.i(TAG, action + " in " + activity.getClass().getSimpleName());
    }

    public static void prepareForImagePicker() {
        Log.i(TAG, "image picker");
    }

    private static String storeLink(String packageName) {
        return "https://play.google.com/store/apps/details?id=" + packageName;
    }

    /** Asks for a rating; yes opens the app's store page. */
    public static class RateDialog extends DialogFragment {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.rate_us)
                    .setPositiveButton(R.string.ok, (dialog, which) -> startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink(requireContext().getPackageName())))))
                    .setNegativeButton(R.string.no_thanks, null)
                    .create();
        }
    }
}
