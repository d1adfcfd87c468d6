/*
 * Runs the settings screen. It reads saved choices from the "sharedPrefs" preferences into fields,
 * shows them on switches, and writes them back when a switch is clicked or dragged. Account
 * controls follow a logged-in state: onCreate sets it from network availability and autoLogin, and
 * updateLoginState later rewrites it from a Parse login result. Both paths toggle the same cards
 * and buttons and store "is_logged_in", which onResume reads back. Account removal chains Parse
 * background calls (findings query and batch delete, user lookup, user delete) and reports each
 * outcome in a dialog. Static LandingPage fields for font size, large fonts and local findings are
 * shared with other screens and updated here.
 */
package my.tensorflow.lite.examples.classification;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

/**
 * Back handling goes through handleBack from BackPressActivity, which this class overrides to
 * start LandingPage.
 */
public class Settings extends BackPressActivity {


    /**
     * In-memory copies of saved settings: loadPreferences fills them, applySettingsToViews pushes
     * them onto the switches, and saveSettings writes largeFonts and doubleShotActive from these
     * fields.
     */
    private boolean saveFindingsEnabled, showPhotoEnabled, largeFonts, doubleShotActive;
    private Switch saveFindingsSwitch, showPhotoSwitch, fontSizeSwitch, doubleShotSwitch;
    private Button introButton, customerSupportButton;
    private TextView versionText;
    private Switch autoLogonSwitch;
    public ImageView mushLogo;

    /**
     * Account cards use GONE so hidden cards free their layout space, while the buttons inside
     * them use INVISIBLE and keep theirs.
     */
    CardView removeCard, logoutCard, registerCard, loginCard;
    private Button loginButton, logoutButton, registerButton, removeAccountButton;
    public ImageView connectionIcon;
    /**
     * Set in onCreate and updateLoginState; autoLogin returns it without changing it.
     */
    public Boolean loggedIn = false;

    /**
     * Reports the grant state at the moment of the call, so a request made just before it, which
     * is still pending, is not reflected.
     */
    private boolean hasPermission(String permission) {
        return checkSelfPermission(permission) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only user decides the branch; the exception argument is never read. A non-null user shows
     * the logout and remove controls, and null shows login and register. Both branches store
     * is_logged_in, so onResume later shows or hides the auto-logon switch and connection icon to
     * match. Unlike onCreate, this method also sets those two views' visibility directly.
     */
    private void updateLoginState(ParseUser user, ParseException e) {
        if (user != null) {
            // User exists and is authenticated
            savePreference("is_logged_in", true);
            loggedIn = true;
            // Updating UI
            connectionIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.connected, null));
            loginButton.setVisibility(View.INVISIBLE);
            registerButton.setVisibility(View.INVISIBLE);
            logoutButton.setVisibility(View.VISIBLE);
            removeAccountButton.setVisibility(View.VISIBLE);
            loginCard.setVisibility(View.GONE);
            registerCard.setVisibility(View.GONE);
            logoutCard.setVisibility(View.VISIBLE);
            removeCard.setVisibility(View.VISIBLE);
            autoLogonSwitch.setVisibility(View.VISIBLE);
            connectionIcon.setVisibility(View.VISIBLE);
        } else {
            /*Log out. If user is null, it means no user is signed in.*/
            ParseUser.logOut();
            savePreference("is_logged_in", false);
            loggedIn = false;
            // Updating UI
            connectionIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.disconnected, null));
            loginButton.setVisibility(View.VISIBLE);
            registerButton.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.INVISIBLE);
            removeAccountButton.setVisibility(View.INVISIBLE);
            loginCard.setVisibility(View.VISIBLE);
            registerCard.setVisibility(View.VISIBLE);
            logoutCard.setVisibility(View.GONE);
            removeCard.setVisibility(View.GONE);
            autoLogonSwitch.setVisibility(View.GONE);
            connectionIcon.setVisibility(View.GONE);
        }
    }

    /**
     * These click handlers are wired as method references in onCreate; the View parameter exists
     * only to match the OnClickListener signature.
     */
    private void openSupport(@SuppressWarnings("unused") View v) {
        AdHelper.openCustomerSupport(this);
    }

    private void openPrivacy(@SuppressWarnings("unused") View v) {
        AdHelper.openPrivacyPolicy(this);
    }

    private void openTerms(@SuppressWarnings("unused") View v) {
        AdHelper.openTermsOfService(this);
    }

    private void openRateUs(@SuppressWarnings("unused") View v) {
        AdHelper.showRateDialog(getSupportFragmentManager());
    }

    private void shareApp(@SuppressWarnings("unused") View v) {
        AdHelper.shareApp(this);
    }

    private void openRemoveAds(@SuppressWarnings("unused") View v) {
        AdHelper.showRemoveAds(this, "Settings");
    }

    private void openPersonalizedAds(@SuppressWarnings("unused") View v) {
        AdHelper.openPersonalizedAdsSettings(this);
    }


    /**
     * Updates the field before saving, even though saveSettings reads the switch itself for
     * switch1; the field is what applySettingsToViews later puts back.
     */
    private void toggleSaveFindings(@SuppressWarnings("unused") View v) {
        saveFindingsEnabled = saveFindingsSwitch.isChecked();
        saveSettings();
    }

    /**
     * The toast appears only when the system asks for a rationale. requestPermissions returns at
     * once with request code 1, so callers that check hasPermission right afterwards see the state
     * from before the user answers.
     */
    private void requestPermission(String permission) {
        if (shouldShowRequestPermissionRationale(permission)) {
            Toast.makeText(this, getString(R.string.permission_required), Toast.LENGTH_LONG).show();
        }
        requestPermissions(new String[]{permission}, 1);
    }

    /**
     * One-button dialog whose OK only dismisses it; the account deletion chain uses it to report
     * success and each kind of failure.
     */
    private void showDialog(String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok),
                        (dialog, which) -> {
                            // Do nothing
                        });
        alertDialog.create().show();
    }

    /**
     * Static entry that lets code holding a Settings reference apply a login result, since
     * updateLoginState is private.
     */
    public static void handleLoginResult(Settings activity, ParseUser user, ParseException e) {
        activity.updateLoginState(user, e);
    }

    /**
     * Finds Findings rows whose creator equals username and deletes them in one batch.
     * deleteCallback then gets null if the delete succeeded or nothing matched, and the query or
     * delete exception otherwise. The success dialog appears only when rows were actually deleted.
     */
    private void deleteFindings(final String username, final DeleteCallback deleteCallback) {
        ParseQuery<ParseObject> findingsQuery = ParseQuery.getQuery("Findings");
        findingsQuery.whereEqualTo("creator", username);
        // all of them, not the first page of 100 alone
        findingsQuery.setLimit(Integer.MAX_VALUE);
        findingsQuery.findInBackground((findings, e) -> {
            if (e == null) {
                // Check if there are any Findings to delete
                if (findings.size() > 0) {
                    ParseObject.deleteAllInBackground(findings, e2 -> {
                        if (e2 == null) {
                            // Show a success dialog
                            showDialog(getString(R.string.finding_list_deleted), getString(R.string.the_findings_have_been_deleted));
                        }
                        // Reached on batch success and failure alike, so the caller always learns
                        // the outcome and decides whether to continue.
                        deleteCallback.done(e2);
                    });
                } else {
                    // No matching rows counts as success, so a user without findings can still go
                    // on to have the account deleted.
                    deleteCallback.done(null);
                }
            } else {
                deleteCallback.done(e);
            }
        });
    }

    /**
     * Deleting the user happens only after deleteFindings reports null. A findings failure shows
     * its own dialog and stops before the user lookup. The lookup, empty result and user delete
     * each show a different error message, so the dialog tells which stage failed.
     */
    private void deleteAccount(final String username) {
        deleteFindings(username, new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // Delete the User
                    ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
                    userQuery.whereEqualTo("username", username);
                    userQuery.findInBackground(new FindCallback<ParseUser>() {
                        @Override
                        public void done(List<ParseUser> users, ParseException e) {
                            if (e == null) {
                                if (users.size() > 0) {
                                    // If several users share the username, only the first one the
                                    // query returns is deleted.
                                    ParseUser user = users.get(0);
                                    user.deleteInBackground(new DeleteCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e == null) {
                                                // Show a success dialog
                                                showDialog(getString(R.string.account_deleted), getString(R.string.the_account_has_been_deleted));
                                            } else {
                                                // Show an error dialog
                                                showDialog(getString(R.string.error), getString(R.string.failed_to_delete_account_please_try_again_later));

                                            }
                                        }
                                    });
                                } else {
                                    // User not found
                                    showDialog(getString(R.string.error), getString(R.string.user_not_found));
                                }
                            } else {
                                // Handle the error
                                showDialog(getString(R.string.error), getString(R.string.failed_to_retrieve_user_please_try_again_later));
                            }
                        }
                    });
                } else {
                    // Show an error dialog
                    showDialog(getString(R.string.error), getString(R.string.failed_to_delete_user_s_findings_please_try_again_later));

                }
            }
        });
    }

    /**
     * Only ad-free users can turn double shot on. For others the field is forced to false and
     * AdForDoubleScanActivity is started. The saveSettings and applySettingsToViews calls that
     * follow then store false and uncheck the switch, undoing the tap.
     */
    private void onDoubleShotToggle() {
        if (AdHelper.isAdFree()) {
            // if user is ad free, take the state of the switch
            doubleShotActive = doubleShotSwitch.isChecked();
        } else {
            // if user is not premium, set the value to false and further to "AdForDoubleScanActivity"
            doubleShotActive = false;
            Intent intent = new Intent(Settings.this, AdForDoubleScanActivity.class);
            // With CLEAR_TOP, if that activity is already in the task, the activities above it are
            // cleared instead of stacking another copy on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        saveSettings();
        applySettingsToViews();
    }

    /**
     * saveSettings runs first and writes font_size from LandingPage.fontSize; the put below then
     * overwrites it with 16 when large fonts are on, or 12 otherwise. LandingPage.fontSize itself
     * changes only when loadPreferences runs again in the restarted screen.
     */
    private void onFontSizeToggle() {
        largeFonts = fontSizeSwitch.isChecked();

        saveSettings();
        if (largeFonts) {
            SharedPreferences.Editor editor = getSharedPreferences("sharedPrefs", MODE_PRIVATE).edit();
            editor.putInt("font_size", 16);
            editor.apply();
        } else {
            SharedPreferences.Editor editor = getSharedPreferences("sharedPrefs", MODE_PRIVATE).edit();
            editor.putInt("font_size", 12);
            editor.apply();
        }
        // restart activity
        Intent intent = new Intent(Settings.this, Settings.class);
        // Starting Settings again is what makes onCreate choose between the XL and normal layout
        // from the freshly saved large_fonts.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }

    /**
     * Asks for both network permissions, then opens LoginActivity only if both are already held;
     * otherwise a short toast asks for internet access.
     */
    private void openLogin() {
        // Make sure required permissions are given

        requestPermission(Manifest.permission.INTERNET);
        requestPermission(Manifest.permission.ACCESS_NETWORK_STATE);
        if (!hasPermission(Manifest.permission.INTERNET) || !hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_please_grant_permission_for_internet_access_to_this_app), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(Settings.this, LoginActivity.class);
            startActivity(intent);

        }
    }

    /**
     * Same permission gate as openLogin. On success it empties LandingPage.localFindings before
     * SignupActivity starts, and it expects that list to be non-null.
     */
    private void openSignup() {
        // Make sure required permissions are given

        requestPermission(Manifest.permission.INTERNET);
        requestPermission(Manifest.permission.ACCESS_NETWORK_STATE);
        if (!hasPermission(Manifest.permission.INTERNET) || !hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_please_grant_permission_for_internet_access_to_this_app), Toast.LENGTH_SHORT).show();
        } else {
            LandingPage.localFindings.clear();
            Intent intent = new Intent(Settings.this, SignupActivity.class);
            startActivity(intent);
        }
    }



    /**
     * getActiveNetworkInfo returns null when there is no active network, so for example airplane
     * mode yields false instead of an exception.
     */
    private boolean isNetworkConnected() {
        // method to check if network connection is available
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Missing keys read as false, so settings never saved before start switched off.
     */
    public boolean getBooleanPref(String key) {
        SharedPreferences preferences = getSharedPreferences("sharedPrefs", MODE_PRIVATE);
        return preferences.getBoolean(key, false);
    }

    public String getStringPref(String key) {
        SharedPreferences preferences = getSharedPreferences("sharedPrefs", MODE_PRIVATE);
        return preferences.getString(key, "");
    }

    /**
     * Fills the fields with false defaults and font_size 12, and sets the shared
     * LandingPage.fontSize. The auto-logon switch has no field and is set directly, so the views
     * must already be bound before this call. Calling it again also discards unsaved field
     * changes.
     */
    public void loadPreferences() {
        SharedPreferences preferences = getSharedPreferences("sharedPrefs", MODE_PRIVATE);
        saveFindingsEnabled = preferences.getBoolean("switch1", false);
        showPhotoEnabled = preferences.getBoolean("switch2", false);
        // With no stored value the switch starts unchecked, which also makes autoLogin skip any
        // session restore.
        autoLogonSwitch.setChecked(preferences.getBoolean("switch_autologon", false));
        largeFonts = preferences.getBoolean("large_fonts", false);
        doubleShotActive = preferences.getBoolean("double_shot_active", false);
        LandingPage.fontSize = preferences.getInt("font_size", 12);
    }

    @Override
    protected void handleBack() {
        Intent intent = new Intent(Settings.this, LandingPage.class);
        startActivity(intent);
    }

    /**
     * Writes every setting through one editor. switch1, switch2 and switch_autologon come from the
     * switches' checked states, while large_fonts and double_shot_active come from fields, so
     * callers must update those fields first. font_size is copied from LandingPage.fontSize
     * instead of being derived from largeFonts.
     */
    public void saveSettings() {
        SharedPreferences.Editor editor = getSharedPreferences("sharedPrefs", MODE_PRIVATE).edit();

        editor.putBoolean("switch1", saveFindingsSwitch.isChecked());
        editor.putBoolean("switch2", showPhotoSwitch.isChecked());
        editor.putBoolean("switch_autologon", autoLogonSwitch.isChecked());
        editor.putInt("font_size", LandingPage.fontSize);
        editor.putBoolean("large_fonts", largeFonts);
        editor.putBoolean("double_shot_active", doubleShotActive);

        // set global var
        LandingPage.largeFonts = largeFonts;

        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // getBooleanPref calls made right after already see the new values.
        editor.apply();
    }

    public void savePreference(String key, boolean value) {
        SharedPreferences.Editor editor = getSharedPreferences("sharedPrefs", MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }


    /**
     * setChecked does not fire the click listeners set in onCreate, so refreshing the views here
     * does not trigger another save or toggle.
     */
    public void applySettingsToViews() {
        // Update the views based on the current settings
        saveFindingsSwitch.setChecked(saveFindingsEnabled);
        showPhotoSwitch.setChecked(showPhotoEnabled);
        fontSizeSwitch.setChecked(largeFonts);
        doubleShotSwitch.setChecked(doubleShotActive);
        // Auto-logon has no field, so it is read straight from the stored preference.
        autoLogonSwitch.setChecked(getBooleanPref("switch_autologon"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is chosen before any view lookup, so both layouts must contain every view id
        // looked up below, or those lookups return null.
        if (getBooleanPref("large_fonts")) {
            setContentView(R.layout.activity_settings_xl);
        } else {
            setContentView(R.layout.activity_settings);
        }

        mushLogo = findViewById(R.id.mush_logo);

        // Initialize UI components
        saveFindingsSwitch = findViewById(R.id.switch1);
        showPhotoSwitch = findViewById(R.id.switch2);
        fontSizeSwitch = findViewById(R.id.switch_font);
        doubleShotSwitch = findViewById(R.id.double_shot);
        introButton = findViewById(R.id.button_intro);
        customerSupportButton = findViewById(R.id.customerSupport_button);
        versionText = findViewById(R.id.show_version);
        autoLogonSwitch = findViewById(R.id.switch_logon);
        loginButton = findViewById(R.id.button_login);
        logoutButton = findViewById(R.id.button_logout);
        registerButton = findViewById(R.id.button_register);
        removeAccountButton = findViewById(R.id.button_remove_account);
        loginCard = findViewById(R.id.login_card);
        logoutCard = findViewById(R.id.logout_card);
        registerCard = findViewById(R.id.register_card);
        removeCard = findViewById(R.id.remove_card);
        connectionIcon = findViewById(R.id.connection);

        // Load current settings from SharedPreferences
        loadPreferences();

        // perform auto login when network connection is available
        if (isNetworkConnected()) {
            // autoLogin returns loggedIn as it currently stands. Any session restore it starts
            // finishes later in the background and reports through its callback.
            loggedIn = autoLogin();
        } else {
            loggedIn = false;
        }

        // Stores the value just decided, so onResume, which runs right after onCreate, shows the
        // same auto-logon and connection visibility.
        savePreference("is_logged_in", loggedIn);

        // Logged in?
        autoLogonSwitch.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        findViewById(R.id.connection).setVisibility(loggedIn ? View.VISIBLE : View.GONE);


        // Apply the settings
        applySettingsToViews();
        // show version
        int versionCode;
        String versionName;
        String versionString = "";

        PackageManager manager = this.getPackageManager();
        PackageInfo info;
        try {
            // The text becomes versionCode followed by versionName in parentheses; for example, 12
            // and "1.4" give "12 (1.4)".
            info = manager.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionCode = info.versionCode;
            versionName = info.versionName;
            versionString = versionCode + " (" + versionName + ")";

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Lookup failure leaves a single space after the label instead of stopping the screen
            // from opening.
            versionString = " ";
        }

        versionText.setText(getString(R.string.app_version) + ": " + versionString);

        // show login/register when not logged in, logout/remove account when logged in
        if (loggedIn) {
            // Updating UI
            connectionIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.connected, null));
            loginButton.setVisibility(View.INVISIBLE);
            registerButton.setVisibility(View.INVISIBLE);
            logoutButton.setVisibility(View.VISIBLE);
            removeAccountButton.setVisibility(View.VISIBLE);
            loginCard.setVisibility(View.GONE);
            registerCard.setVisibility(View.GONE);
            logoutCard.setVisibility(View.VISIBLE);
            removeCard.setVisibility(View.VISIBLE);
        } else {
            // Updating UI
            connectionIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.disconnected, null));
            loginButton.setVisibility(View.VISIBLE);
            registerButton.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.INVISIBLE);
            removeAccountButton.setVisibility(View.INVISIBLE);
            loginCard.setVisibility(View.VISIBLE);
            registerCard.setVisibility(View.VISIBLE);
            logoutCard.setVisibility(View.GONE);
            removeCard.setVisibility(View.GONE);
        }

        mushLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Handle logic when image button is clicked open LandingPage
                Intent intent = new Intent(Settings.this, LandingPage.class);
                // CLEAR_TOP returns to an existing LandingPage in the task instead of adding a
                // second one on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        // With findings_cloud_storage or premium set, the switch's new state is saved. Otherwise
        // loadPreferences resets the switch to its stored value before the check below, so the tap
        // has no effect. Unchecked leads to openLogin; checked opens LogoutActivity, but only when
        // online and both permissions are held.
        autoLogonSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggle autologon
                if (getBooleanPref("findings_cloud_storage") || getBooleanPref("premium")) {
                    // if user is premium, saveSettings() to read the new setting in the next conditional.
                    saveSettings();
                } else {
                    // if user is not premium, load the stored preferences
                    loadPreferences();
                }
                // clear general FindingList
                if(LandingPage.localFindings != null) {
                    LandingPage.localFindings.clear();
                }

                if (!autoLogonSwitch.isChecked()) {
                    openLogin();
                } else {
                    // Make sure required permissions are given
                    requestPermission(Manifest.permission.INTERNET);
                    requestPermission(Manifest.permission.ACCESS_NETWORK_STATE);
                    if (isNetworkConnected() && hasPermission(Manifest.permission.INTERNET) && hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
                        Intent intent = new Intent(Settings.this, LogoutActivity.class);
                        startActivity(intent);
                    }
                }

            }
        });


        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Taps while offline are ignored without feedback; openLogin then handles the
                // permission check.
                if (isNetworkConnected()) {
                    openLogin();
                }
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Make sure required permissions are given
                requestPermission(Manifest.permission.INTERNET);
                requestPermission(Manifest.permission.ACCESS_NETWORK_STATE);
                // Logout needs a connection and both permissions; if any is missing the user gets
                // one combined toast.
                if (!isNetworkConnected() || !hasPermission(Manifest.permission.INTERNET) || !hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_permission_or_no_internet), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(Settings.this, LogoutActivity.class);
                    startActivity(intent);
                }
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isNetworkConnected()) {
                    openSignup();
                }
            }
        });

        // Asks for confirmation first; Yes deletes the stored username's findings and then the
        // account, while offline taps do nothing.
        removeAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isNetworkConnected()) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(Settings.this);
                    alertDialog
                            .setMessage(getString(R.string.remove_account_message));
                    alertDialog.setPositiveButton(getString(R.string.yes),
                            (dialog, which) -> {
                                deleteAccount(getStringPref("username"));
                            });
                    alertDialog.setNegativeButton("No", (dialog, which) -> {
                        //Do nothing
                    });
                    alertDialog.show();
                }

            }
        });


        // Runs the same logic as the click listener for each drag event delivered to the switch.
        // Returning true from the start event makes the view keep receiving the rest of that drag,
        // so one drag can run this body several times.
        autoLogonSwitch.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {

                // toggle autologon
                if (getBooleanPref("findings_cloud_storage") || getBooleanPref("premium")) {
                    // if user is premium, saveSettings() to read the new setting in the next conditional.
                    saveSettings();
                } else {
                    // if user is not premium, load the stored preferences
                    loadPreferences();
                }
                LandingPage.localFindings.clear();

                if (!autoLogonSwitch.isChecked()) {
                    openLogin();
                } else {
                    // Make sure required permissions are given
                    requestPermission(Manifest.permission.INTERNET);
                    requestPermission(Manifest.permission.ACCESS_NETWORK_STATE);
                    if (isNetworkConnected() && hasPermission(Manifest.permission.INTERNET) && hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
                        Intent intent = new Intent(Settings.this, LogoutActivity.class);
                        startActivity(intent);
                    }
                }

                return true;
            }
        });


        // Customer support button
        customerSupportButton.setOnClickListener(this::openSupport);

        // Privacy button
        findViewById(R.id.button_privacy).setOnClickListener(this::openPrivacy);

        // Terms button
        findViewById(R.id.button_terms).setOnClickListener(this::openTerms);

        // rateUs button
        findViewById(R.id.button_rateUs).setOnClickListener(this::openRateUs);

        // Share App button
        findViewById(R.id.shareAppButton).setOnClickListener(this::shareApp);

        // remove-ads button
        findViewById(R.id.button_remove_ads).setOnClickListener(this::openRemoveAds);

        // personalized-ads button, shown only when the option is available
        Button personalizedAdsButton = findViewById(R.id.button_personalizedAds);
        // The button is hidden, not disabled, when AdHelper reports the option unavailable, but
        // its listener is attached either way.
        personalizedAdsButton.setVisibility(AdHelper.isPersonalizedAdsOptionAvailable() ? View.VISIBLE : View.GONE);
        personalizedAdsButton.setOnClickListener(this::openPersonalizedAds);


        // Set up listeners
        saveFindingsSwitch.setOnClickListener(this::toggleSaveFindings);

        introButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started from the base context rather than the activity itself.
                Intent intent = new Intent(Settings.this.getBaseContext(), OnboardingActivity.class);
                startActivity(intent);
            }
        });

        showPhotoSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is updated for applySettingsToViews; saveSettings reads the switch for
                // switch2 either way.
                showPhotoEnabled = showPhotoSwitch.isChecked();
                saveSettings();
            }
        });

        fontSizeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onFontSizeToggle();
            }
        });


        doubleShotSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Handle toggle for Double Shot
                onDoubleShotToggle();
            }
        });

        // Like the click handler, but it runs once per drag event received, and returning true
        // keeps the remaining events of the drag coming.
        saveFindingsSwitch.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {
                saveFindingsEnabled = saveFindingsSwitch.isChecked();
                saveSettings();
                return true;
            }
        });

        showPhotoSwitch.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {
                showPhotoEnabled = showPhotoSwitch.isChecked();
                saveSettings();
                return true;
            }
        });


        fontSizeSwitch.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {
                // Each drag event delivered here restarts the screen through onFontSizeToggle.
                onFontSizeToggle();
                return true;
            }
        });

        doubleShotSwitch.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {
                // Each delivered drag event repeats the ad-free check, so non-ad-free users may
                // see AdForDoubleScanActivity started more than once.
                onDoubleShotToggle();
                return true;
            }
        });

    }

    @Override
    protected void onResume() {
        // Refreshes what can change while the screen is away: the ad-free state from AdHelper and
        // the stored is_logged_in flag, which it reads instead of the loggedIn field.
        super.onResume();

        // change support button text to vip if user is ad free and change visibility of remove-ad button.
        ((Button) findViewById(R.id.customerSupport_button)).setText(getString(AdHelper.isAdFree() ? R.string.ph_vip_customer_support : R.string.ph_customer_support));
        // Hides the removeAds view for ad-free users and shows it for everyone else.
        findViewById(R.id.removeAds).setVisibility(AdHelper.isAdFree() ? View.GONE : View.VISIBLE);
        autoLogonSwitch.setVisibility(getBooleanPref("is_logged_in")? View.VISIBLE : View.GONE);
        findViewById(R.id.connection).setVisibility(getBooleanPref("is_logged_in")? View.VISIBLE : View.GONE);
    }

    /**
     * Tries a restore only when switch_autologon is stored true, the stored username is longer
     * than 2 characters (so "ab" is skipped), and Parse has a cached current user. It then asks
     * Parse, in the background, to become that user by session token, and SettingsLoginCallback
     * receives this activity. Any exception is swallowed so the screen still opens, and the result
     * is loggedIn unchanged by this method.
     */
    public Boolean autoLogin() {

        // perform auto login with the session the Parse SDK keeps when enabled
        if (getBooleanPref("switch_autologon")) {

            try {
                String username = getStringPref("username");
                ParseUser user = ParseUser.getCurrentUser();
                if ((username.length() > 2) && (user != null)) {
                    ParseUser.becomeInBackground(user.getSessionToken(), new SettingsLoginCallback(Settings.this));
                }
            } catch (Exception ex) {
            }

        }

        return loggedIn;
    }


}
