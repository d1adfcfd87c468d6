package my.tensorflow.lite.examples.classification;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.List;

/**
 * Parse find callback that carries the signup fields and forwards the query result to
 * SignupActivity.onUsernameQueryDone.
 */
public final class SignupFindCallback implements FindCallback<ParseUser> {
    /**
     * This field holds the activity. The username string is in username2.
     */
    public final SignupActivity username;
    public final String username2;
    public final String email;
    public final String password;

    public SignupFindCallback(SignupActivity activity, String username, String email, String password) {
        this.username = activity;
        this.username2 = username;
        this.email = email;
        this.password = password;
    }

    public final void onFindResult(List list, ParseException parseException) {
        SignupActivity.onUsernameQueryDone(this.username, this.username2, this.email, this.password, list, parseException);
    }

    @Override
    public final void done(List<ParseUser> object, ParseException throwable) {
        this.onFindResult(object, throwable);
    }
}
