package my.tensorflow.lite.examples.classification;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * Log-in callback of LandingPage (log-on with the stored session at start) and of LoginActivity
 * (the login button, which also needs the entered name and password). Forwards the result to the
 * caller's dispatch method.
 */
class LoginCallback implements LogInCallback {
    final LandingPage page;
    final LoginActivity activity;
    final String username;
    final String password;

    LoginCallback(LandingPage page) {
        this.page = page;
        this.activity = null;
        this.username = null;
        this.password = null;
    }

    LoginCallback(LoginActivity activity, String username, String password) {
        this.page = null;
        this.activity = activity;
        this.username = username;
        this.password = password;
    }

    @Override
    public void done(ParseUser user, ParseException e) {
        if (page != null) {
            LandingPage.dispatchLoginCallback(page, user, e);
        } else {
            LoginActivity.forwardLoginResult(activity, username, password, user, e);
        }
    }
}
