// Stand-in for the premium helper library's splash screen (not served): it leads on to the intro on
// a first start (the intro not yet gone through), else to the main screen, as PremiumHelper was set up.
package com.zipoapps.premiumhelper.ui.splash;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.zipoapps.premiumhelper.PremiumHelper;

public class PHSplashActivity extends AppCompatActivity {

    /** How long a splash that waits for an ad waits; the stand-in has no ad to wait for. */
    private static final long AD_WAIT_MS = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Handler(Looper.getMainLooper()).postDelayed(this::startNext, shouldWaitForAd() ? AD_WAIT_MS : 0);
    }

    protected boolean shouldWaitForAd() {
        return true;
    }

    private void startNext() {
        PremiumHelper helper = PremiumHelper.getInstance();
        startActivity(new Intent(this, helper.isIntroComplete() ? helper.getMainActivity() : helper.getIntroActivity()));
        finish();
    }
}
