/*
 * Serves as the app's home screen. On creation it initializes the Parse backend, writes preference
 * defaults, counts launches, wires the cards to other activities, starts GPS updates and tries to
 * restore a saved session. Local findings live in shared preferences under indexed slots counted
 * by "enr". Cloud findings are Parse "Findings" objects, and both kinds are mirrored into the
 * static lists localFindings and cloudFindings. Opening My Findings starts a background thread
 * that loads cloud records once, then syncFindings merges them with the local ones. Deletions are
 * queued under "d" keys counted by "db" and applied later as soft-delete marks.
 */
package my.tensorflow.lite.examples.classification;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.zipoapps.permissions.BasePermissionRequester;
import com.zipoapps.permissions.MultiplePermissionsRequester;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import logging.Logger;
import permissions.PermissionChecker;

public class LandingPage extends BackPressActivity {

  /**
   * Static, so both lists outlive this activity instance; onCreate allocates them only while
   * cloudFindings is still null. cloudFindings holds records read from Parse; localFindings is
   * rebuilt from preferences and merged with cloud records by syncFindings.
   */
  public static List<ParseRecord> cloudFindings;
  public static List<ParseRecord> localFindings;
  CardView scanCard;
  CardView loadFileCard;
  CardView guideCard;
  CardView myFindingsCard;
  TextView loadFileText;
  TextView scanText;
  CardView aboutCard;
  CardView quizCard;
  CardView settingsCard;
  CardView forumCard;
  CardView premiumCard;
  /**
   * Set when My Findings is tapped; the loading and sync methods log elapsed milliseconds relative
   * to it.
   */
  private long startTime;
  /**
   * Created and shown by the My Findings click handler, then dismissed by both openResults and
   * syncFindings, so syncFindings expects that handler to have shown it first.
   */
  public ProgressDialog progressDialog;
  /**
   * Scratch record reused by loadFindingsFromCloud for each fetched object.
   */
  ParseRecord currentFinding;
  /**
   * Loop counter of deleteQueuedFindings, kept as a field.
   */
  public int index;
  /**
   * Registered for GPS updates in onCreate and unregistered in onDestroy; stays null when switch1
   * is off or fine location is not granted.
   */
  private LocationUpdateListener locationListener;

  private MultiplePermissionsRequester storagePermissionRequester;
  private MultiplePermissionsRequester cameraPermissionRequester;

  private static void ignoreSaveError(ParseException ex) {
    // Ignore write errors in background saves to avoid crashing the app flow.
  }

  /**
   * Result handler for a session restore. Success records the login both in preferences and in the
   * static flag. Failure clears the Parse session and the stored flag but leaves loggedIn
   * unchanged, unlike onLoginCallback.
   */
  private void handleUserLogin(ParseUser user, ParseException e) {
    if (user != null) {
      saveBoolean("is_logged_in", true);
      loggedIn = Boolean.TRUE;
    } else {
      ParseUser.logOut();
      saveBoolean("is_logged_in", false);
    }
  }

  /**
   * Copies every field of finding into the already fetched Parse object and saves it in the
   * background; an error from the preceding call ends it with nothing written. The bitmap is
   * re-encoded as a full-quality JPEG into a new image file, numbers and coordinates are stored as
   * strings, and "time" becomes the current wall clock rather than the finding's own time.
   */
  private void onUploadDone(ParseRecord finding, ParseObject obFinding, ParseException e) {
    if (e != null) {
      return;
    }
    long timestamp = System.currentTimeMillis();
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    obFinding.put("creator", readString("username"));
    obFinding.put("latitude", Double.toString(finding.latitude));
    obFinding.put("longitude", Double.toString(finding.longitude));
    Bitmap bitmapForUpload = finding.bitmap;
    obFinding.put("name", finding.name != null ? finding.name : "");
    obFinding.put("rotation", Integer.toString(finding.rotation));
    bitmapForUpload.compress(Bitmap.CompressFormat.JPEG, 100, stream);
    byte[] array = stream.toByteArray();
    ParseFile file = new ParseFile("image.jpg", array);
    obFinding.put("image", file);
    obFinding.put("recogstr", finding.recogString);
    obFinding.put("time", Long.toString(timestamp));
    obFinding.put("nr", Integer.toString(finding.nr));
    obFinding.saveInBackground();
  }

  /**
   * Soft-deletes instead of removing: every query here excludes objects whose "deleted" column is
   * X. Afterwards the queue counter drops by one and the highest queue slot is cleared, e.g. db 3
   * becomes 2 and key d2 is removed.
   */
  private void onDeleteDone(ParseObject obFinding, ParseException e) {
    if (e != null) {
      return;
    }
    obFinding.put("deleted", "X");
    obFinding.saveInBackground();
    int count = readInt("db");
    count--;
    saveInt("db", count);
    removePref("d" + Integer.toString(count));
  }

  /**
   * Same preference effect as handleUserLogin, but it also writes false to loggedIn when no user
   * is returned.
   */
  private void onLoginCallback(ParseUser user, ParseException e) {
    Boolean loginResult = false;
    if (user != null) {
      saveBoolean("is_logged_in", true);
      loginResult = true;
    } else {
      ParseUser.logOut();
      saveBoolean("is_logged_in", false);
    }
    loggedIn = loginResult;
  }

  // entry points for the Parse callback classes
  public static void dispatchLoginCallback(LandingPage page, ParseUser user, ParseException e) {
    page.onLoginCallback(user, e);
  }

  public static void dispatchUploadDone(LandingPage page, ParseRecord finding, ParseObject obFinding, ParseException e) {
    page.onUploadDone(finding, obFinding, e);
  }

  public static void dispatchDeleteDone(LandingPage page, ParseObject obFinding, ParseException e) {
    page.onDeleteDone(obFinding, e);
  }

  public static void dispatchUserLogin(LandingPage page, ParseUser user, ParseException e) {
    page.handleUserLogin(user, e);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Recognition thresholds and the fallback flag on CameraActivity are reset on every creation
    // of this screen.
    CameraActivity.minConfidence = 0.2;
    CameraActivity.maxNullConfidence = 0.8;
    CameraActivity.fallback_active = false;
    // Parse must be initialized before the ParseUser and ParseQuery calls below and in the sync
    // methods.
    initParse();
    setContentView(R.layout.activity_landing_page);
    // Only the first creation in a process allocates the lists; later recreations keep the cached
    // findings.
    if (cloudFindings == null) {
      cloudFindings = new ArrayList<>();
      localFindings = new ArrayList<>();
    }
    // An unset size reads as 0, so any stored value below 5 is treated as missing and replaced
    // with 12.
    if (readInt("font_size") < 5) {
      saveInt("font_size", 12);
    }
    fontSize = readInt("font_size");
    largeFonts = readBoolean("large_fonts");
    // Checks for presence rather than value, so a switch2 the user turned off is not reset to
    // true.
    if (!getSharedPreferences("sharedPrefs", MODE_PRIVATE).contains("switch2")) {
      saveBoolean("switch2", true);
    }
    if (readInt("quiz_level") < 0) {
      saveInt("quiz_level", 0);
    }
    // usage_num counts launches. While it is still 0, first-run defaults apply: both switches on,
    // and font size 15 with large fonts when the system font scale exceeds 1.0, otherwise 12.
    int usageNum = readInt("usage_num");
    if (usageNum < 1) {
      saveBoolean("switch1", true);
      saveBoolean("switch2", true);
      if (getResources().getConfiguration().fontScale > 1.0) {
        saveInt("font_size", 15);
        saveBoolean("large_fonts", true);
      } else {
        saveInt("font_size", 12);
        saveBoolean("large_fonts", false);
      }
    }
    usageNum += 1;
    saveInt("usage_num", usageNum);
    scanCard = findViewById(R.id.scan_field);
    loadFileText = findViewById(R.id.loadfile_field_text);
    scanText = findViewById(R.id.scan_field_text);
    settingsCard = findViewById(R.id.settings_field);
    loadFileCard = findViewById(R.id.loadfile_field);
    guideCard = findViewById(R.id.guide_field);
    myFindingsCard = findViewById(R.id.myfindings_field);
    aboutCard = findViewById(R.id.about_field);
    quizCard = findViewById(R.id.quiz_field);
    forumCard = findViewById(R.id.forum_field);
    // In double-shot mode both action labels get one extra character appended as a marker.
    if (readBoolean("double_shot_active")) {
      loadFileText.setText(getString(R.string.LoadImage) + "" + (char)178);
      scanText.setText(getString(R.string.Scan) + "" + (char)178);
    }
    premiumCard = findViewById(R.id.get_premium);
    premiumCard.setOnClickListener(this::onPremiumClick);
    setupStoragePermissionRequester();
    setupCameraPermissionRequester();

    scanCard.setOnClickListener(this::onScanClick);

    settingsCard.setOnClickListener(this::onSettingsClick);

    forumCard.setOnClickListener(this::onForumClick);

    loadFileCard.setOnClickListener(this::onFileClick);

    guideCard.setOnClickListener(this::onGuideClick);

    // Loading runs on its own thread because loadFindingsFromCloud and syncFindings issue blocking
    // Parse queries. The dialog's cancel button interrupts that thread, and openResults checks the
    // interrupt flag between steps so ResultsView is not opened after a cancel.
    myFindingsCard.setOnClickListener(new View.OnClickListener() {
      private Thread loadThread;

      @Override
      public void onClick(View view) {
        ResultsView.freshStart = false;
        ResultsView.selectedFindingId = -1;
        startTime = System.currentTimeMillis();
        progressDialog = new ProgressDialog(LandingPage.this);
        progressDialog.setTitle(getString(R.string.MyFindings));
        progressDialog.setMessage(getString(R.string.loading_findings));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (loadThread != null) {
              loadThread.interrupt();
            }
            progressDialog.dismiss();
          }
        });
        progressDialog.show();
        // Warns at once when there is nothing to show: the device is offline or logged out, and no
        // findings are stored locally (enr below 1).
        if ((!isNetworkAvailable() || !readBoolean("is_logged_in")) && readInt("enr") < 1) {
          Toast.makeText(LandingPage.this, R.string.no_findings, Toast.LENGTH_LONG).show();
        }
        loadThread = new Thread(() -> openResults());
        loadThread.start();
      }

      // Offline or logged out, it syncs only local data and opens nothing when enr is zero or
      // less. Otherwise it loads cloud records if none were loaded yet, then syncs and opens
      // ResultsView. Exceptions are printed, and the finally block dismisses the dialog on every
      // exit, early returns included.
      private void openResults() {
        try {
          if (!isNetworkAvailable() || !readBoolean("is_logged_in")) {
            if (readInt("enr") <= 0) {
              return;
            }
            if (!Thread.currentThread().isInterrupted()) {
              syncFindings();
            }
            if (Thread.currentThread().isInterrupted()) {
              return;
            }
            Intent myIntent = new Intent(getBaseContext(), ResultsView.class);
            myIntent.putExtra("!", "findings");
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(myIntent);
            return;
          }
          // loadedUser becomes non-empty only after a cloud load returned at least one record, so
          // an account with no cloud findings is queried again on every tap.
          if ((isNetworkAvailable() && loadedUser == null) || loadedUser.length() == 0) {
            loadFindingsFromCloud(readStringSafe("username"));
          }
          if (!Thread.currentThread().isInterrupted()) {
            syncFindings();
          }
          if (Thread.currentThread().isInterrupted()) {
            return;
          }
          Intent myIntent = new Intent(getBaseContext(), ResultsView.class);
          myIntent.putExtra("!", "findings");
          myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(myIntent);
        } catch (Exception ex) {
          ex.printStackTrace();
        } finally {
          progressDialog.dismiss();
        }
      }
    });

    aboutCard.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent myIntent = new Intent(getBaseContext(), About.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
      }
    });

    quizCard.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent myIntent = new Intent(getBaseContext(), HallOfFameActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
      }
    });

    // GPS updates start only when switch1 is on and fine location is granted; each update requires
    // at least 500 ms and 10 m since the previous one. Failures are only logged.
    if (readBoolean("switch1") && hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
      try {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationListener = new LocationUpdateListener();
        if (PermissionChecker.isGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)
                || PermissionChecker.isGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
          locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 10, locationListener);
        }
      } catch (Exception e) {
        Log.e("LandingPage", e.getLocalizedMessage());
      }
    }
    // autoLogin returns the current flag immediately. A session restore it starts updates loggedIn
    // later through its callback, so the value saved below can still be the old one.
    if (isNetworkAvailable()) {
      loggedIn = autoLogin();
    } else {
      loggedIn = false;
    }
    // A missing userID is filled once with the current epoch milliseconds as text.
    if (readString("userID").length() < 1) {
      saveString("userID", Long.toString(System.currentTimeMillis()));
    }

    saveBoolean("is_logged_in", loggedIn);
  }

  /**
   * Android 13 (TIRAMISU) and later need the media-images permission; older versions need external
   * storage read. Both registered handlers open showPermissionDialog: the first passes on whether
   * the denial is permanent, the second always passes false.
   */
  private void setupStoragePermissionRequester() {
    String[] requiredPermissions =
        new String[] {
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
              ? Manifest.permission.READ_MEDIA_IMAGES
              : Manifest.permission.READ_EXTERNAL_STORAGE
        };

    storagePermissionRequester =
        new MultiplePermissionsRequester(this, requiredPermissions)
            .w((requester, deniedPermissions, permanentlyDenied) -> showPermissionDialog(requester, permanentlyDenied))
            .y((requester, permanentlyDeniedPermissions) -> showPermissionDialog(requester, false));
  }

  /**
   * Scanning asks for the camera together with fine and coarse location, which loadLastLocation
   * and the GPS listener check for.
   */
  private void setupCameraPermissionRequester() {
    String[] requiredPermissions =
        new String[] {
          Manifest.permission.CAMERA,
          Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_COARSE_LOCATION
        };

    cameraPermissionRequester =
        new MultiplePermissionsRequester(this, requiredPermissions)
            .w((requester, deniedPermissions, permanentlyDenied) -> showPermissionDialog(requester, permanentlyDenied))
            .y((requester, permanentlyDeniedPermissions) -> showPermissionDialog(requester, false));
  }

  /**
   * OK either takes the permanent-denial path or asks again through the same requester; Cancel
   * only closes the dialog.
   */
  private void showPermissionDialog(BasePermissionRequester requester, boolean permanentDenial) {
    new AlertDialog.Builder(this)
        .setTitle(R.string.permission_required)
        .setMessage(R.string.permission_description)
        .setPositiveButton(
            R.string.ok,
            (dialog, which) -> onPermissionDialogOk(permanentDenial, requester, dialog, which))
        .setNegativeButton(R.string.cancel, (dialog, which) -> onDialogCancel(dialog, which))
        .show();
  }

  /**
   * Copies the last GPS fix into CameraActivity.position, latitude first, then longitude. With no
   * cached fix getLastKnownLocation returns null, the dereference throws, and the catch only logs,
   * so the previous position stays.
   */
  private void loadLastLocation() {
    try {
      LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
      if (PermissionChecker.isGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)
              || PermissionChecker.isGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
        Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        CameraActivity.position[0] = lastKnownLocation.getLatitude();
        CameraActivity.position[1] = lastKnownLocation.getLongitude();
        logger.log("***Position Lati" + Double.toString(CameraActivity.position[0]) + " Longi" + Double.toString(CameraActivity.position[1]));
      }

    } catch (Exception e) {
      Log.e("LandingpageGetLastKnownLoc l1689", e.getLocalizedMessage());
    }
  }

  private boolean hasPermission(String permission) {
    return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  private void onPremiumClick(View view) {
    AdHelper.openPremiumOffer(this, "LandingPage");
  }

  /**
   * The permission request and the terms dialog are asynchronous, so the rest of this method runs
   * at once. When terms were accepted earlier, the camera screen starts here; otherwise only the
   * dialog's Yes button starts it. first_scan_pending is therefore set before the user answers.
   */
  private void onScanClick(View view) {
    cameraPermissionRequester.k();
    loadLastLocation();
    showTermsThenStart("*", "Scan");
    CameraActivity.first_scan_pending = true;
    if (readBoolean("terms_conditions_accepted")) {
      loadFromFile = false;
      // flash_on is cleared before every launch from this screen.
      if (readBoolean("flash_on")) {
        saveBoolean("flash_on", false);
      }
      if (!readBoolean("flash_on")) {
        Intent myIntent = new Intent(getBaseContext(), ClassifierActivity.class);
        myIntent.putExtra("*", "Scan");
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
      } else {
        Intent myIntent = new Intent(getBaseContext(), TestCameraWithFlash.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
      }
    }
  }

  private void onSettingsClick(View view) {
    Intent myIntent = new Intent(getBaseContext(), Settings.class);
    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(myIntent);
  }

  private void onForumClick(View view) {
    Intent myIntent = new Intent(getBaseContext(), ForumActivity.class);
    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(myIntent);
  }

  /**
   * Same flow as scanning, but with the storage permission, loadFromFile set to true and the File
   * extra.
   */
  private void onFileClick(View view) {
    storagePermissionRequester.k();
    showTermsThenStart("*", "File");
    CameraActivity.first_scan_pending = true;
    if (readBoolean("terms_conditions_accepted")) {
      loadFromFile = true;
      Intent myIntent = new Intent(getBaseContext(), ClassifierActivity.class);
      myIntent.putExtra("*", "File");
      myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(myIntent);
    }
  }

  private void onGuideClick(View view) {
    String systematik;
    try {
      // Reads the raw resource systematik into one string using the platform default charset; a
      // missing resource or a read error is logged and the click does nothing.
      Resources res = view.getResources();
      InputStream in_s = res.openRawResource(R.raw.systematik);
      byte[] b = new byte[in_s.available()];
      while ((in_s.read(b)) != -1) {
        // Continue reading until EOF
      }
      in_s.close();
      systematik = new String(b);
    } catch (Resources.NotFoundException e) {
      Log.e("systematik read error", "Resource not found: " + e.toString());
      return;
    } catch (Exception e) {
      Log.e("systematik read error", "Error reading resource: " + e.toString());
      return;
    }
    if (systematik.isEmpty()) {
      Log.e("systematik read error", "Systematik string is empty");
      return;
    }
    // Each line is expected to hold at least three semicolon fields, with the member first and the
    // family third; shorter lines are logged and skipped.
    String[] lines = systematik.split("\n");
    if (lines.length == 0) {
      Log.e("systematik read error", "Split array is empty");
      return;
    }
    List<String> families = new ArrayList<>();
    List<String> members = new ArrayList<>();
    // Groups members by family in first-seen order and joins each family's members with
    // semicolons. Example: lines A;x;F1, B;y;F2 and C;z;F1 give families F1 and F2 with member
    // strings A;C and B.
    for (String line : lines) {
      String[] cells = line.split(";");
      if (cells.length > 2) {
        String member = cells[0];
        String family = cells[2];
        boolean matched = false;
        for (String currentFamily : families) {
          if (family.compareTo(currentFamily) == 0) {
            int index = families.indexOf(family);
            String updatedMembers = members.get(index) + ";" + member;
            members.set(index, updatedMembers);
            matched = true;
          }
        }
        if (!matched) {
          families.add(family);
          members.add(member);
        }
      } else {
        Log.e("systematik parse error", "Invalid format in line: " + line);
      }
    }
    Intent myIntent = new Intent(getBaseContext(), ResultsView.class);
    ResultsView.freshStart = false;
    // Extra * holds the family count, then c0, g0, c1, g1 and so on hold each family and its
    // joined members, e.g. * = 2, c0 = F1, g0 = A;C.
    myIntent.putExtra("*", Integer.toString(families.size()));
    for (int a = 0; a < families.size(); a++) {
      myIntent.putExtra("c" + a, families.get(a));
      myIntent.putExtra("g" + a, members.get(a));
    }
    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(myIntent);

  }

  /**
   * Does nothing once terms_conditions_accepted is set. Otherwise it shows a Yes/No dialog and
   * returns at once: Yes stores the acceptance and starts ClassifierActivity with the given extra,
   * No just closes. Callers therefore check the flag again themselves to launch when it was
   * already set.
   */
  private void showTermsThenStart(String key, String value) {
    if (!readBoolean("terms_conditions_accepted")) {
      DialogInterface.OnClickListener dialogClickListener =
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  saveBoolean("terms_conditions_accepted", true);
                  Intent myIntent = new Intent(getBaseContext(), ClassifierActivity.class);
                  myIntent.putExtra(key, value);
                  myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  startActivity(myIntent);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                  break;
              }
            }
          };
      String termsText = getString(R.string.accept_terms_cond);
      // Appends a pointer to the About Us screen, with its title in quotes, to the terms question.
      termsText += " (->" + '\"' + getString(R.string.AboutUs) + '\"' + ").";
      AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
      builder
          .setMessage(termsText)
          .setPositiveButton(R.string.yes, dialogClickListener)
          .setNegativeButton(R.string.no, dialogClickListener)
          .show();
    }
  }

  /**
   * A permanent denial can no longer be requested through the system dialog, so that branch hands
   * the activity to the helper call; otherwise the same request runs again.
   */
  private void onPermissionDialogOk(boolean permanentDenial, BasePermissionRequester requester, DialogInterface dialog, int which) {
    if (permanentDenial) {
        com.zipoapps.premiumhelper.util.x_2.C(this);
    } else {
        requester.k();
    }
  }

  private static void onDialogCancel(DialogInterface dialog, int which) {
    dialog.dismiss();
  }

  /**
   * Reads a string extra and parses it as an int, e.g. "12" gives 12. A missing extra, a missing
   * extras bundle or non-numeric text all give -1, because parsing null or an empty string throws
   * NumberFormatException.
   */
  public static int getIntExtraSafe(Intent intent, String key) {
    String value = "";
    try {
      Bundle extras = intent.getExtras();
      value = extras.getString(key);
    } catch (Exception ex) {

    }
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  @Override
  protected void handleBack() {
    Intent landingpageIntent = new Intent(getBaseContext(), LandingPage.class);
    landingpageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(landingpageIntent);
    if (AdHelper.shouldFinishOnBack(this)) {
      finishAffinity();
      finish();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Rechecked on each resume, so a premium state changed elsewhere hides or shows the card.
    premiumCard.setVisibility(AdHelper.isPremium() ? View.GONE : View.VISIBLE);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stops the GPS updates started in onCreate so the listener does not outlive the activity.
    if (locationListener != null) {
      ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
    }
  }

  private static final Logger logger = new Logger();

  /**
   * Connects the Parse SDK with the app id, client key and server URL from string resources. With
   * autologon on and a network present, a cached user's session token is revalidated in the
   * background, and LoginCallback reports the result later.
   */
  private void initParse() {
    Parse.initialize(new Parse.Configuration.Builder(this)
            .applicationId(getString(R.string.back4app_app_id))
            .clientKey(getString(R.string.back4app_client_key))
            .server(getString(R.string.back4app_server_url))
            .build()
    );
    if (isNetworkAvailable() && readBoolean("switch_autologon")) {
      loginUsername = readStringSafe("username");
      if (ParseUser.getCurrentUser() != null) {
        ParseUser.becomeInBackground(ParseUser.getCurrentUser().getSessionToken(), new LoginCallback(this));
      }
    }
  }

  /**
   * All preference helpers use the single private file sharedPrefs. Missing keys read as false, 0
   * or an empty string, and writes use apply, so they reach disk asynchronously but later reads
   * see them at once.
   */
  public boolean readBoolean(String key_code) {
    SharedPreferences sharedPref;
    sharedPref = this.getSharedPreferences("sharedPrefs", MODE_PRIVATE);
    boolean val = sharedPref.getBoolean(key_code, false);
    return val;
  }

  public void saveBoolean(String key_code, boolean val) {
    SharedPreferences shared_pref =
        this.getSharedPreferences("sharedPrefs", MODE_PRIVATE);
    SharedPreferences.Editor ed = shared_pref.edit();
    ed.putBoolean(key_code, val);
    ed.apply();
  }

  /**
   * Process-wide state: loadFromFile is set by the scan and file handlers, loggedIn follows the
   * stored is_logged_in flag, fontSize and largeFonts cache preferences read in onCreate,
   * syncStatus becomes done after cloud matching, and loadedUser becomes non-empty after a cloud
   * load that returned records.
   */
  public static String syncStatus;
  public static boolean loadFromFile;
  public static Boolean loggedIn = Boolean.FALSE;

  public static String loginUsername;
  public static int pendingCount;
  public static int fontSize;
  public static boolean largeFonts;
  public static String loadedUser;

  /**
   * Starts a background session restore only with autologon on, a stored username longer than two
   * characters and a cached Parse user; any exception is swallowed. It returns loggedIn as it is
   * now, not the outcome of that restore.
   */
  public Boolean autoLogin() {
    if (readBoolean("switch_autologon")) {
      try {
        String usr_str = readString("username");
        ParseUser user = ParseUser.getCurrentUser();
        if (usr_str.length() > 2 && user != null) {
          ParseUser.becomeInBackground(user.getSessionToken(), new AutoLoginCallback(this));
        }
      } catch (Exception ex) {
      }
    }
    return loggedIn;
  }

  public int readInt(String key_code) {
    SharedPreferences sharedPref;
    sharedPref = this.getSharedPreferences("sharedPrefs", MODE_PRIVATE);
    int val = sharedPref.getInt(key_code, 0);
    return val;
  }

  public void saveInt(String key_code, int val) {
    SharedPreferences shared_pref =
        this.getSharedPreferences("sharedPrefs", MODE_PRIVATE);
    SharedPreferences.Editor ed = shared_pref.edit();
    ed.putInt(key_code, val);
    ed.apply();
  }

  /**
   * Linear search of cloudFindings by recognition string; Objects.equals lets null match null.
   * Returns -1 when nothing matches.
   */
  public int indexOfRecog(String searched) {
    for (int a = 0; a < cloudFindings.size(); a++) {
      if (Objects.equals(cloudFindings.get(a).recogString, searched)) {
        return a;
      }
    }
    return -1;
  }

  public void saveString(String key_code, String val) {
    SharedPreferences shared_pref =
        this.getSharedPreferences("sharedPrefs", MODE_PRIVATE);
    SharedPreferences.Editor ed = shared_pref.edit();
    ed.putString(key_code, val);
    ed.apply();
  }

  /**
   * Blocking query, so it must run off the main thread, as the My Findings thread does. It fetches
   * at most 500 non-deleted Findings of the given creator, decodes each image into a bitmap, and
   * appends only records whose recognition string is not yet in cloudFindings, so repeated loads
   * add no duplicates. A query failure is printed and leaves the list as it was.
   */
  public void loadFindingsFromCloud(String username) {
    Boolean objectfound = false;
    ParseQuery<ParseObject> query = ParseQuery.getQuery("Findings");
    query.whereEqualTo("creator", username);
    query.whereNotEqualTo("deleted", "X");
    query.include("image");
    query.setLimit(500);
    logger.log("000 past line 911 time " + Long.toString(System.currentTimeMillis() - startTime));
    try {
      List<ParseObject> object = query.find();
      for (ParseObject obFinding : object) {
        currentFinding = new ParseRecord();
        System.out.println("Object found " + obFinding.getObjectId());
        currentFinding.objectId = obFinding.getObjectId();
        currentFinding.recogString = obFinding.getString("recogstr");
        // The date is the second underscore field of the first semicolon field, e.g. recogstr
        // a_b.jpg;x gives image name a_b.jpg and date b.jpg; syncFindings strips the extension
        // later.
        String[] parts = currentFinding.recogString.split(";");
        currentFinding.imageName = parts[0];
        parts = currentFinding.imageName.split("_");
        currentFinding.date = parts[1];
        currentFinding.time = Long.valueOf(obFinding.getString("time"));
        currentFinding.latitude = Double.valueOf(obFinding.getString("latitude"));
        currentFinding.longitude = Double.valueOf(obFinding.getString("longitude"));
        try {
          // get id from cloud
          currentFinding.nr = Integer.valueOf(obFinding.getString("nr"));
        } catch (Exception e) {
          logger.error("Exception in line 936: " + e.toString());
          // A missing or non-numeric nr becomes -1 instead of failing the whole load.
          currentFinding.nr = -1;
        }
        currentFinding.name = obFinding.getString("name");
        ParseFile pfp = obFinding.getParseFile("image");
        try {
          currentFinding.imageStream = pfp.getDataStream();
        } catch (ParseException e1) {
          e1.printStackTrace();
        }
        // inCloud is reset here; syncFindings sets it once the record is matched or inserted into
        // the local list.
        currentFinding.inCloud = false;
        currentFinding.bitmap = BitmapFactory.decodeStream(currentFinding.imageStream);
        try {
          currentFinding.imageStream.close();
        } catch (Exception e2) {
        }
        if (indexOfRecog(currentFinding.recogString) < 0) {
          cloudFindings.add(currentFinding);
        }
        objectfound = true;
      }
      // loadedUser is set only when at least one record came back.
      if (objectfound) {
        loadedUser = "true";
      }
    } catch (android.net.ParseException | ParseException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Turns a dash-separated time into an ordering key, not real epoch seconds. It drops everything
   * from the first dot, needs six fields (year, month, day, hour, minute, second), and counts
   * months as 31 days and years as 372 days from year 2000, so later times give larger keys.
   * Example: 2001-02-03-04-05-06.jpg gives 6 + 5*60 + 4*3600 + 1*372*86400 + 2*31*86400 + 3*86400
   * = 37771506. Fewer than six fields make the index access throw.
   */
  public long parseTimestamp(String timestamp) {
    String timestampWithoutMS;
    String[] ts;
    long seconds = 0;
    if (timestamp.indexOf(".") > -1) {
      timestampWithoutMS = timestamp.substring(0, timestamp.indexOf("."));
    } else {
      timestampWithoutMS = timestamp;
    }
    ts = timestampWithoutMS.split("-");
    seconds += Long.parseLong(ts[5]);
    seconds += Long.parseLong(ts[4]) * 60;
    seconds += Long.parseLong(ts[3]) * 60 * 60;
    seconds += (Long.parseLong(ts[0]) - 2000) * 60 * 60 * 24 * 372;
    seconds += Long.parseLong(ts[1]) * 60 * 60 * 24 * 31;
    seconds += Long.parseLong(ts[2]) * 60 * 60 * 24;
    return seconds;
  }

  /**
   * For each local record not yet marked inCloud, it looks up an object id by recognition string,
   * with one blocking query per record. A found id is stored under oid plus the list index and the
   * rotation under ° plus the index; when none is found the record is uploaded. An error for one
   * record is logged and the loop continues.
   */
  public void updateCloudOids() {
    ParseRecord rec = new ParseRecord();
    for (int a = 0; a < localFindings.size(); a++) {
      try {
        rec = localFindings.get(a);
        if (!rec.inCloud) {
          String oid = fetchObjectIdByRecog(rec.recogString);
          if (oid.length() > 2) {
            rec.objectId = oid;
            localFindings.set(a, rec);
            saveString("oid" + Integer.toString(a), oid);
            saveInt("°" + Integer.toString(a), rec.rotation);
            logger.log("updateCloud line 1145 " + Integer.toString(a) + " time " + Long.toString(System.currentTimeMillis() - startTime));
          } else {
            uploadFinding(rec);
          }
        }
      } catch (Exception e) {
        logger.error("updateCloudOids: " + e.toString());
      }
    }
  }

  /**
   * Below Android 10 (Q) the path is opened directly; from Q on it is first resolved through
   * CameraActivity.getRealPathFromUri. Any failure is logged and null is returned.
   */
  public Bitmap loadBitmap(String loc) {
    Bitmap bitm = null;
    try {
      FileInputStream fs;
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        fs = new FileInputStream(loc);
      } else {
        File f = new File(loc);
        String realPath = CameraActivity.getRealPathFromUri(this, Uri.fromFile(f));
        fs = new FileInputStream(realPath);
      }
      bitm = BitmapFactory.decodeStream(fs, null, null);
      fs.close();
    } catch (Exception ex) {
      Log.e("Some ", "exceptions" + ex);
    }
    return bitm;
  }

  /**
   * Uses the active NetworkInfo; no active network, or any exception, counts as offline.
   */
  public boolean isNetworkAvailable() {
    try {
      ConnectivityManager conMgr = (ConnectivityManager)
          getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
      if (netInfo == null) {
        return false;
      }
      return netInfo.isConnected();
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Returns the object id of the first non-deleted match, or an empty string when nothing matches
   * or the query fails; callers treat ids of two characters or fewer as absent.
   */
  public String fetchObjectIdByRecog(String rstr) {
    ParseQuery<ParseObject> query = ParseQuery.getQuery("Findings");
    query.whereEqualTo("recogstr", rstr);
    query.whereNotEqualTo("deleted", "X");
    try {
      List<ParseObject> object = query.find();
      for (ParseObject obFinding : object) {
        System.out.println("Object found " + obFinding.getObjectId());
        return obFinding.getObjectId();
      }
    } catch (android.net.ParseException | ParseException ex) {
      ex.printStackTrace();
    }
    return "";
  }

  /**
   * Skips when offline, logged out, or when the record lacks an object id of at least three
   * characters. Otherwise it fetches the object asynchronously and hands it, together with fi, to
   * FindingFetchCallback.
   */
  public void refreshFinding(ParseRecord fi) {
    if (!isNetworkAvailable() || fi.objectId.length() < 3 || !readBoolean("is_logged_in")) {
      return;
    }
    ParseQuery<ParseObject> query = ParseQuery.getQuery("Findings");
    query.getInBackground(fi.objectId, new FindingFetchCallback(this, fi));
  }

  /**
   * Each queued id under d0 up to d(db-1) longer than two characters is fetched asynchronously and
   * passed to FindingLoadCallback; nothing happens offline or logged out.
   */
  public void deleteQueuedFindings() {
    if (isNetworkAvailable() && readBoolean("is_logged_in")) {
      int db = readInt("db");
      ParseQuery<ParseObject> query = ParseQuery.getQuery("Findings");
      for (index = 0; index < db; index++) {
        String ds = readStringSafe("d" + Integer.toString(index));
        if (ds.length() > 2) {
          query.getInBackground(ds, new FindingLoadCallback(this));
        }
      }
    }
  }

  /**
   * Compares every pair of stored recognition strings in slots 0 up to enr-1, using a snapshot
   * taken first so removals do not change later comparisons. When one string longer than two
   * characters contains the other, the later slot l loses its keys l, ll, oid l and ° l, e.g. slot
   * 3 loses 3, 33, oid3 and °3. enr itself is unchanged, so the emptied slot is skipped on the
   * next rebuild.
   */
  public void removeDuplicates() {
    int ln = readInt("enr");
    List<String> tList = new ArrayList<>();
    for (int k = 0; k < ln; k++) {
      tList.add(readString(Integer.toString(k)));
    }
    for (int f = 0; f < ln; f++) {
      String cmp, strj;
      cmp = tList.get(f);
      if (f < ln && cmp.length() > 2) {
        for (int l = f + 1; l < ln; l++) {
          strj = tList.get(l);
          if (strj.length() > 2) {
            if (cmp.indexOf(strj) > -1 || strj.indexOf(cmp) > -1) {
              removePref(Integer.toString(l));
              removePref(Integer.toString(l) + Integer.toString(l));
              removePref("oid" + Integer.toString(l));
              removePref("°" + Integer.toString(l));
            }
          }
        }
      }
    }
    List<String> rList = new ArrayList<>();
    for (int k = 0; k < ln; k++) {
      rList.add(readString(Integer.toString(k)));
    }
  }

  /**
   * Returns a record with inCloud false for an empty string, no match or a failed query. Each
   * match overwrites the fields, so the last match wins, and inCloud becomes true.
   */
  public ParseRecord fetchFindingByRecog(String rstr) {
    ParseRecord resultfinding = new ParseRecord();
    resultfinding.inCloud = false;
    if (rstr.length() < 1) {
      return resultfinding;
    }
    ParseQuery<ParseObject> query = ParseQuery.getQuery("Findings");
    query.whereEqualTo("recogstr", rstr);
    query.whereNotEqualTo("deleted", "X");
    try {
      List<ParseObject> object = query.find();
      for (ParseObject obFinding : object) {
        System.out.println("Object found " + obFinding.getObjectId());
        resultfinding.recogString = obFinding.getString("recogstr");
        resultfinding.time = Long.valueOf(obFinding.getString("time"));
        resultfinding.latitude = Float.valueOf(obFinding.getString("latitude"));
        resultfinding.longitude = Float.valueOf(obFinding.getString("longitude"));
        ParseFile pfp = obFinding.getParseFile("image");
        resultfinding.imageStream = pfp.getDataStream();
        resultfinding.inCloud = true;
        resultfinding.name = obFinding.getString("name");
        resultfinding.rotation = Integer.valueOf(obFinding.getString("rotation"));
        resultfinding.bitmap = BitmapFactory.decodeStream(resultfinding.imageStream);
        try {
          resultfinding.imageStream.close();
        } catch (Exception e2) {
        }
      }
    } catch (android.net.ParseException | ParseException ex) {
      ex.printStackTrace();
    }
    return resultfinding;
  }

  /**
   * Checks first with a blocking query and uploads only when no non-deleted object has the same
   * recognition string, which keeps duplicate cloud rows out. The object is built the same way as
   * in onUploadDone, stamped with the current time. On success its new object id is stored under
   * oid plus rec.nr; failures are ignored.
   */
  public void uploadFinding(ParseRecord rec) {
    ParseRecord locrec = fetchFindingByRecog(rec.recogString);
    if (!locrec.inCloud) {
      long timestamp = System.currentTimeMillis();
      ParseObject obFinding = new ParseObject("Findings");
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      obFinding.put("creator", readString("username"));
      obFinding.put("latitude", Double.toString(rec.latitude));
      obFinding.put("longitude", Double.toString(rec.longitude));
      obFinding.put("nr", Integer.toString(rec.nr));
      Bitmap bitmapForUpload = rec.bitmap;
      obFinding.put("name", rec.name != null ? rec.name : "");
      obFinding.put("rotation", Integer.toString(rec.rotation));
      bitmapForUpload.compress(Bitmap.CompressFormat.JPEG, 100, stream);
      byte[] array = stream.toByteArray();
      ParseFile file = new ParseFile("image.jpg", array);
      obFinding.put("image", file);
      obFinding.put("recogstr", rec.recogString);
      obFinding.put("time", Long.toString(timestamp));
      obFinding.saveInBackground(e -> {
        if (e == null) {
          rec.objectId = obFinding.getObjectId();
          saveString("oid" + Integer.toString(rec.nr), rec.objectId);
        } else {
          ignoreSaveError(e);
        }
      });
    }
  }

  public void removePref(String key_code) {
    SharedPreferences shared_pref =
        this.getSharedPreferences("sharedPrefs", MODE_PRIVATE);
    SharedPreferences.Editor ed = shared_pref.edit();
    ed.remove(key_code);
    ed.apply();
  }

  public String readString(String key_code) {
    SharedPreferences sharedPref;
    sharedPref = this.getSharedPreferences("sharedPrefs", MODE_PRIVATE);
    String val = sharedPref.getString(key_code, "");
    return val;
  }

  /**
   * Returns "error" only when reading throws, which SharedPreferences does if the key holds a
   * non-string value; a missing key still yields an empty string.
   */
  public String readStringSafe(String key_code) {
    SharedPreferences sharedPref;
    sharedPref = this.getSharedPreferences("sharedPrefs", MODE_PRIVATE);
    String val = "error";
    try {
      val = sharedPref.getString(key_code, "");
    } catch (Exception ex) {
    }
    return val;
  }

  /**
   * Treats two records as equal when name, exact coordinates and nr all match; time, image and
   * recognition string are not compared.
   */
  public static boolean isSameFinding(ParseRecord fA, ParseRecord fB) {
    if (!fA.name.equals(fB.name)) {
      return false;
    } // name
    if (fA.latitude != fB.latitude) {
      return false;
    } // lati
    if (fA.longitude != fB.longitude) {
      return false;
    } // longi
    if (fA.nr != fB.nr) {
      return false;
    } // nr
    return true;
  }

  /**
   * Merges stored local findings with the cached cloud records: it prunes duplicate slots, applies
   * queued deletions, and rebuilds localFindings from preferences. It then matches cloud records
   * to local ones and inserts unmatched cloud records in time order. Finally it fills in missing
   * object ids or uploads local records. It issues blocking queries, so it runs on the My Findings
   * thread.
   */
  public void syncFindings() {
    // delete double entries from database
    removeDuplicates();
    String fileNameStr = "";
    // enr is the number of indexed local finding slots, 0 up to enr-1.
    int tnr = readInt("enr");
    logger.log("AAA past line 968 tnr=" + Integer.toString(tnr) + " time " + Long.toString(System.currentTimeMillis() - startTime));
    int fn = 0, tn = 0;
    ParseRecord rec = new ParseRecord();
    int m, queuedDeletions = readInt("db");
    if (queuedDeletions > 0) {
      deleteQueuedFindings();
    }
    // Logged in here means both the stored flag and a live network; when false, no cloud records
    // are considered (fn stays 0).
    loggedIn = readBoolean("is_logged_in") & isNetworkAvailable();
    if (loggedIn) {
      try {
        fn = cloudFindings.size();
      } catch (Exception ex) {
        fn = 0;
      }
    } else {
      fn = 0;
    }
    // The rebuild and all cloud matching run only when the local list is empty or no cloud load
    // has succeeded yet; otherwise the cached lists are kept as they are.
    if (localFindings == null || localFindings.size() < 1 || loadedUser == null || loadedUser.length() < 1) {
      // remove dead findings from local cache
      if (localFindings != null) {
        localFindings.clear();
      }
      for (m = 0; m < tnr; m++) {
        rec = new ParseRecord();
        // Slot m holds the recognition string under key m, the object id under oid m, the category
        // name under c m and the rotation under ° m; empty slots and those whose file part is the
        // text null are skipped.
        fileNameStr = readStringSafe(String.valueOf(m));
        String oidStr = readStringSafe("oid" + Integer.toString(m));
        String categoryStr = readStringSafe("c" + Integer.toString(m));
        int rotationVal = readInt("°" + Integer.toString(m));
        rec.objectId = oidStr;
        if (fileNameStr.length() > 0) {
          fileNameStr += ";;;;;;;;;"; // add some empty substrings for integer indexes 6,7,8,[9]
          String[] parts = fileNameStr.split(";");
          if (!parts[0].equals("null")) {
            // find date for overview
            String[] parts1 = parts[0].split("_");
            parts1 = parts1[1].split("\\.");
            String foundDate = parts1[0];
            // end of date
            rec.date = foundDate;
            rec.filePath = parts[0];
            rec.nr = m;
            String latLong = parts[1]; // latilong
            // Drops the first character and the last three of the second field, then splits on the
            // comma into latitude and longitude; a parse failure leaves both at their defaults.
            String[] coords = (latLong.substring(1, latLong.length() - 3)).split(",");
            try {
              rec.latitude = Double.valueOf(coords[0]); // Lati
              rec.longitude = Double.valueOf(coords[1]); // Longi
            } catch (Exception ex) {
            }
            rec.inCloud = false;
            rec.recogString = fileNameStr;
            rec.name = categoryStr;
            rec.rotation = rotationVal;
            // Decodes the image from its file path; loadBitmap returns null when that fails.
            rec.bitmap = loadBitmap(parts[0]);
            localFindings.add(rec);
          }
        }
      }
      logger.log("BBB past line 1016 tobjects.length" + Integer.toString(localFindings.size()) + " time " + Long.toString(System.currentTimeMillis() - startTime));
      ParseRecord fObj;
      Boolean gotNewCloudItems = false;
      tn = localFindings.size();
      rec.inCloud = false;
      if (isNetworkAvailable() && loggedIn) {

        // First pass: each cloud record is matched to the first local record with the same date or
        // recognition string. A match copies the object id into the local record and into
        // preferences under oid plus its nr, and marks both records as in the cloud. Any cloud
        // record left unmatched sets gotNewCloudItems.
        for (int a = 0; a < fn; a++) {
          logger.log("BBB111 past line 1027 time " + Long.toString(System.currentTimeMillis() - startTime) + " a " + Integer.toString(a));
          fObj = cloudFindings.get(a);
          fObj.inCloud = false;
          // Cloud dates keep the extension from the image name, so .jpg and anything after it is
          // cut off to make them comparable with local dates.
          if (fObj.date.indexOf(".jpg") > -1) {
            fObj.date = fObj.date.substring(0, fObj.date.indexOf(".jpg")); // remove filetype extension
          }
          logger.log("BBB222 past line 1033 time " + Long.toString(System.currentTimeMillis() - startTime) + " a " + Integer.toString(a));
          for (int c = 0; c < tn; c++) {
            rec = localFindings.get(c);
            if (rec.date.equals(fObj.date) || rec.recogString.equals(fObj.recogString)) {
              rec.inCloud = true;
              rec.objectId = fObj.objectId;
              saveString("oid" + Integer.toString(rec.nr), fObj.objectId);
              localFindings.set(c, rec);
              fObj.inCloud = true;
              // When the matched pair differs in name, coordinates or nr, refreshFinding is
              // started for the local record.
              if (!isSameFinding(rec, fObj)) {
                refreshFinding(rec);
                cloudFindings.set(a, rec);
              }
              break;
            }
          }
          logger.log("BBB333 past line 1047 time " + Long.toString(System.currentTimeMillis() - startTime) + " a " + Integer.toString(a));
          if (!fObj.inCloud) { // is there a record missing in the local cache ?
            gotNewCloudItems = true;
          }
          cloudFindings.set(a, fObj);
          logger.log("BBB444 past line 1052 time " + Long.toString(System.currentTimeMillis() - startTime) + " a " + Integer.toString(a));
        }
        syncStatus = "done";
        logger.log("CCC past line 1047 fobjects.length" + Integer.toString(cloudFindings.size()) + " time " + Long.toString(System.currentTimeMillis() - startTime));
        // Second pass: each unmatched cloud record is inserted into localFindings where its
        // parseTimestamp key fits, which relies on the local list already being in ascending
        // order. Example with local keys 100, 200 and 300: key 250 goes before 300 at index 2, 50
        // goes to the front, and 400 goes after the last.
        if (gotNewCloudItems) { // --> there is a record missing in the local cache
          long tftime;
          int idx;
          for (int a = 0; a < fn; a++) {
            logger.log("CCC111 past line 1062 time " + Long.toString(System.currentTimeMillis() - startTime) + " a " + Integer.toString(a));
            fObj = cloudFindings.get(a);
            logger.log("CCC222 past line 1064 time " + Long.toString(System.currentTimeMillis() - startTime) + " a " + Integer.toString(a));
            if (!fObj.inCloud) {
              fObj.inCloud = true;
              tftime = parseTimestamp(fObj.date); // yyyy-mm-dd_hh-mm-ss
              logger.log("CCC333 past line 1070 time " + Long.toString(System.currentTimeMillis() - startTime) + " a " + Integer.toString(a));
              // With no local records, each cloud record is simply appended.
              if (tn > 0) { // localFindings.size()>0
                for (int c = 0; c < localFindings.size(); c++) {
                  long localTime = parseTimestamp(localFindings.get(c).date);
                  // verify sorting
                  idx = c + 1;
                  if (idx < localFindings.size()) {
                    ParseRecord nextRec = localFindings.get(idx);
                    if (localTime < tftime && tftime < parseTimestamp(nextRec.date)) {
                      localFindings.add(idx, fObj);
                      break;
                    }
                  } else {
                    if (localTime < tftime) { // check existing sorting
                      localFindings.add(idx, fObj);
                      break;
                    }
                  }

                  if (c == 0 && localTime > tftime) {
                    localFindings.add(0, fObj); // add in front
                    break;
                  }
                }
                logger.log("CCC444 past line 1092 time " + Long.toString(System.currentTimeMillis() - startTime) + " a " + Integer.toString(a));
              } else {
                localFindings.add(fObj);
              }
            }
          }
        }
        logger.log("FFG past line 1315 cloud updated time " + Long.toString(System.currentTimeMillis() - startTime) + " tobjects size:" + Integer.toString(localFindings.size()) + " fobjects size:" + Integer.toString(cloudFindings.size()));
        // When the two lists differ in size, updateCloudOids looks up ids for, or uploads, the
        // local records still not marked as in the cloud.
        if (localFindings.size() != cloudFindings.size()) {
          updateCloudOids();
          logger.log("GGG past line 1086 cloud updated time " + Long.toString(System.currentTimeMillis() - startTime));
        }
      }
    }
    if (localFindings.size() != readInt("enr")) {
      logger.log("DDD past line 1084 after updating tobjects list tobjects.length" + Integer.toString(localFindings.size()) + " time " + Long.toString(System.currentTimeMillis() - startTime));
      logger.log("EEE past line 1086 after delete findingslist tobjects.length" + Integer.toString(localFindings.size()) + " time " + Long.toString(System.currentTimeMillis() - startTime));
      logger.log("FFF past line 1117 after rebuildfindinglist tobjects.length" + Integer.toString(localFindings.size()) + " time " + Long.toString(System.currentTimeMillis() - startTime));
      logger.log("GGG past line 1093 tobjects.length" + Integer.toString(localFindings.size()) + Long.toString(System.currentTimeMillis() - startTime));
    }
    // Dismisses the dialog opened by the My Findings handler; openResults dismisses it again in
    // its finally block.
    progressDialog.dismiss();
  }
}
