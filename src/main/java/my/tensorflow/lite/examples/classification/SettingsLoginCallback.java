/*
 * Passes a Parse log-in result (user and error) unchanged to the static
 * Settings.handleLoginResult, together with the Settings screen given at construction.
 */
package my.tensorflow.lite.examples.classification;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * Log-in callback of Settings.autoLogin; forwards the result to Settings.handleLoginResult.
 */
class SettingsLoginCallback implements LogInCallback {
    /**
     * Held until the log-in finishes.
     */
    final Settings activity;

    SettingsLoginCallback(Settings activity) {
        this.activity = activity;
    }

    @Override
    public void done(ParseUser user, ParseException e) {
        Settings.handleLoginResult(activity, user, e);
    }
}
