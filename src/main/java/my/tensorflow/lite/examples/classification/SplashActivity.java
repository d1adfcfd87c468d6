/*
 * Splash screen that sets up the Parse client from string resources before the app goes on. When
 * no active purchase is reported, it sets the "online_desc" and "offline_desc" flags to true in
 * the shared "sharedPrefs" file. It also holds a static bitmap that other screens use to hand a
 * captured image along.
 */
package my.tensorflow.lite.examples.classification;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.parse.Parse;
import com.zipoapps.premiumhelper.PremiumHelper;
import com.zipoapps.premiumhelper.ui.splash.PHSplashActivity;

public class SplashActivity extends PHSplashActivity {

    /**
     * Not set here; the camera screen writes it before starting ClassifierActivity.
     */
    public static Bitmap splashBitmap;

    private void initParse() {
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.back4app_app_id))
                .clientKey(getString(R.string.back4app_client_key))
                .server(getString(R.string.back4app_server_url))
                .build()
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize Parse
        initParse();

        // This runs on every launch, so both flags are set back to true each time no purchase is
        // active.
        if (!PremiumHelper.getInstance().hasActivePurchase()) {
            setPrefFlag("online_desc", true);
            setPrefFlag("offline_desc", true);
        }
    }

    @Override
    protected boolean shouldWaitForAd() {
        return false;
    }

    public void setPrefFlag(String storage, boolean ini) {
        SharedPreferences sharedPrefs = getSharedPreferences("sharedPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(storage, ini);
        editor.apply();
    }
}
