/*
 * Sends system Back presses to subclasses. onCreate registers an always-enabled callback tied to
 * this activity's lifecycle, and that callback calls handleBack, so subclasses must run
 * super.onCreate and implement handleBack.
 */
package my.tensorflow.lite.examples.classification;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

public abstract class BackPressActivity extends AppCompatActivity {

    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            handleBack();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    protected abstract void handleBack();
}
