/*
 * Adapts the Parse log-in callback to a static handler on the landing page, carrying along the
 * page that started the log-in.
 */
package my.tensorflow.lite.examples.classification;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * Log-in callback of LandingPage.autoLogin; forwards the result to LandingPage.dispatchUserLogin.
 */
class AutoLoginCallback implements LogInCallback {
    final LandingPage page;

    AutoLoginCallback(LandingPage page) {
        this.page = page;
    }

    @Override
    public void done(ParseUser user, ParseException e) {
        // The user and the exception are both passed on unchanged, and no null check is made here.
        LandingPage.dispatchUserLogin(page, user, e);
    }
}
