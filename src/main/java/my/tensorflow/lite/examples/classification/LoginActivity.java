/*
 * Shows a username and password form that signs in through the Parse user API, with a dialog for
 * password-reset emails and a link to sign-up. A login click reads both fields, shows the progress
 * dialog and starts a background login. Its callback returns through forwardLoginResult into
 * handleLoginResult. On success a welcome dialog opens, and its OK button restarts the task at
 * Settings; on failure the Parse session is logged out and the task restarts at LandingPage.
 * onCreate must run before any handler, since it creates the progress dialog and binds the views
 * they use.
 */
package my.tensorflow.lite.examples.classification;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

/**
 * Activity which displays a login screen to the user, offering registration as well.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Created in onCreate, shown when a login starts and dismissed in handleLoginResult whatever
     * the outcome.
     */
    private ProgressDialog progressDialog;
    private EditText usernameInput;
    private EditText passwordInput;
    private Button loginButton;
    private Button resetPasswordButton;
    private Button signupButton;

    /**
     * Static relay: attemptLogin gives a LoginCallback this activity plus the typed credentials,
     * and the outcome reaches the private handleLoginResult only through this method.
     */
    public static void forwardLoginResult(LoginActivity activity,
                                          String username, String password, ParseUser user, ParseException e){
        activity.handleLoginResult(username, password, user, e);

    }
    /**
     * Activity requesting a password reset via given email string.
     * @param  username     String containing a number, username or email.
     */
    private void requestPasswordReset(String username){
        // The typed string is passed unchanged to Parse; the callback only reports success or
        // failure with a long toast and changes no stored state.
        ParseUser.requestPasswordResetInBackground(username,
                new RequestPasswordResetCallback() {
                    public void done(ParseException e) {
                        if (e == null) {
                            // An email was successfully sent with reset instructions.
                            Toast.makeText(LoginActivity.this, getString(R.string.password_reset_instructions_sent_to_your_email),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(LoginActivity.this, getString(R.string.password_reset_failed_please_try_again_later),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }


    private void handleLoginResult(String username, String password, ParseUser user, ParseException e){
        // Dismissed first so the spinner closes on both outcomes.
        progressDialog.dismiss();
        if (user != null) {
            showMessageDialog(getString(R.string.successful_login), getString(R.string.welcome_back) + username + " !");
            // Marks the user logged in with autologon on and records the username;
            // saveLoginPreferences removes the stored password key rather than writing this
            // argument.
            saveLoginPreferences(Boolean.TRUE, password, username, true);
            // On success, findings held in LandingPage for an earlier account are cleared and its
            // loaded-user marker reset; the null check covers the case where that list was never
            // created.
            if (LandingPage.localFindings != null){
                LandingPage.localFindings.clear();
                LandingPage.loadedUser = "";
            }
        } else {
            // Ends any partial Parse session, and the preference write below sets is_logged_in to
            // false to match.
            ParseUser.logOut();
            Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();

            getSharedPreferences("sharedPrefs", MODE_PRIVATE)
                    .edit().putBoolean("is_logged_in", false).apply();

            // navigate back to the landing page after a failed login
            Intent i = new Intent (this,LandingPage.class);
            // CLEAR_TASK with NEW_TASK drops this activity and everything beneath it, so Back from
            // LandingPage cannot return to the login form.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);

        }
    }

    private void onLoginClick(View view){
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();
        attemptLogin(username,password);
    }

    private void onResetPasswordClick(View view){
        showResetPasswordDialog();
    }

    private void onSignupClick(View view){
        Intent i = new Intent(this,SignupActivity.class);
        startActivity(i);
    }

    /**
     * Activity requesting a password login via given username and password strings.
     * @param  username     String containing a number, username or email.
     * @param password      String with password of login attempt.
     */
    private void attemptLogin(String username, String password){
        progressDialog.show();
        // Runs off the UI thread; the callback carries the credentials so the success path can
        // greet and save by username.
        ParseUser.logInInBackground( username,  password, new LoginCallback(this, username, password));
    }

    private void showResetPasswordDialog(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        // Null parent because the AlertDialog supplies its own container; the view is final so the
        // button listener can read its input field.
        final View dialogView = inflater.inflate(R.layout.dialog_reset_password, null);
        dialogBuilder.setView(dialogView);

        final EditText emailInput = dialogView.findViewById(R.id.edittext_username_email);

        dialogBuilder.setPositiveButton(getString(R.string.reset_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // The field is read only when Reset is pressed, so the text present then is sent;
                // an empty field still reaches requestPasswordReset.
                requestPasswordReset(emailInput.getText().toString());
            }
        });
        dialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel dialog
            }
        });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }


    private void showMessageDialog(String title, String message){
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Intent i = new Intent(LoginActivity.this, Settings.class);
                                // Clearing the task removes the login screen, so it is not left on
                                // the back stack under Settings.
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);

                            }
                        }).create().show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        progressDialog = new ProgressDialog(this);

        usernameInput = findViewById(R.id.username);
        passwordInput = findViewById(R.id.password);
        loginButton = findViewById(R.id.login);
        resetPasswordButton = findViewById(R.id.reset_passwd);
        signupButton = findViewById(R.id.navigatesignup);

        loginButton.setOnClickListener(this::onLoginClick);
        resetPasswordButton.setOnClickListener(this::onResetPasswordClick);
        signupButton.setOnClickListener(this::onSignupClick);



        // Same preferences file the login flags are written to; large_fonts reads as false when it
        // was never set.
        SharedPreferences sharedPreferences = getSharedPreferences("sharedPrefs", MODE_PRIVATE);

        boolean largeFonts = sharedPreferences.getBoolean("large_fonts", false);

        if (largeFonts) {
            // Size is in points (COMPLEX_UNIT_PT, 1/72 inch), so 10 gives text about 0.14 inch
            // tall on every control resized by applyTextSize.
            applyTextSize(10);
        }

    }

    /**
     * Overwrites the login keys in sharedPrefs: removes password, stores the username and both
     * flags, and apply() writes them asynchronously.
     */
    public void saveLoginPreferences(Boolean islogged,String password, String username, boolean autologon){

        SharedPreferences.Editor editor = getSharedPreferences("sharedPrefs", MODE_PRIVATE).edit();

        editor.remove("password");
        editor.putString("username",username);
        editor.putBoolean("is_logged_in",islogged);
        editor.putBoolean("switch_autologon", autologon);
        editor.apply();
    }

    public void applyTextSize(int textsize) {
        // Must run after onCreate has bound the views, or these fields are still null.
        usernameInput.setTextSize(TypedValue.COMPLEX_UNIT_PT, textsize);
        passwordInput.setTextSize(TypedValue.COMPLEX_UNIT_PT, textsize);
        loginButton.setTextSize(TypedValue.COMPLEX_UNIT_PT, textsize);
        resetPasswordButton.setTextSize(TypedValue.COMPLEX_UNIT_PT, textsize);
        signupButton.setTextSize(TypedValue.COMPLEX_UNIT_PT, textsize);
    }
}
