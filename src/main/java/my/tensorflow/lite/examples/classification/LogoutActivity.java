/*
 * Logout screen with one button that ends the Parse session in the background. The click shows a
 * progress dialog, and onLogoutResult dismisses it. On success it clears the is_logged_in and
 * switch_autologon flags in sharedPrefs and shows a goodbye dialog whose OK restarts the task at
 * Settings. On failure it toasts the error and leaves the flags unchanged.
 */
package my.tensorflow.lite.examples.classification;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * Activity to confirm logout.
 */
public class LogoutActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;
    Button logoutButton;

    /**
     * Passed as a method reference to logOutInBackground, so it receives null on success or the
     * failure exception.
     */
    private void onLogoutResult(ParseException e){
        progressDialog.dismiss();
        if ( e== null){
            showLogoutMessage(getString(R.string.logout),getString(R.string.goodbye));
            // Both flags are cleared together, undoing what the login screen set on a successful
            // sign-in.
            SharedPreferences.Editor editor = getSharedPreferences("sharedPrefs", MODE_PRIVATE).edit();
            editor.putBoolean("is_logged_in", false);
            editor.putBoolean("switch_autologon", false);
            editor.apply();
        } else {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void onLogoutClick(View view){
        progressDialog.show();
        ParseUser.logOutInBackground(this::onLogoutResult);
    }

    private void showLogoutMessage(String title, String message){
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Intent i = new Intent(LogoutActivity.this, Settings.class);
                                // Clearing the task removes this screen, so Back from Settings
                                // does not return here.
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            }
                        }).create().show();
    }

    public void applyTextSize(int textsize) {
        // Only the logout button is resized; onCreate calls this after the button is bound.
        logoutButton.setTextSize(TypedValue.COMPLEX_UNIT_PT, textsize);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logout);

        logoutButton = findViewById(R.id.logout);
        progressDialog = new ProgressDialog(this);

        logoutButton.setOnClickListener(this::onLogoutClick);

        SharedPreferences sharedPreferences = getSharedPreferences("sharedPrefs", MODE_PRIVATE);

        boolean largeFonts = sharedPreferences.getBoolean("large_fonts", false);

        // Text size 10 in points, the same large-font size the login screen uses.
        if (largeFonts) {
            applyTextSize(10);
        }
    }
}
