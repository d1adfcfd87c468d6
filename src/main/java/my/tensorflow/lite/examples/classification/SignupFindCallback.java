/*
 * Parse FindCallback for a user query. done passes the results and error through onFindResult to
 * SignupActivity.onUsernameQueryDone, together with the activity and the username, password and
 * email captured when it was built.
 */
package my.tensorflow.lite.examples.classification;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.List;

public final class SignupFindCallback implements FindCallback<ParseUser> {
    public final SignupActivity activity;
    public final String username;
    public final String password;
    public final String email;

    public SignupFindCallback(SignupActivity activity, String username, String password, String email) {
        this.activity = activity;
        this.username = username;
        this.password = password;
        this.email = email;
    }

    /**
     * Takes a raw List, so the ParseUser element type is not checked here; both arguments are
     * passed on unchanged.
     */
    public final void onFindResult(List list, ParseException parseException) {
        SignupActivity.onUsernameQueryDone(this.activity, this.username, this.password, this.email, list, parseException);
    }

    @Override
    public final void done(List<ParseUser> object, ParseException throwable) {
        this.onFindResult(object, throwable);
    }
}
