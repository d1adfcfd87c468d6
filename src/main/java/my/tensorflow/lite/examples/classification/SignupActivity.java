/*
 * Registers a new Parse user from four text fields. A tap on the sign-up button checks the
 * password pattern first. It then checks that both password fields match and that username and
 * email are non-empty. Only then does it query Parse for an existing user with that username, with
 * a progress dialog shown. The query result reaches handleUsernameQuery through the static
 * onUsernameQueryDone; that method closes the dialog and either starts an asynchronous sign-up or
 * shows a toast. A successful sign-up saves the account details to the "sharedPrefs" file and
 * shows a welcome dialog whose OK button replaces the whole task with LogoutActivity.
 */
package my.tensorflow.lite.examples.classification;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignupActivity extends AppCompatActivity {

    // UI references.
    private ImageView backButton;
    private Button signupButton;
    /**
     * All four fields and both buttons are bound in onCreate, and the click handlers and
     * setTextSizes read them, so none of those may run before onCreate.
     */
    private EditText usernameField, passwordField, emailField, passwordAgainField;
    // Progress Dialog
    private ProgressDialog progressDialog;

    // Called by the username query callback
    public static void onUsernameQueryDone(SignupActivity activity, String username, String password, String email,
                                           List userList, ParseException e) {
        // The query callback is built with this activity in checkUsernameAvailable. This static
        // method lets that callback reach the private handler, passing the raw result list and
        // error through unchanged.
        activity.handleUsernameQuery(username, password, email, userList, e);
    }
    /**
     * Modal notice for a password that fails isValidPassword. setCancelable(false) stops back
     * presses and outside taps from closing it, so only the OK button closes it; its empty
     * listener relies on the dialog dismissing itself when a button is pressed.
     */
    private void showInvalidPasswordDialog() {
        // Dialog will disable closing
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setMessage(getString(R.string.invalid_pwd))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // Create dialog & show it
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void onSignupClicked(View signupButton) {
        String pwd = passwordField.getText().toString();
        // The pattern check runs first, so a weak password shows the dialog even when other fields
        // are also wrong. An empty password fails the eight-character minimum and lands here too.
        if (!isValidPassword(pwd)){
            showInvalidPasswordDialog();
        } else if (passwordField.getText().toString().equals(passwordAgainField.getText().toString())
                && !TextUtils.isEmpty(usernameField.getText().toString())
                && !TextUtils.isEmpty(emailField.getText().toString())) {
            // Reached only when both password fields hold the same text and username and email are
            // non-empty. The fields are read again here, so the values sent are whatever they hold
            // at this tap.
            checkUsernameAvailable(usernameField.getText().toString(),
                    passwordField.getText().toString(),
                    emailField.getText().toString());
        } else {
            // One shared message covers a password mismatch and an empty username or email.
            Toast.makeText(SignupActivity.this, getString(R.string.make_sure_that_the_values_you_entered_are_correct), Toast.LENGTH_SHORT).show();
        }
    }

    private void onBackClicked(View backButton) {
        finish();
    }

    /**
     * Runs when signUpInBackground finishes. On success the new user stays logged in, and the
     * greeting and stored preferences use the values captured when the sign-up started. On failure
     * the local session is cleared with logOut and the Parse error text is shown.
     */
    private void onSignUpComplete(String username, String password, String email, ParseException e) {
        if (e == null) {
            // Show a welcome dialog upon successful registration
            showAlert(getString(R.string.successful_sign_up_you_logged_in), getString(R.string.welcome) + username
                                                                            + " !");
            // Save user preferences
            saveUserPrefs(true, password, username, email);
        } else {
            // Log out and clear local data cache
            ParseUser.logOut();
            // Show message about error
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Runs when the username query finishes and first closes the progress dialog that
     * checkUsernameAvailable opened. An empty result list with no error means the name is free, so
     * a ParseUser is built and signed up in the background, and the early return skips the toast.
     * A non-empty list and a query error both fall through to the same long toast, with different
     * text.
     */
    private void handleUsernameQuery(String username, String password, String email, List userList, ParseException e) {
        // close progressDialog
        progressDialog.dismiss();
        String error;
        if (e == null) {
            if (userList.size() <= 0) {
                // Username is still available
                // Create the ParseUser
                ParseUser user = new ParseUser();
                // Set up the new user's info
                user.setUsername(username);
                user.setPassword(password);
                user.setEmail(email);
                // The lambda captures the entered values so onSignUpComplete can greet the user
                // and store the details once the server answers.
                user.signUpInBackground(e2 -> onSignUpComplete(username, password, email, e2));
                return;
            } else {
                // Name is taken, show error message
                error = getString(R.string.this_username_is_already_taken);
            }
        } else {
            error = e.getMessage();
        }
        // Show message about error
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    /**
     * Welcome dialog. Its OK button starts LogoutActivity with NEW_TASK and CLEAR_TASK, which
     * drops the existing back stack, this screen included, so back cannot return to sign-up.
     */
    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent(SignupActivity.this, LogoutActivity.class);
                        // Kill all activities, except new one
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // Start LogoutActivity
                        startActivity(intent);
                    }
                })
                .create().show();
    }

    // Helper methods
    private void checkUsernameAvailable(String username, String password, String email) {
        // show progressDialog
        progressDialog.show();
        // Setup the query on the user class
        ParseQuery userQuery = ParseUser.getQuery();
        // An exact match on the username column. Any non-empty result counts as taken in
        // handleUsernameQuery.
        userQuery.whereEqualTo("username", username);
        // Execute query asynchronously
        userQuery.findInBackground(new SignupFindCallback(this, username, password, email));
    }

    /**
     * The lookaheads require at least one digit, one lowercase letter, one uppercase letter and
     * one of the listed symbols, and the whole string must be 8 to 20 characters. Example:
     * "Abcdef1!" has eight characters and meets every lookahead, so it matches; "abcdef1!" has no
     * uppercase letter and fails. The pattern is compiled again on each call.
     */
    public boolean isValidPassword(String str) {
        // Input validation with RegEx
        Pattern pattern;
        Matcher matcher;
        final String PASSWORD_PATTERN = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[!@#&()–[{}]:;',?/*~$^+=<>]).{8,20}$";
        pattern = Pattern.compile(PASSWORD_PATTERN);
        matcher = pattern.matcher(str);
        return matcher.matches();
    }

    // Default methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        // init progressDialog object
        progressDialog = new ProgressDialog(this);
        // Set up the UI references
        backButton = this.findViewById(R.id.back);
        signupButton = this.findViewById(R.id.signup);
        usernameField = this.findViewById(R.id.username);
        emailField = this.findViewById(R.id.email);
        passwordField = this.findViewById(R.id.password);
        passwordAgainField = this.findViewById(R.id.passwordagain);

        // Set up the ClickListeners
        signupButton.setOnClickListener(this::onSignupClicked);
        backButton.setOnClickListener(this::onBackClicked);

        // Checks whether large_fonts checkbox was checked and set textsize accordingly
        boolean largeFonts = getSharedPreferences("sharedPrefs",
                MODE_PRIVATE).getBoolean("large_fonts", false);
        // The flag comes from the same "sharedPrefs" file that saveUserPrefs writes. When it is
        // true, the fields and the sign-up button get a size of 10; the back image is left as it
        // is.
        if (largeFonts) {
            setTextSizes(10);
        }
    }

    // Helper methods
    public void saveUserPrefs(Boolean loggedIn, String password, String username, String email) {
        // No password is stored: any existing "password" entry is removed, and only username and
        // email are written. The one loggedIn flag sets both is_logged_in and switch_autologon.
        // apply() updates the in-memory values at once and writes to disk asynchronously.
        SharedPreferences sp = this.getSharedPreferences("sharedPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("password");
        editor.putString("username", username);
        editor.putString("email", email);
        editor.putBoolean("is_logged_in", loggedIn);
        // is already logged in
        editor.putBoolean("switch_autologon", loggedIn);
        editor.apply();
    }

    /**
     * Sizes are in points (COMPLEX_UNIT_PT), not scaled pixels, so the value 10 from onCreate
     * means 10 typographic points and ignores the user's font-scale setting.
     */
    public void setTextSizes(int textSize) {
        usernameField.setTextSize(TypedValue.COMPLEX_UNIT_PT, textSize);
        passwordField.setTextSize(TypedValue.COMPLEX_UNIT_PT, textSize);
        signupButton.setTextSize(TypedValue.COMPLEX_UNIT_PT, textSize);
        emailField.setTextSize(TypedValue.COMPLEX_UNIT_PT, textSize);
        passwordAgainField.setTextSize(TypedValue.COMPLEX_UNIT_PT, textSize);
    }

}
