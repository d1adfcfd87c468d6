/*
 * Runs an abstract camera activity for an image classifier. It picks a back camera, attaches
 * either a camera2 or a legacy camera fragment, and turns each preview frame from YUV into an ARGB
 * buffer that subclasses read from processImage through getRgbRawBuffer. The processing flag lets
 * only one frame through at a time and postInferenceCallback clears it. Subclass results return
 * through showResults, which fills the static detectedNames and detectedScores arrays and
 * hasResult; the record button then saves the image, uploads it with Parse and opens a results
 * screen, and in double-shot mode it first joins two shots. Sensor and GPS listeners keep static
 * orientation and position values that are written onto saved images.
 */
package my.tensorflow.lite.examples.classification;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.location.LocationManager;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.os.Trace;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.view.DragEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.SaveCallback;
import com.zipoapps.permissions.BasePermissionRequester;
import com.zipoapps.permissions.MultiplePermissionsRequester;
import com.zipoapps.permissions.PermissionRequester;
import com.zipoapps.premiumhelper.util.x_2;

import com.bumptech.glide.request.target.SimpleTarget;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import com.bumptech.glide.request.transition.Transition;

import permissions.PermissionChecker;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import tflite.Classifier;

import logging.Logger;
import util.ImageUtils;

public abstract class CameraActivity extends BackPressActivity
    implements ImageReader.OnImageAvailableListener, Camera.PreviewCallback, View.OnClickListener, AdapterView.OnItemSelectedListener {

  /**
   * Compared with the raw confidence of the top result in showResults, so it uses the same units
   * as Recognition.getConfidence(), not the percent strings in detectedScores.
   */
  public static double minConfidence;
  /**
   * Upper confidence bound below which a top result whose title contains "null" still sets
   * hasResult in showResults.
   */
  public static double maxNullConfidence;
  /**
   * Read and cleared by the "Evaluation" start path in onCreate.
   */
  public static boolean evaluation_pending;
  /**
   * Text date in dd.MM.yyyy HH:mm:ss form. onActivityResult takes it from the picked image's
   * DATE_TAKEN and saveResultImage sets it to the save time.
   */
  public static String timestamp = null;
  /**
   * Latitude at index 0 and longitude at index 1. The GPS listener and fetchLastLocation write it,
   * and the save methods read (0.0, 0.0) as having no fix yet.
   */
  public static double[] position = new double[2];
  /**
   * The value hasResult takes when the top result passes neither confidence rule in showResults.
   */
  public static boolean fallback_active;
  /**
   * Copy of orientation taken just before a frame is processed. The double-shot record path sets
   * it to 2 and the "Evaluation" start path may set it to -1.
   */
  public static int scanOrientation = 0;
  /**
   * Flipped by each first image of a double-shot pair. While it is true getDoubleShotMode returns
   * 0, and after it flips the next capture returns 1.
   */
  public static boolean first_scan_pending;
  /**
   * Holds the first frame of a record-button double shot until the second one arrives. It is then
   * drawn under the second frame.
   */
  public static Bitmap scanbitmap;
  /**
   * Orientation code from sensorListener: 1 or -1 when the x axis carries gravity, 2 or -2 for the
   * y axis, 0 before any reading. rotationToDegrees maps it to degrees for saved images.
   */
  public static int orientation = 0;
  private static final Logger LOGGER = new Logger();
  /**
   * Plain denial is ignored here. Only the rationale and permanently-denied callbacks show a
   * dialog.
   */
  private static void onCameraDenied(PermissionRequester requester) {
  }
/**
 * Loaded from the "switch1" preference by loadSwitchPref. When it is true the record button stores
 * each accepted capture through saveResultImage.
 */
boolean saveImages = false;
  protected TextView firstValueText;
  protected TextView thirdNameText;
  protected TextView secondValueText;
  protected TextView thirdValueText;
  /**
   * Both stay 0 until a preview size is known, and onImageAvailable drops frames until then.
   */
  protected int previewWidth = 0;
  protected int previewHeight = 0;
  protected TextView inferenceInfoText;
  private static void onLocationDenied(MultiplePermissionsRequester requester, Map map) {
  }

  private static void onStorageDenied(MultiplePermissionsRequester requester, Map map) {
  }

  /**
   * Drag listener on the double-shot switch. It starts the same scan as a tap and returns true, so
   * every drag event is taken as handled.
   */
  private boolean handleDrop(View v, DragEvent event) {
    startDoubleShotScan();
    return true;
  }
  /**
   * Private, and only ever set to false, by an accepted record-button capture. After that
   * onPreviewFrame ignores frames and the record button gate stays closed for this instance.
   */
  private boolean scanEnabled = true;
  /**
   * Set by showResults from the top result's confidence and one of the record button's capture
   * conditions.
   */
  boolean hasResult = false;
  /**
   * True from the moment a frame is accepted until postInferenceCallback runs. While it is set
   * both frame callbacks drop new frames.
   */
  private boolean processing = false;
  public boolean firstFrame = true;
  private Handler handler;
  private HandlerThread handlerThread;
  private boolean useCamera2API;
  /**
   * One array per YUV plane. fillBytes sizes each one to its plane's buffer capacity on first use
   * and then reuses it.
   */
  private byte[][] yuvBytes = new byte[3][];
  /**
   * ARGB output of previewWidth * previewHeight ints, allocated once and overwritten by each
   * imageConverter run.
   */
  private int[] rgbBytes = null;
  private int yRowStride;

  private PermissionRequester cameraPermissions;
  private MultiplePermissionsRequester storagePermissions;
  private MultiplePermissionsRequester locationPermissions;
  /**
   * Releases the current frame (closes the Image or hands the byte array back to the camera) and
   * clears processing. readyForNextImage runs it.
   */
  private Runnable postInferenceCallback;
  /**
   * Deferred YUV to ARGB conversion for the frame last accepted. getRgbRawBuffer runs it.
   */
  private Runnable imageConverter;
  private LinearLayout bottomSheetLayout;
  private LinearLayout gestureLayout;
  private BottomSheetBehavior sheetBehavior;
  protected ImageView bottomSheetArrowImageView;
  private ImageView plusImageView, minusImageView;
  private Spinner modelSpinner;
  private Spinner deviceSpinner;
  private TextView threadsTextView;

  /**
   * Start values only. onCreate always sets FLOAT and CPU, and the thread count comes from the
   * "num_threads" preference.
   */
  private Classifier.Model model = Classifier.Model.QUANTIZED;
  private Classifier.Device device = Classifier.Device.CPU;
  private int numThreads = 4;

  public int filesProcessed = 0;

  /**
   * Titles of the top ten results from the last showResults. The save and upload code cuts each
   * one down to the text between "(" and ")".
   */
  public static String[] detectedNames = new String[10];
  /**
   * Percent strings built as "%.2f " in the default locale, so they end in a space and may use a
   * comma as the decimal mark. Code that parses them replaces "," with ".".
   */
  public static String[] detectedScores = new String[10];

  private Button recbutton;
  private ImageButton flashbutton;
  protected TextView firstNameText;
  protected TextView secondNameText;
  private Camera camera;
  private Uri file;
  private Switch shotswitch;
  private SensorManager sensorManager;
  private Sensor accelerometer;
  private Sensor magnetometer;
  /**
   * Written by sensorListener from the rotation matrix each time both gravity and geomagnetic
   * readings exist.
   */
  private float azimuth, pitch, roll;

  /**
   * Last raw readings of each sensor. The rotation matrix is only computed once both are non-null.
   */
  public float[] mGravity = null;
  public float[] mGeomagnetic = null;
  /**
   * Set to 0 in onCreate. The record button only accepts a capture once it exceeds 2.
   */
  public static int imagecount = 0;
private boolean doubleShot;
/**
 * True when onCreate took the "File", "Evaluation" or "FlashEval" path. onStart and onResume then
 * skip sensor registration.
 */
public boolean launchedExternally;

  protected CameraActivity() {
  }

  /**
   * Layout id passed to whichever camera fragment showCameraFragment creates.
   */
  protected abstract int getLayoutId();

  /**
   * Both images are scaled to 640x480 and lose 40 rows at top and bottom, giving two 640x400
   * strips. top goes on top of bottom in a 640x800 bitmap, and both inputs are recycled. On any
   * failure top is returned as it stood after the last step that worked.
   */
  public static Bitmap combineImages(Bitmap top, Bitmap bottom) {

    try {
      top = Bitmap.createScaledBitmap(top, 640, 480, true);
      top = Bitmap.createBitmap(top, 0, 40, top.getWidth(), top.getHeight() - 80);
      bottom = Bitmap.createScaledBitmap(bottom, 640, 480, true);
      bottom = Bitmap.createBitmap(bottom, 0, 40, bottom.getWidth(), bottom.getHeight() - 80);

      Bitmap combined = Bitmap.createBitmap(top.getWidth(), top.getHeight() + bottom.getHeight(), top.getConfig());
      Canvas canvas = new Canvas(combined);
      canvas.drawBitmap(top, 0f, 0f, null);
      canvas.drawBitmap(bottom, 0f, top.getHeight(), null);
      top.recycle();
      bottom.recycle();
      return combined;
    } catch (Exception e) {
      Log.e("CameraActivity l908", e.getLocalizedMessage());
    }

    return top;
  }

  private void showStoragePermanentlyDenied(MultiplePermissionsRequester requester, Map statuses, Boolean permanentlyDenied) {
    showPermissionDialog(requester, true);
  }

  private void showStorageRationale(MultiplePermissionsRequester requester, List deniedPermissions) {
    showPermissionDialog(requester, false);
  }

  private void onCameraGranted(PermissionRequester requester) {
    showCameraFragment();
  }

  private void showCameraPermanentlyDenied(PermissionRequester requester, Boolean permanentlyDenied) {
    showPermissionDialog(requester, true);
  }

  /**
   * Writes the bitmap as a quality-100 JPEG under Pictures/dirName and returns its file path as
   * resolved by getRealPathFromUri, or null. It also builds a finding string from position and the
   * ten detections and uploads it. Any IOException from the stream goes to the caller.
   */
  private String saveImageFile(Bitmap bitmap, String dirName, String imageFileName, String title) throws IOException {
    OutputStream fos = null;
    Uri imageUri = null;
    String imagePath = null;
    ContentResolver resolver;
    // From Android Q on, the image goes in as a MediaStore row with a relative path, and this
    // branch checks no storage permission.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
      resolver = this.getContentResolver();
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, imageFileName);
      values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
      values.put(MediaStore.MediaColumns.TITLE, title);
      // Stored in degrees; for example orientation 2 gives "90" and -1 gives "180".
      values.put(MediaStore.MediaColumns.ORIENTATION, Integer.toString(CameraActivity.rotationToDegrees(CameraActivity.orientation)));
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + dirName);
      values.put(MediaStore
              .Images.Media.DATE_TAKEN, System.currentTimeMillis());
      // DATE_TAKEN is in milliseconds, while DATE_MODIFIED and DATE_ADDED are in seconds, hence
      // the division by 1000.
      values.put(MediaStore
              .Images.Media.DATE_MODIFIED, System.currentTimeMillis()/1000);
      values.put(MediaStore
              .Images.Media.DATE_ADDED, System.currentTimeMillis()/1000);
        // Any failure while adding coordinates is logged and the image is still saved without
        // them.
        try {
          if (this.locationPermissions.q()) {
            // (0.0, 0.0) is read as no fix yet, so the last known GPS location is fetched before
            // the values are read.
            if(CameraActivity.position[0] == 0.0 && CameraActivity.position[1] == 0.0){
              fetchLastLocation();
            }
            double latitude = CameraActivity.position[0];
            double longitude = CameraActivity.position[1];

            values.put(MediaStore.Images.Media.LATITUDE, latitude);
            values.put(MediaStore.Images.Media.LONGITUDE, longitude);
          }
        } catch (Exception e) {
          Log.e("CameraActivity l568", e.getLocalizedMessage());
        }
      imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      fos = resolver.openOutputStream(imageUri);

    } else {
      // Before Q the file is written directly. When storagePermissions.q() is false, fos and
      // imageUri stay null.
      if (storagePermissions.q()) {
        String imagesDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).toString();
        // dirName is appended with no separator, so callers pass it with slashes on both sides,
        // such as "/fungi/" in saveResultImage. mkdir creates only that last directory level.
        File dir = new File(imagesDir + dirName);
        if (!dir.exists()) {
          dir.mkdir();
        }

        File file = new File(dir, imageFileName + ".jpg");
        fos = new FileOutputStream(file);
        imageUri = Uri.fromFile(file);
      }
    }

    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

    try{
     imagePath = getRealPathFromUri(this, imageUri);
    } catch (Exception e){Log.e("CameraActivity l597", e.getLocalizedMessage());}

    // The finding has the form "path;(lat,lon);name:score;" with ten name:score pairs. For example
    // "Foo (Bar baz) x" with score "92,35 " adds "Bar baz:92,35 ;".
    String finding = "";

    finding += imagePath + ";";
    finding += "(" + Double.toString(CameraActivity.position[0]) + "," +
            Double.toString(CameraActivity.position[1]) + ");";
    for (int iter = 0; iter < 10; iter++) {
      String longName = CameraActivity.detectedNames[iter];
      // Each of the ten titles must contain "(" before ")". Otherwise substring throws and the
      // exception leaves this method before the upload and the stream close.
      longName = longName.substring(longName.indexOf("(") + 1, longName.indexOf(")"));
      finding += longName + ":";
      finding += CameraActivity.detectedScores[iter] + ";";
    }
    // Every save made through this method is uploaded. An upload failure is only logged.
    try{ uploadFinding(bitmap, CameraActivity.position[0], CameraActivity.position[1], System.currentTimeMillis(), finding, CameraActivity.orientation, getStringPref("userID"), getResources().getConfiguration().locale.getCountry());
    } catch(Exception e){Log.e("CameraActivity l608", e.getLocalizedMessage());}


    // The stream is flushed and closed only after the upload has started, and only if a stream was
    // opened.
    if(fos != null) {
      fos.flush();
      fos.close();
    }
    return imagePath;
  }

  private void showCameraRationale(PermissionRequester requester) {
    showPermissionDialog(requester, false);
  }

  private void onLocationGranted(MultiplePermissionsRequester requester) {
    showCameraFragment();
  }

  private void onStorageGranted(MultiplePermissionsRequester requester) {
    // Storage is only asked for when a picked image waits for it.
    loadPickedImage(file, -1);
    showCameraFragment();
  }

  /**
   * Builds one Parse object holding the JPEG, the top three names and scores, and app, user, time
   * and location metadata, then saves it in the background. Logged-in users write to "Findings".
   * Otherwise Parse is first initialized from string resources and the class is "Mushroom_scans".
   * objectId is reset to "" on entry.
   */
  private void uploadFinding(Bitmap bitmap, double latitude, double longitude, long time, String recog, int orientation, String userId, String locale) {
    String versionname = "";
    objectId = "";
    String back4appClass;
if(getBooleanPref("is_logged_in")){
    back4appClass = "Findings";
  } else {
   Parse.initialize(new Parse.Configuration.Builder(this)
      .applicationId(getString(R.string.back4app_app_id))
      .clientKey(getString(R.string.back4app_client_key))
      .server(getString(R.string.back4app_server_url))
      .build());
  back4appClass = "Mushroom_scans";}
  String creator = getStringPref("username");

  ByteArrayOutputStream stream = new ByteArrayOutputStream();
  bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
  byte[] image = stream.toByteArray();

  ParseFile file = new ParseFile("image.jpg", image);
  ParseObject object = new ParseObject(back4appClass);
  object.put("image", file);
    PackageManager manager = this.getPackageManager();
    String name1 = null;
    String name2 = null;
    String name3 = null;
    int score1 = 0;
    int score2 = 0;
    int score3 = 0;
    // The first failing step leaves all later values at their defaults.
    try {
      // Split on ";", fields 2 to 4 are read as the top three "name:score" entries. A score "92,35
      // " becomes 92.35 after the comma swap (Float.valueOf trims the space), and then round(92.35
      // * 1000) = 92350.
      String[] recogparts = recog.split(";");
      name1 = recogparts[2].split(":")[0];
      name2 = recogparts[3].split(":")[0];
      name3 = recogparts[4].split(":")[0];
      score1 = Math.round(Float.valueOf(recogparts[2].split(":")[1].replace(",", ".")) * 1000);
      score2 = Math.round(Float.valueOf(recogparts[3].split(":")[1].replace(",", ".")) * 1000);
      score3 = Math.round(Float.valueOf(recogparts[4].split(":")[1].replace(",", ".")) * 1000);
      // Read after the scores, so a failed score parse also leaves versionname as "". Otherwise it
      // has the form "versionCode (versionName)", for example "42 (1.2.3)".
      PackageInfo info = manager.getPackageInfo(
              this.getPackageName(), PackageManager.GET_ACTIVITIES);

      versionname = info.versionCode + " (" + info.versionName + ")";
    } catch (Exception e) {
      Log.e("CameraActivity UploadImage l1829", e.getLocalizedMessage());
    }

  object.put("version", versionname);
  object.put("Latin_name1", name1);
  object.put("Accuracy1", score1);
  object.put("Latin_name2", name2);
  object.put("Accuracy2", score2);
  object.put("Latin_name3", name3);
  object.put("Accuracy3", score3);
  object.put("creator", creator);
  // Holds the "userID" preference under this key name as it stands.
  object.put("firtslogintime",  userId);
  object.put("time", Long.toString(time));
  object.put("country", locale);
  object.put("latitude", Double.toString(latitude));
  object.put("longitude", Double.toString(longitude));
  object.put("recogstr", recog);
  object.put("rotation", Integer.toString(orientation));
  // num_images carries the current "enr" preference, the count of findings saved locally.
  object.put("num_images", getIntPref("enr"));
  object.put("usage_num", getIntPref("usage_num"));
  object.put("findings_cloud_storage", AdHelper.isPremium());
  object.put("premium", AdHelper.isPremium());


  // The save is asynchronous. objectId stays "" until the callback reports no error, and then it
  // holds the new object's id.
  object.saveInBackground(new SaveCallback() {
    @Override
    public void done(ParseException e) {
      if (e == null) {
        objectId = object.getObjectId();
      }
    }
  });
}

String objectId = "";

  private void onRationaleCancelled(DialogInterface dialogInterface, int i) {
    finish();
  }

  /**
   * Permanently-denied callbacks pass true and rationale callbacks pass false, and OK acts on that
   * flag. Cancel always ends the activity.
   */
  private void onRationaleAccepted(boolean goToSettings, BasePermissionRequester requester, DialogInterface dialogInterface, int i) {
    if (goToSettings) {
      x_2.C(this);
    } else {
      requester.k();
    }
  }

  /**
   * One dialog serves all three requesters. OK calls onRationaleAccepted with the given flag and
   * Cancel finishes the activity.
   */
  private void showPermissionDialog(BasePermissionRequester requester, boolean goToSettings) {
    new AlertDialog.Builder(this)
            .setTitle(R.string.permission_required)
            .setMessage(R.string.permission_description)
            .setPositiveButton(R.string.ok, (dialog, which) -> onRationaleAccepted(goToSettings, requester, dialog, which))
            .setNegativeButton(R.string.cancel, (dialog, which) -> onRationaleCancelled(dialog, which)).show();
  }

 /**
  * Authority checks that getRealPathFromUri uses to tell document providers apart.
  */
 public static boolean isExternalStorageDocument(Uri uri) {
    return "com.android.externalstorage.documents".equals(uri.getAuthority());
  }

  public static boolean isDownloadsDocument(Uri uri) {
    return "com.android.providers.downloads.documents".equals(uri.getAuthority());
  }

    public static boolean isMediaDocument(Uri uri) {
    return "com.android.providers.media.documents".equals(uri.getAuthority());
  }

  /**
   * Writes the bitmap as a quality-100 JPEG named path + ".jpg" under Pictures/dirname and returns
   * the resolved file path or null. Before Q it also builds a finding string, uploads it under a
   * condition, requests a media scan and inserts a MediaStore row. IOExceptions go to the caller.
   */
  private String saveEditedImage(Bitmap savedImage, String dirname, String path, String name) throws IOException {
    ContentValues imageValues = new ContentValues();
    Uri uri;
    OutputStream fos = null ;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ContentResolver resolver = this.getContentResolver();
      // Unlike saveImageFile, the display name here already includes the ".jpg" extension.
      imageValues.put(MediaStore.MediaColumns.DISPLAY_NAME, path + ".jpg");
      imageValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
      imageValues.put(MediaStore.MediaColumns.TITLE, name);
      imageValues.put(MediaStore.MediaColumns.ORIENTATION, Integer.toString(CameraActivity.rotationToDegrees(CameraActivity.orientation)));
      imageValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + dirname);
      imageValues.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
      imageValues.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis()/1000);
      imageValues.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis()/1000);
      try {
        if (this.locationPermissions.q()) {
          if(CameraActivity.position[0] == 0.0 && CameraActivity.position[1] == 0.0){
            fetchLastLocation();
          }
          double latitude = CameraActivity.position[0];
          double longitude = CameraActivity.position[1];

          imageValues.put(MediaStore.Images.Media.LATITUDE, latitude);
          imageValues.put(MediaStore.Images.Media.LONGITUDE, longitude);
        }
      } catch (Exception e) {
        Log.e("CameraActivity l637", e.getLocalizedMessage());
      }

      uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageValues);
      // Throws NullPointerException at once if MediaStore did not create the row, so no write is
      // tried on a null uri.
      Objects.requireNonNull(uri);
      fos = resolver.openOutputStream(uri);
      savedImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);


      } else {

        ContentValues values = new ContentValues();

        // Before Q the coordinates are added whenever locationPermissions.q() is true, with no
        // refresh from the last known location.
        if(this.locationPermissions.q()) {
          try {
            values.put(MediaStore.Images.Media.LATITUDE, CameraActivity.position[0]);
            values.put(MediaStore.Images.Media.LONGITUDE, CameraActivity.position[1]);
          } catch (Exception e) {
            Log.e("CameraActivity l654", e.getLocalizedMessage());
          }
        }
        values.put(MediaStore.Images.Media.TITLE, name);
        values.put(MediaStore.Images.Media.DESCRIPTION, "Edited");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, Integer.toString(CameraActivity.rotationToDegrees(CameraActivity.orientation)));
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis()/1000);
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis()/1000);

        String imagesDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).toString();
        // The directory is imagesDir + dirname, for example ".../Pictures" + "/fungi/". It is not
        // created here, so the FileOutputStream needs it to exist.
        File dir = new File(imagesDir + dirname, path + ".jpg");
        fos = new FileOutputStream(dir);

        uri = Uri.fromFile(dir);
        savedImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        // The path ends with ";" and the position part begins with ";", which leaves an empty
        // field between them in this string.
        String results = imagesDir + dirname + path + ".jpg;";
        results += ";(" + Double.toString(CameraActivity.position[0]) + "," +
                Double.toString(CameraActivity.position[1]) + ");";

        for (int iter = 0; iter < 10; iter++) {
          String longName = CameraActivity.detectedNames[iter];
          longName = longName.substring(longName.indexOf("(") + 1, longName.indexOf(")"));
          results += longName + ":";
          results += detectedScores[iter] + ";";
        }
// The top score as a number, for example "92,35 " becomes 92.35. If parsing fails it stays 0, and
// the upload then depends only on the login preference.
float maxconfidence = 0f;
        try {
          maxconfidence = Float.parseFloat(detectedScores[0].replace(",", "."));
        } catch (Exception e){}

        // The threshold is in percent. With two decimals, 89.99 is not uploaded for a guest and
        // 90.00 is.
        try {if(getBooleanPref("is_logged_in") || maxconfidence > 89.99){
          uploadFinding(savedImage, CameraActivity.position[0], CameraActivity.position[1], System.currentTimeMillis(), results, CameraActivity.orientation, getStringPref("userID"), getResources().getConfiguration().locale.getCountry());}} catch (Exception e){Log.e("CameraActivity l688", e.getLocalizedMessage());}
        // Asks the media scanner to index the new file through its file Uri.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(uri);
        this.sendBroadcast(mediaScanIntent);

        try{
          values.put(MediaStore.Images.ImageColumns.SIZE, dir.length());
          // Failures of this insert are only logged. The method still resolves and returns a path.
          uri = getContentResolver().insert(uri, values);}catch (Exception e) {Log.e("CameraActivity l687", e.getLocalizedMessage());}
      }

      String imagePath = null;
    try{
     imagePath = getRealPathFromUri(this, uri);}
    catch (Exception e){Log.e("CameraActivity l694", e.getLocalizedMessage());}
    // On both branches the stream is closed only after compress has written into it.
    Objects.requireNonNull(fos);
    fos.close();

  return imagePath;

  }
/**
 * File name of the last saved result without extension, for example "fungus_2000-01-31-12-00-00".
 */
public static String lastFileName;
  /**
   * Request code 1 is what onActivityResult checks to recognise the picked image.
   */
  private void launchImagePicker() {
    Intent intent = new Intent();
    intent.setType("image/*");
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.setAction(Intent.ACTION_GET_CONTENT);
    AdHelper.prepareForImagePicker();
    startActivityForResult(intent, 1);
  }

  /**
   * Returns the first camera that is not front-facing and has a stream configuration map. As a
   * side effect it sets useCamera2API. It returns null when none qualifies or access fails, and
   * useCamera2API then keeps its earlier value.
   */
  private String findBackCameraId() {
    CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
    try {
      for (String cameraId : cameraManager.getCameraIdList()) {
        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
          continue;
        }
        StreamConfigurationMap map =
                characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) {
          continue;
        }

        // Fallback to camera1 API for internal cameras that don't have full support.
        useCamera2API = (facing == CameraCharacteristics.LENS_FACING_EXTERNAL)
                || isCameraLevelSupported(characteristics, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        LOGGER.info("Camera API lv2?: %s", useCamera2API);
        return cameraId;
      }
    } catch (CameraAccessException e) {
      LOGGER.error(e, "l1371 CameraActivity Not allowed to access camera");
    }

    return null;
  }

  /**
   * LEGACY has the value 2, above LIMITED (0) and FULL (1), so it must match exactly. For example
   * a LIMITED device asked for FULL gives 0 >= 1, which is false, and the legacy camera API is
   * used.
   */
  private boolean isCameraLevelSupported(CameraCharacteristics c, int requiredLevel) {
    int deviceLevel = c.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
    if (deviceLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
      return requiredLevel == deviceLevel;
    }
    // deviceLevel is not LEGACY, can use numerical sort
    return requiredLevel <= deviceLevel;
  }
/**
 * -1 means single shot. With double shot on, a pending first scan gives 0 and otherwise 1.
 * loadPickedImage and the record button treat 0 as the first image of a pair and 1 as the image
 * combined with it.
 */
public static int getDoubleShotMode(boolean doubleShot, boolean firstScanPending){
  if(!doubleShot) return -1;
  if(firstScanPending) return 0;
  else return 1;
}
  /**
   * Storage permissions by SDK level: READ_MEDIA_IMAGES from Tiramisu on, READ_EXTERNAL_STORAGE on
   * R to S, and read plus write below R.
   */
  private String[] requiredPermissions() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    } else {
      return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }
  }

  /**
   * Creates the three requesters with their four callbacks each: a granted handler, a no-op
   * denial, and the two showPermissionDialog variants. onCreate calls it before any requester is
   * used. Both the location and storage grant handlers show the camera fragment.
   */
  private void initPermissionRequesters() {
    storagePermissions = new MultiplePermissionsRequester(this, requiredPermissions())
            .u(this::onStorageGranted)
            .s(CameraActivity::onStorageDenied)
            .w(this::showStoragePermanentlyDenied)
            .y(this::showStorageRationale);

    cameraPermissions = new PermissionRequester(this, Manifest.permission.CAMERA)
            .r(this::onCameraGranted)
            .p(CameraActivity::onCameraDenied)
            .t(this::showCameraPermanentlyDenied)
            .v(this::showCameraRationale);
    locationPermissions = new MultiplePermissionsRequester(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
            .u(this::onLocationGranted)
            .s(CameraActivity::onLocationDenied)
            .w(this::showLocationPermanentlyDenied)
            .y(this::showLocationRationale);
  }

  /**
   * Reads the last known GPS location into position when fine or coarse location is granted. A
   * null location throws inside the try and is only logged, so position keeps its old values.
   */
  private void fetchLastLocation() {
    try {
      LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
              || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        position[0] = lastKnownLocation.getLatitude();
        position[1] = lastKnownLocation.getLongitude();
        LOGGER.debug("***Position Lati" + Double.toString(position[0]) + " Longi" + Double.toString(position[1]));
      }
    } catch (Exception e) {
      Log.e("CameraActivity GetLastKnownLoc l643", e.getLocalizedMessage());
    }
  }

  private void showLocationPermanentlyDenied(MultiplePermissionsRequester requester, Map statuses, Boolean permanentlyDenied) {
    showPermissionDialog(requester, true);
  }

  private void showLocationRationale(MultiplePermissionsRequester requester, List deniedPermissions) {
    showPermissionDialog(requester, false);
  }

  /**
   * The premium check decides between storing the switch state in "double_shot_active" and
   * restarting ClassifierActivity in "Scan" mode, or opening AdForDoubleScanActivity without
   * storing anything.
   */
  public void startDoubleShotScan() {
    Intent me;
    doubleShot = shotswitch.isChecked();
    if (AdHelper.isPremium()) {
      saveBooleanPref("double_shot_active", doubleShot);
      me = new Intent(getBaseContext(), ClassifierActivity.class);
      me.putExtra("*", "Scan");
    } else {
      me = new Intent(this, AdForDoubleScanActivity.class);
    }
    me.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(me);
  }

  /**
   * Packs only the entries whose title does not contain "null" as r0, c0, r1, c1 and so on, with
   * the count under "x". For example if entries 1 and 4 contain "null", r0 to r7 are sent and x is
   * "8". Every detectedNames entry must be non-null.
   */
  public void openResultsView() {
    LOGGER.debug("CameraActivity l 1778 JumpToEvaluation");
    Intent me = new Intent(getBaseContext(), ResultsView.class);
    int j = 0;
    for (int i = 0; i < 10; i++) {
      if (detectedNames[i].indexOf("null") < 0) {
        me.putExtra("r" + Integer.toString(j), CameraActivity.detectedNames[i]);
        me.putExtra("c" + Integer.toString(j), CameraActivity.detectedScores[i]);
        j++;
      }
    }
    // Resets ResultsView's static selection state before it starts.
    ResultsView.selectedPosition = -1;
ResultsView.freshStart = true;
    me.putExtra("x", Integer.toString(j));
    me.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    AdHelper.showInterstitial(this, 500);
    startActivity(me);
  }

  /**
   * Restarts ClassifierActivity in "Evaluation" mode, so its onCreate classifies
   * SplashActivity.splashBitmap again.
   */
  public void openResultScreen() {
    LOGGER.debug("CameraActivity l 1801 JumpToResult");
    Intent me = new Intent(getBaseContext(), ClassifierActivity.class);
    me.putExtra("*", "Evaluation");
    me.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(me);
  }

  /**
   * Glide decodes the picked image in the background with both caches off, and the target callback
   * branches on scanMode from getDoubleShotMode. Load failures that happen later are not caught
   * here.
   */
  public void loadPickedImage(Uri uri, int scanMode) {
    try {
      Glide.with(this)
              .asBitmap()
              .load(uri)
              .skipMemoryCache(true)
              .diskCacheStrategy(DiskCacheStrategy.NONE)
              .into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap picture, Transition<? super Bitmap> transition) {

                  // Single shot: the image is scaled to 1280x960, orientation is set to 0, and it
                  // is classified. A failing classification is retried once.
                  if (scanMode == -1) {
                    Toast.makeText(getApplicationContext(), getString(R.string.thinking), Toast.LENGTH_SHORT).show();
                    picture = Bitmap.createScaledBitmap(picture, 1280, 960, true);
                    try {
                      CameraActivity.orientation = 0;
                      runClassifier(picture, true);
                    } catch (Exception e) {
                      Log.e("CameraActivity l863", e.getLocalizedMessage());
                      try {
                        runClassifier(picture, true);
                      } catch (Exception ex) {
                        Log.e("CameraActivity l866", e.getLocalizedMessage());
                      }
                    }
                  } else if (scanMode == 0) {
                    SplashActivity.splashBitmap = picture;
                    first_scan_pending = !first_scan_pending;
                    Toast.makeText(getApplicationContext(), getString(R.string.first_scan), Toast.LENGTH_SHORT).show();
                    Intent me = new Intent(getBaseContext(), ClassifierActivity.class);
                    me.putExtra("*", "File");
                    startActivity(me);
                  } else {
                    SplashActivity.splashBitmap = combineImages(SplashActivity.splashBitmap, picture);
                    CameraActivity.orientation = 2;
                    Toast.makeText(getApplicationContext(), getString(R.string.second_scan), Toast.LENGTH_SHORT).show();
                    runClassifier(SplashActivity.splashBitmap, true);
                  }
                }
              });
    } catch (Exception e) {
      Log.e("CameraActivity l889", e.getLocalizedMessage());
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only results from launchImagePicker's request code 1 that carry a content Uri are handled.
    // The Uri is kept in file for a later grant callback.
    if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {
      file = data.getData();
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inScaled = false;
      options.inDither = false;
      options.inPreferQualityOverSpeed = true;
      options.inSampleSize = 1;

      try {
        // If the date cannot be read the error is logged and timestamp keeps its earlier value.
        CameraActivity.timestamp = getImageDateTime(file);
      } catch (Exception e) {
        Log.e("CameraActivity l908", e.getLocalizedMessage());
      }

      // Double-shot mode is used only when storagePermissions.q() is already true. Otherwise k()
      // is called and, if q() is then true, the image is loaded as a single shot. The registered
      // onStorageGranted handler also loads file as a single shot.
      if (storagePermissions.q()) {
        loadPickedImage(file, getDoubleShotMode(getBooleanPref("double_shot_active"), first_scan_pending));
      } else {
        storagePermissions.k();
        if (storagePermissions.q()) {
          loadPickedImage(file, -1);
        }
      }
    }
  }

  /**
   * Formats the DATE_TAKEN column, read as epoch milliseconds, as day.month.year hour:minute:second.
   * When no date can be read, formatting throws to the caller.
   */
  public String getImageDateTime(Uri file) {
    // Retrieve image metadata using MediaStore content resolver
    Cursor cursor = getContentResolver().query(file, null, null, null, null);
    cursor.moveToFirst();
    // Retrieve image creation date and time
    String dateTime = null;
    int taken = -1;
    try {
      taken = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN);
    } catch (Exception e) {
      Log.e("Some ", "exceptions l962 CameraActivity" + e);
    }
    try {
      cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_ADDED);
    } catch (Exception e) {
      Log.e("Some ", "exceptions l969 CameraActivity" + e);
    }
    try {
      cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);
    } catch (Exception e) {
      Log.e("Some ", "exceptions l976 CameraActivity" + e);
    }
    dateTime = cursor.getString(taken);
    Date date = null;
    try {
      date = new Date(cursor.getLong(taken));
    } catch (Exception e) {
      Log.e("Some ", "exceptions l986 CameraActivity" + e);
    }
    cursor.close();
    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    return sdf.format(date);
  }


  /**
   * Plus and minus change the thread count shown in threadsTextView within 1 to 9 and fall through
   * to setNumThreads. The double-shot switch restarts the scan, and the record button takes the
   * capture. Every other id returns.
   */
  @Override
  public void onClick(View v) {
    int num;
    switch (v.getId()) {
      case R.id.plus:
        String threads = threadsTextView.getText().toString().trim();
        num = Integer.parseInt(threads);
        // Upper limit 9: at "9" plus does nothing, and at "1" minus does nothing.
        if (num >= 9) {
          return;
        }
        num++;
        break;
      case R.id.minus:
        threads = threadsTextView.getText().toString().trim();
        num = Integer.parseInt(threads);
        if (num == 1) {
          return;
        }
        num--;
        break;
      case R.id.double_shot:
        startDoubleShotScan();
        return;
      case R.id.recbutton:
        LOGGER.debug("line 1668 imagecount" + Integer.toString(imagecount));
        // A capture needs the scan still enabled, an accepted top result, more than two images,
        // and pixel (200,200) of splashBitmap with a channel above 2. For example a pixel (1,2,3)
        // passes on blue, and (0,0,0) fails.
        if (scanEnabled && hasResult && imagecount > 2 && hasBrightPixel(SplashActivity.splashBitmap, 2, 200, 200)) {
          // Flips the flag to false, which also stops onPreviewFrame from taking further frames.
          scanEnabled = !scanEnabled;
          int scanMode = getDoubleShotMode(getBooleanPref("double_shot_active"), first_scan_pending);
          if (scanMode == -1) {
            if (saveImages) {
              saveResultImage(SplashActivity.splashBitmap);}
            openResultsView();
          } else if (scanMode == 0) {
            CameraActivity.scanbitmap = SplashActivity.splashBitmap;
            first_scan_pending = !first_scan_pending;
            Intent me = new Intent(getBaseContext(), ClassifierActivity.class);
            me.putExtra("*", "Scan");
            me.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(me);
          } else {
            // The second shot goes on top of the first in a 640x800 bitmap, and a 270-degree
            // rotation makes it 800x640.
            SplashActivity.splashBitmap = combineImages(SplashActivity.splashBitmap, CameraActivity.scanbitmap);
Matrix matrix = new Matrix();
matrix.postRotate(270);

            SplashActivity.splashBitmap = Bitmap.createBitmap(SplashActivity.splashBitmap, 0, 0, SplashActivity.splashBitmap.getWidth(), SplashActivity.splashBitmap.getHeight(),
                    matrix, true);
            LOGGER.debug("line 1511");
            if (saveImages) {
              saveResultImage(SplashActivity.splashBitmap);}
            CameraActivity.orientation = 2;
            CameraActivity.scanOrientation = 2;
            openResultScreen();
          }
        } else {
          // The "no mushroom recognized" toast is shown only once more than two images have been
          // counted.
          if (imagecount > 2) {
            Toast.makeText(getApplicationContext(), getString(R.string.no_mush_recognized), Toast.LENGTH_SHORT).show();
          }
        }
        return;
      default:
        return;
    }
    // Only plus and minus reach this point, with num already held within 1 to 9.
    setNumThreads(num);
    threadsTextView.setText(String.valueOf(num));
  }
  /**
   * Saves the bitmap, through saveImageFile before Q and saveEditedImage from Q on, then records a
   * finding in preferences under key String(enr) and the orientation under "°" + enr, and
   * increments "enr". For example with enr 5 the keys are "5" and "°5" and enr becomes 6. All
   * exceptions are logged.
   */
  public void saveResultImage(Bitmap scanbitmap) {
    try {
      String savedimage = "";
    Date date = new Date();
    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMAN);
    // German locale formatting gives a timestamp like "31.01.2000 12:00:00" and a file name like
    // "fungus_2000-01-31-12-00-00".
    timestamp = sdf.format(date);
    sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.GERMAN);
    String imphoto = sdf.format(date);
      imphoto = "fungus_" + imphoto;

      lastFileName = imphoto;
      try {
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
          savedimage = saveImageFile(scanbitmap, "/fungi/", imphoto, detectedNames[0]);
        } else {
          savedimage = saveEditedImage(scanbitmap, "/fungi/", imphoto, detectedNames[0]);
        }
    } catch(Exception e){
        LOGGER.error(e, "Camera Activity l 1700 Exception Save Image");
        // A failed save leaves savedimage null, so the stored entry begins with "null;".
        savedimage = null;
        }
    int findingIndex = getIntPref("enr");
      saveIntPref("\u00b0" + Integer.toString(findingIndex), orientation);
    String targetMessage = savedimage + ";";

      // Without location permission a fixed note stands in the position field.
      if (!locationPermissions.q()) {
        targetMessage += "(no position value, no permission);";
      } else {
        try {
          targetMessage += "(" + Double.toString(position[0]) + ",";
          targetMessage += Double.toString(position[1]) + ");";
        } catch (Exception e) {
          targetMessage += "(no position value);";
          Log.e("CameraActivity l1715", e.getLocalizedMessage());
        }
      }

    int i = 0;
      String longName = "";
      // Stops at the first title without a "(...)" part and keeps the pairs built so far.
      while(i < 10) {
        try {
          longName = detectedNames[i];
           longName = longName.substring(longName.indexOf("(") + 1, longName.indexOf(")"));
          targetMessage += longName + ":";
          targetMessage += detectedScores[i] + ";";
          i++;
        } catch(Exception e){  Log.e("CameraActivity l1803", e.getLocalizedMessage()); break;}
      }
      setStringPref(Integer.toString(findingIndex), targetMessage);
    saveIntPref("enr", findingIndex + 1);
    // Empties LandingPage's localFindings list once the new entry is stored.
    LandingPage.localFindings.clear();
    } catch(Exception e){  Log.e("CameraActivity l1809", e.getLocalizedMessage());}
  }
  /**
   * Turns a result title into display text. For example "Foo (Abc def) giftig" becomes "Foo(Abc
   * def)giftig" after the replacements, and then shows as the string resource named "Abc_def",
   * followed by " (Abc def) " and the status resource named "giftig". If the name resource is
   * missing, the normalized title is returned.
   */
  public String translateName(String name) {
    name = name.replace(" (","(");
    name = name.replace(") ",")");
    name = name.replace("ö", "oe");
    name = name.replace("ß", "ss");
    name = name.replace("jung ", "");
    name = name.replace("-", "_");
    String latinname = "";
    String giftstatus = "";


    try{
      latinname = name.split("\\(")[1];
      latinname = latinname.split("\\)")[0];
      giftstatus = name.split("\\)")[1];
      giftstatus = giftstatus.replace("toedlich giftig","toedlich");
      // getIdentifier returns 0 for an unknown name, and getString(0) then throws into the
      // fallback below.
      int statusResId = getResources().getIdentifier(giftstatus, "string", getPackageName());
      giftstatus = getString(statusResId);
    } catch(Exception e) {Log.e("CameraActivity l1425", e.getLocalizedMessage());
      try{
    giftstatus = name.split("\\)")[1];
      } catch(Exception f){ Log.e("CameraActivity l1429", e.getLocalizedMessage());
      giftstatus = "giftig";}
    }
    try {
      int nameResId = getResources().getIdentifier(latinname.split(" ")[0] + "_" + latinname.split(" ")[1], "string", getPackageName());
      return getString(nameResId) + " (" + latinname + ") " + giftstatus;
    } catch (Exception e) {
      Log.e("CameraActivity l1437", e.getLocalizedMessage());
      return name;
    }
  }

  /**
   * All preference helpers use the private "sharedPrefs" file. A missing boolean reads as false
   * and a missing int as 0.
   */
  public boolean getBooleanPref(String prefname) {
    SharedPreferences sharedPref = getSharedPreferences(
            "sharedPrefs", Context.MODE_PRIVATE);
    return sharedPref.getBoolean(prefname, false);
  }

  public int getIntPref(String prefname) {
    SharedPreferences sharedPref = getSharedPreferences(
            "sharedPrefs", Context.MODE_PRIVATE);
    return sharedPref.getInt(prefname, 0);
  }

  public void loadSwitchPref() {
    SharedPreferences sharedPref = getSharedPreferences(
            "sharedPrefs", Context.MODE_PRIVATE);
    saveImages = sharedPref.getBoolean("switch1", false);
  }

  /**
   * A missing key gives 0, and -1 only comes back when the stored value cannot be read as an int.
   */
  public int getIntPrefOrDefault(String prefname) {
    SharedPreferences sharedPref = getSharedPreferences(
            "sharedPrefs", Context.MODE_PRIVATE);
    int prefint = -1;
    try {
      prefint = sharedPref.getInt(prefname, 0);
    } catch (Exception e) {
      Log.e("CameraActivity l761", e.getLocalizedMessage());
    }
    return prefint;
  }

  /**
   * A missing key gives "", and "error" comes back when the stored value cannot be read as a
   * string.
   */
  public String getStringPref(String prefname) {
    SharedPreferences sharedPref = getSharedPreferences(
            "sharedPrefs", Context.MODE_PRIVATE);
    String prefstring = "error";
    try {
      prefstring = sharedPref.getString(prefname, "");
    } catch (Exception e) {
      Log.e("CameraActivity l726", e.getLocalizedMessage());
    }
    return prefstring;
  }
  /**
   * Keeps the latest accelerometer and magnetometer readings and derives azimuth, pitch and roll
   * once both exist. Each event's own values then update the orientation code when their magnitude
   * is below 11.
   */
  SensorEventListener sensorListener = new SensorEventListener() {
    @Override
    public void onSensorChanged(SensorEvent event) {
      if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
        mGravity = event.values;
      }
      if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
        mGeomagnetic = event.values;
      }
      if (mGravity != null && mGeomagnetic != null) {
        float R[] = new float[9];
        float I[] = new float[9];
        boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
        if (success) {
          float orientation[] = new float[3];
          SensorManager.getOrientation(R, orientation);
          azimuth = orientation[0]; // orientation contains: azimuth, pitch and roll
          pitch = orientation[1];
          roll = orientation[2];}}
          double x = event.values[0];
          double y = event.values[1];
          double z = event.values[2];

          // At rest the accelerometer magnitude is about 9.81 m/s². For example x=9.5, y=1.2, z=1
          // gives about 9.63, and x² > y² gives orientation 1. x=-0.5, y=-9.7 gives -2.
          double norm_Of_g = Math.sqrt(x * x + y * y + z * z);

          // Dominant gravity axis: +-1 for the x axis, +-2 for the y axis.
          if (norm_Of_g < 11){
            if (x*x>y*y) {
              CameraActivity.orientation = x > 0 ? 1 : -1;} else if (x*x<y*y) {
              CameraActivity.orientation = y > 0 ? 2 : -2;
          } else{return;}
        }}

        @Override
        public void onAccuracyChanged(Sensor sensor,int accuracy){

        }
      };

  /**
   * Codes map to degrees as 2 to 90, -2 to 270 and -1 to 180. Any other code, such as 1 or 0,
   * gives 0.
   */
  public static int rotationToDegrees(int orientation) {
    int degrees = 0;
    if (orientation == 2) {degrees = 90;}
    else if (orientation == -2) {degrees = 270;}
    else if (orientation == -1) {degrees = 180;}
    return degrees;
  }

  /**
   * Called for each accepted frame. processing stays true, and new frames are dropped, until
   * readyForNextImage runs.
   */
  protected abstract void processImage();

  /**
   * The legacy camera path always passes rotation 90. The camera2 path passes the rotation chosen
   * by its fragment.
   */
  protected abstract void onPreviewSizeChosen(final Size size, final int rotation);

  protected abstract Size getDesiredPreviewSize();

  /**
   * Classifies the given bitmap. openResults is true on every path except "FlashEval".
   */
  protected abstract void runClassifier(Bitmap b, boolean openResults);

  /**
   * Called after the model, device or thread count changes.
   */
  protected abstract void refreshInferenceConfig();

  /**
   * The whole body runs inside one try. An exception is logged and the remaining setup steps are
   * skipped.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
try {

    CameraActivity.imagecount = 0;
    launchedExternally = false;
    LOGGER.debug("onCreate ");
    Intent intent = null;
    // Passing null instead of savedInstanceState means no saved fragment state is restored, so
    // showCameraFragment always builds the camera view again.
    super.onCreate(null);
    LOGGER.debug("past line 174");
    String startMode;
    try {
      intent = getIntent();
    } catch (Exception e) {
      Log.e("CameraActivity l216", e.getLocalizedMessage());
    }
    try {
      // Missing extras throw here, and startMode becomes " ", which takes the camera path.
      Bundle extras = intent.getExtras();
      startMode = extras.getString("*");
    } catch (Exception e) {
      Log.e("CameraActivity l223", e.getLocalizedMessage());
      startMode = " ";
    }
    // The "*" extra picks the start path: "File" opens the picker, "Evaluation" and "FlashEval"
    // reclassify SplashActivity.splashBitmap, and anything else starts the camera. skipLandingPage
    // stays false unless the extra contains "Scan" or one of those three paths ran, and LandingPage
    // is then started on top. Without extras the string is " ".
    boolean skipLandingPage = startMode.contains("Scan");
    initPermissionRequesters();
    // When locationPermissions.q() is true, a GPS listener updates position at most every 3000 ms
    // or 10 m. Permission is requested again if neither fine nor coarse location is held.
    if (locationPermissions.q()) {
      LOGGER.debug("location manager started");
      LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      myLocationListener = new LocationUpdateListener() {

        @Override
        public void onLocationChanged(Location lo) {
          if (lo == null) {
            return;
          }
          CameraActivity.position[0] = lo.getLatitude();
          CameraActivity.position[1] = lo.getLongitude();
          LOGGER.debug("Position Lati" + Double.toString(CameraActivity.position[0]) + " Longi" + Double.toString(CameraActivity.position[1]));

        }
      };

      if (!PermissionChecker.isGranted(this,
              android.Manifest.permission.ACCESS_FINE_LOCATION) &&
              !PermissionChecker.isGranted(this,
                      android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
        locationPermissions.k();
        }

      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 10, myLocationListener);

    }

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setContentView(R.layout.activity_camera);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    LOGGER.debug("past line 197");

    threadsTextView = findViewById(R.id.threads);
    plusImageView = findViewById(R.id.plus);
    minusImageView = findViewById(R.id.minus);
    bottomSheetLayout = findViewById(R.id.bottom_sheet_layout);
    gestureLayout = findViewById(R.id.gesture_layout);
    sheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
    bottomSheetArrowImageView = findViewById(R.id.bottom_sheet_arrow);
    recbutton = findViewById(R.id.recbutton);
    shotswitch = findViewById(R.id.double_shot);
    // The switch shows the stored "double_shot_active" state, and doubleShot mirrors it.
    shotswitch.setChecked(getBooleanPref("double_shot_active"));
    doubleShot = shotswitch.isChecked();

    // Sets the peek height to the measured height of gestureLayout after its first layout. The
    // listener removes itself so this runs only once.
    ViewTreeObserver vto = gestureLayout.getViewTreeObserver();
    vto.addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
              @Override
              public void onGlobalLayout() {
                gestureLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int height = gestureLayout.getMeasuredHeight();
                sheetBehavior.setPeekHeight(height);
              }
            });
    sheetBehavior.setHideable(false);
    sheetBehavior.addBottomSheetCallback(
            new BottomSheetBehavior.BottomSheetCallback() {
              @Override
              public void onSlide(View bottomSheet, float slideOffset) {
              }

              @Override
              public void onStateChanged(View bottomSheet, int newState) {
                switch (newState) {
                  case BottomSheetBehavior.STATE_HIDDEN:
                    break;
                  case BottomSheetBehavior.STATE_EXPANDED: {
                    bottomSheetArrowImageView.setImageResource(R.drawable.icn_chevron_down);
                  }
                  break;
                  case BottomSheetBehavior.STATE_COLLAPSED: {
                    bottomSheetArrowImageView.setImageResource(R.drawable.icn_chevron_up);
                  }
                  break;
                  case BottomSheetBehavior.STATE_DRAGGING:
                    break;
                  case BottomSheetBehavior.STATE_SETTLING:
                    bottomSheetArrowImageView.setImageResource(R.drawable.icn_chevron_up);
                    break;
                }
              }
            });
    LOGGER.debug("past line 255");

    firstNameText = findViewById(R.id.detected_item);
    firstValueText = findViewById(R.id.detected_item_value);
    secondNameText = findViewById(R.id.detected_item1);
    secondValueText = findViewById(R.id.detected_item1_value);
    thirdNameText = findViewById(R.id.detected_item2);
    thirdValueText = findViewById(R.id.detected_item2_value);
    inferenceInfoText = findViewById(R.id.inference_info);
    flashbutton = findViewById(R.id.flash);
    flashbutton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        saveBooleanPref("flash_on", true);
        Intent me = new Intent(getBaseContext(), TestCameraWithFlash.class);
        me.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(me);
      }});

    plusImageView.setOnClickListener(this);
    minusImageView.setOnClickListener(this);

    recbutton.setOnClickListener(this);
    shotswitch.setOnClickListener(this);
    shotswitch.setOnDragListener(this::handleDrop);
    LOGGER.debug("past line 270");

    // Model and device are fixed to FLOAT and CPU on every start.
    model = Classifier.Model.FLOAT;
    device = Classifier.Device.CPU;

    // A thread count below 1, which includes a missing preference read as 0, is replaced by the
    // number shown in threadsTextView, raised to at least 1 and stored.
    numThreads = getIntPrefOrDefault("num_threads");
    if(numThreads < 1){
    numThreads = Integer.parseInt(threadsTextView.getText().toString().trim());
    if(numThreads < 1) {numThreads = 1;}
    saveIntPref("num_threads", numThreads);
    }
    threadsTextView.setText(String.valueOf(numThreads));
    loadSwitchPref();
    LOGGER.debug("past line 284");
    if (startMode.contains("File")) {
      launchedExternally = true;
      launchImagePicker();
      skipLandingPage = true;}
        else if (startMode.contains("Evaluation")) { launchedExternally = true;
          // evaluation_pending is consumed once. When it is set, it is cleared and scanOrientation and
          // orientation keep their values; otherwise both are set to -1.
          if(CameraActivity.evaluation_pending){CameraActivity.evaluation_pending = false;} else{
          scanOrientation = -1;
          orientation = -1;
          }
          runClassifier(SplashActivity.splashBitmap, true);
          skipLandingPage = true;
        } else if (startMode.contains("FlashEval")) { launchedExternally = true;
          runClassifier(SplashActivity.splashBitmap, false);
          saveResultImage(SplashActivity.splashBitmap);
          openResultsView();
          skipLandingPage = true;
        } else {
        // When cameraPermissions.n() is true the fragment is shown after a 60 ms pause, and a
        // failure is retried once. Otherwise k() is called on the requester.
        if (cameraPermissions.n()) {
          try {
            SystemClock.sleep(60);
            showCameraFragment();
          } catch (Exception e) {
            LOGGER.error(e, "Error connecting camera #1");
            Log.e("CameraActivity l385", e.getLocalizedMessage());
            try {
              showCameraFragment();
            } catch (Exception ex){ LOGGER.error(e, "Error connecting camera #2");
              Log.e("CameraActivity l390", e.getLocalizedMessage());
            }
          }
        } else {
          cameraPermissions.k();
        }
      }
    if(!skipLandingPage){Intent me = new Intent(this, LandingPage.class);
      startActivity(me);}
    //sensors
      sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
      accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
      // The record button label shows whether the next capture is the first or the second of a
      // pair.
      if (CameraActivity.getDoubleShotMode(getBooleanPref("double_shot_active"), first_scan_pending) == 0) {
        recbutton.setText(getString(R.string.first_scan));
      } else if (CameraActivity.getDoubleShotMode(getBooleanPref("double_shot_active"), first_scan_pending) == 1) {
        recbutton.setText(getString(R.string.second_scan));
      }
    } catch(Exception e){Log.e("CameraActivity OnCreate l417", e.getLocalizedMessage());}
}
  /**
   * Set only when onCreate took the location branch. onDestroy removes its updates.
   */
  private LocationUpdateListener myLocationListener;
  @Override
  public void onDestroy() {
    LOGGER.debug("onDestroy " + this);
    if (myLocationListener != null) {
      ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(myLocationListener);
    }
    if (sensorManager != null) {
      sensorManager.unregisterListener(sensorListener);
      accelerometer = null;
      magnetometer = null;
    }
    super.onDestroy();
  }
  /**
   * Frame callback for the camera2 path. It copies the YUV planes, defers conversion and release
   * to the two Runnables, and calls processImage. The Image stays open until postInferenceCallback
   * closes it.
   */
  @Override
  public void onImageAvailable(final ImageReader reader) {
    //We need wait until we have some size from onPreviewSizeChosen


    if (previewWidth == 0 || previewHeight == 0) {
      return;
    }
    if (rgbBytes == null) {
      rgbBytes = new int[previewWidth * previewHeight];
    }

    try {

      // acquireLatestImage skips any older images still queued in the reader.
      final Image image = reader.acquireLatestImage();

      if (image == null) {
        return;
      }

      // A busy frame is closed at once so the reader can reuse its buffer.
      if (processing) {
        image.close();
        return;
      }
      processing = true;

      Trace.beginSection("imageAvailable");
      final Image.Plane[] planes = image.getPlanes();
      fillBytes(planes, yuvBytes);
      yRowStride = planes[0].getRowStride();
      final int uvRowStride = planes[1].getRowStride();
      final int uvPixelStride = planes[1].getPixelStride();
      imageConverter =
              new Runnable() {
                @Override
                public void run() {
                  ImageUtils.convertYuv420ToArgb8888(
                          yuvBytes[0], yuvBytes[1], yuvBytes[2], previewWidth, previewHeight, yRowStride,
                          uvRowStride, uvPixelStride, rgbBytes);
                }
              };

      postInferenceCallback =
              new Runnable() {
                @Override
                public void run() {
                  image.close();
                  processing = false;
                }
              };
      // scanOrientation takes the current orientation code just before each frame is processed.
      CameraActivity.scanOrientation = CameraActivity.orientation;
      processImage();
    } catch (final Exception e) {
      LOGGER.warn(e, "l1171 CameraActivity Exception!");
      Trace.endSection();
      return;
    }
    Trace.endSection();
  }

  /**
   * Outside external launches the sensors are looked up again and the listener is registered at
   * normal delay.
   */
  @Override
  public void onStart() {
    if (!launchedExternally) {
      if (sensorManager != null) {
        // onStop nulled the sensors, so they are looked up again.
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        sensorManager.registerListener(sensorListener, accelerometer,
                SensorManager.SENSOR_DELAY_NORMAL);

        sensorManager.registerListener(sensorListener, magnetometer,
                SensorManager.SENSOR_DELAY_NORMAL);
      }
    }
    LOGGER.debug("onStart " + this);

    super.onStart();
  }

  /**
   * Creates a fresh "inference" HandlerThread on each resume. runInBackground posts its work
   * there.
   */
  @Override
  public void onResume() {
    if (!launchedExternally) {
      if (sensorManager != null) {
        sensorManager.registerListener(sensorListener, accelerometer,
                SensorManager.SENSOR_DELAY_NORMAL);

        sensorManager.registerListener(sensorListener, magnetometer,
                SensorManager.SENSOR_DELAY_NORMAL);
      }
    }
    LOGGER.debug("onResume " + this);
    try {
      super.onResume();
      shotswitch.setChecked(getBooleanPref("double_shot_active"));

      handlerThread = new HandlerThread("inference");
      handlerThread.start();
      handler = new Handler(handlerThread.getLooper());
    } catch (Exception e) {
      LOGGER.error(e, "l1201 CameraActivityException OnResume!");
    }
  }

  /**
   * quitSafely lets tasks already queued finish, and join waits for the thread. Clearing handler
   * afterwards makes runInBackground drop work while paused.
   */
  @Override
  public void onPause() {
    LOGGER.debug("onPause " + this);

    handlerThread.quitSafely();

    try {handlerThread.join();
      handlerThread = null;
      handler = null;
    } catch (final InterruptedException e) {
      LOGGER.error(e, "l1216 CameraActivityException OnPause!");
    }

    super.onPause();
  }

  /**
   * Unregisters the sensor listener and drops the sensor references, which onStart looks up again.
   */
  @Override
  public void onStop() {
    LOGGER.debug("onStop " + this);
    if (sensorManager != null) {
      sensorManager.unregisterListener(sensorListener);
      accelerometer = null;
      magnetometer = null;
    }
    super.onStop();
  }

  /**
   * Work posted while no handler exists, such as between onPause and onResume, is dropped.
   */
  protected void runInBackground(final Runnable r) {
    if (handler != null) {
      handler.post(r);
    }
  }

  /**
   * Frame callback for the legacy camera. On the first frame it sizes the buffers from the
   * camera's preview size and reports rotation 90. The NV21 bytes are converted later, and the
   * array goes back to the camera through addCallbackBuffer when the frame is released.
   */
  @Override
  public void onPreviewFrame(final byte[] bytes, final Camera cameraInst) {
    this.camera = cameraInst;
    if (!scanEnabled) return;
    if (processing) {
      LOGGER.verbose("Dropping frame!");
      return;
    }

    try {
      if (rgbBytes == null) {
        Camera.Size previewDimension = cameraInst.getParameters().getPreviewSize();
        previewHeight = previewDimension.height;
        previewWidth = previewDimension.width;
        rgbBytes = new int[previewWidth * previewHeight];
        onPreviewSizeChosen(new Size(previewDimension.width, previewDimension.height), 90);
      }
    } catch (final Exception e) {
      LOGGER.error(e, "l1067 CameraActivity Exception!");
      return;
    }

    processing = true;
    yuvBytes[0] = bytes;
    yRowStride = previewWidth;

    imageConverter =
            new Runnable() {
              @Override
              public void run() {
                ImageUtils.convertYuv420SpToArgb8888(bytes, previewWidth, previewHeight, rgbBytes);
              }
            };

    postInferenceCallback =
            new Runnable() {
              @Override
              public void run() {
                cameraInst.addCallbackBuffer(bytes);
                processing = false;
              }
            };
    // The very first frame is not classified. readyForNextImage releases it at once.
    if(!firstFrame) {
      LOGGER.info(Integer.toString(getScreenOrientation()));
      CameraActivity.scanOrientation = CameraActivity.orientation;
    processImage();} else {firstFrame= false; readyForNextImage();}
  }

  /**
   * Converts the frame last accepted and returns the shared buffer. Call it only after a frame
   * callback has set imageConverter.
   */
  protected int[] getRgbRawBuffer(){
    imageConverter.run();
    return rgbBytes;
  }

  protected void readyForNextImage() {
    if (postInferenceCallback != null) {
      postInferenceCallback.run();
    }
  }

  /**
   * Display rotation in degrees: 0, 90, 180 or 270.
   */
  protected int getScreenOrientation() {
    switch (getWindowManager().getDefaultDisplay().getRotation()) {
      case Surface.ROTATION_270:
        return 270;
      case Surface.ROTATION_180:
        return 180;
      case Surface.ROTATION_90:
        return 90;
      default:
        return 0;
    }
  }
  /**
   * apply() writes asynchronously. The in-memory value is visible to the getters at once.
   */
  public void setStringPref(String prefname, String prefstring) {
    SharedPreferences sharedPref = getSharedPreferences(
            "sharedPrefs", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putString(prefname, prefstring);
    editor.apply();
  }
  public void saveIntPref(String prefname, int value) {
    SharedPreferences sharedPref = getSharedPreferences(
            "sharedPrefs", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putInt(prefname, value);
    editor.apply();
  }

  public void saveBooleanPref(String prefname, boolean value) {
    SharedPreferences sharedPref = getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putBoolean(prefname, value);
    editor.apply();
  }
  protected Classifier.Model getModel() {
    return model;
  }
  protected Classifier.Device getDevice() {
    return device;
  }
  protected int getNumThreads() {
    return numThreads;
  }

  /**
   * Any spinner choice sets the FLOAT model or the CPU device, whatever position was picked.
   */
  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    if (parent == modelSpinner) {
      setModel(Classifier.Model.FLOAT);
    } else if (parent == deviceSpinner) {
      setDevice(Classifier.Device.CPU);
    }
  }

  @Override

  public void onNothingSelected(AdapterView<?> parent) {}
  /**
   * Thread controls work only on the CPU device. Otherwise the count shows "N/A".
   */
  private void setDevice(Classifier.Device d) {
    if (this.device != d) {
      LOGGER.debug("Updating  device: " + d);
      this.device = d;
      final boolean threadsEnabled = device == Classifier.Device.CPU;
      plusImageView.setEnabled(threadsEnabled);
      minusImageView.setEnabled(threadsEnabled);
      threadsTextView.setText(threadsEnabled ? String.valueOf(numThreads) : "N/A");
      refreshInferenceConfig();
    }
  }
  private void setModel(Classifier.Model m) {
    if (this.model != m) {
      LOGGER.debug("Updating  model: " + m);
      this.model = m;
      refreshInferenceConfig();
    }
  }
  /**
   * A new count is stored under "num_threads" so onCreate restores it.
   */
  private void setNumThreads(int threads) {
    if (this.numThreads != threads) {
      LOGGER.debug("Updating  numThreads: " + threads);
      this.numThreads = threads;
      saveIntPref("num_threads", threads);
      refreshInferenceConfig();
    }
  }
  protected void setInferenceInfo(final String str) {inferenceInfoText.setText(str);}

  /**
   * findBackCameraId must run first because it sets useCamera2API. The camera2 listener stores the
   * preview size before forwarding it, which lets onImageAvailable through. The legacy fragment
   * sends frames to onPreviewFrame.
   */
  protected void showCameraFragment() {
    String cameraId = findBackCameraId();
    Fragment fragment;
    if (useCamera2API) {
      CameraFragment camera2Fragment =
              CameraFragment.newInstance(
                      new CameraFragment.OnPreviewSizeListener() {
                        @Override
                        public void onSizeChosen(Size size, int rotation) {
                          previewHeight = size.getHeight();
                          previewWidth = size.getWidth();
                          onPreviewSizeChosen(size, rotation);
                        }
                      },
                      this,
                      getLayoutId(),
                      getDesiredPreviewSize());
      camera2Fragment.setCamera(cameraId);
      fragment = camera2Fragment;
    } else {
      fragment = LegacyCameraFragment.newInstance(getLayoutId(), getDesiredPreviewSize().getWidth(), getDesiredPreviewSize().getHeight());
      ((LegacyCameraFragment) fragment).setPreviewCallback(CameraActivity.this);
    }
    getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.container, fragment)
            .commit();
  }

  /**
   * Copies each plane from its buffer's current position into an array sized to that buffer's
   * capacity on first use.
   */
  protected void fillBytes(final Image.Plane[] planes, final byte[][] yuvBytes) {
    for (int i = 0; i < planes.length; ++i) {
      final ByteBuffer buffer = planes[i].getBuffer();
      if (yuvBytes[i] == null) {
        LOGGER.debug("Initializing buffer %d at size %d", i, buffer.capacity());
        yuvBytes[i] = new byte[buffer.capacity()];
      }
      buffer.get(yuvBytes[i]);
    }
  }

  /**
   * Back opens LandingPage with CLEAR_TOP.
   */
  @Override
  protected void handleBack() {
    Intent me = new Intent(getBaseContext(), LandingPage.class);
    me.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(me);
  }

  /**
   * Needs at least three results to fill the three visible rows. It then copies entries 0 to 9
   * into the static arrays, so it needs at least ten results. A confidence of 0.9235 is shown as
   * "92.4%" and stored as "92.35 ".
   */
  protected void showResults(List<Classifier.Recognition> results) {
    if (results != null && results.size() >= 3) {
      Classifier.Recognition recognition = results.get(0);
      if (recognition != null) {
        if (recognition.getTitle() != null) {firstNameText.setText(translateName(recognition.getTitle()));}
        if (recognition.getConfidence() != null) {firstValueText.setText(String.format("%.1f", (100 * recognition.getConfidence())) + "%");}
      }
      Classifier.Recognition secondRecognition = results.get(1);
      if (secondRecognition != null) {
        if (secondRecognition.getTitle() != null) {secondNameText.setText(translateName(secondRecognition.getTitle()));}
        if (secondRecognition.getConfidence() != null) {secondValueText.setText(String.format("%.1f", (100 * secondRecognition.getConfidence())) + "%");}
      }
      Classifier.Recognition thirdRecognition = results.get(2);
      if (thirdRecognition != null) {
        if (thirdRecognition.getTitle() != null) {thirdNameText.setText(translateName(thirdRecognition.getTitle()));}
        if (thirdRecognition.getConfidence() != null) {thirdValueText.setText(String.format("%.1f", (100 * thirdRecognition.getConfidence())) + "%");}
      }
      if (thirdRecognition != null) {for(int i = 0; i < 10; i++){detectedNames[i] = results.get(i).getTitle();
        detectedScores[i] = String.format("%.2f ", (100 * results.get(i).getConfidence()));}
      }
      Log.d("CameraActivity showResultsBottomSheet",
              results.get(0).getTitle() +" " + String.format("%.1f", (100 * recognition.getConfidence())) + "%" +
              results.get(1).getTitle() +" " + String.format("%.1f", (100 * secondRecognition.getConfidence())) + "%" +
              results.get(2).getTitle() +" " + String.format("%.1f", (100 * thirdRecognition.getConfidence())) + "%");
      // A named top class counts when its confidence exceeds minConfidence. A top class whose title
      // contains "null" counts when its confidence is below maxNullConfidence. Otherwise fallback_active
      // decides.
      if (
              (recognition.getConfidence() > CameraActivity.minConfidence && !results.get(0).getTitle().contains("null")) ||
              (recognition.getConfidence() < CameraActivity.maxNullConfidence && results.get(0).getTitle().contains("null"))
      ) {
        hasResult = true;
      } else {
        hasResult = fallback_active;
      }
    }
  }
  /**
   * Builds "name:score;" for all ten detections, with each name taken from between the parentheses
   * of its title.
   */
  public String buildResultsString(){
    String targetMessage = "";

    for (int i = 0; i < 10 ; i++) { String longName = detectedNames[i];
      longName = longName.substring(longName.indexOf("(") + 1, longName.indexOf(")"));
      targetMessage += longName + ":";
      targetMessage += detectedScores[i] + ";";}
    return targetMessage;
  }

  /**
   * Maps a content or file Uri to a file system path. An external-storage document
   * "primary:Pictures/a.jpg" becomes the external storage directory + "/Pictures/a.jpg". Downloads
   * documents use their numeric id, and media documents query their type's table by _id. It
   * returns null when nothing resolves.
   */
  public static String getRealPathFromUri(Context context, Uri contentUri) throws URISyntaxException {
    String selection = null;
    String[] selectionArgs = null;
    if (DocumentsContract.isDocumentUri(context.getApplicationContext(), contentUri)) {
      if (isExternalStorageDocument(contentUri)) {
        String docId = DocumentsContract.getDocumentId(contentUri);
        String[] split = docId.split(":");
        return Environment.getExternalStorageDirectory() + "/" + split[1];
      } else if (isDownloadsDocument(contentUri)) {
        String id = DocumentsContract.getDocumentId(contentUri);
        contentUri = ContentUris.withAppendedId(
                Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
      } else if (isMediaDocument(contentUri)) {
        String docId = DocumentsContract.getDocumentId(contentUri);
        String[] split = docId.split(":");
        String type = split[0];
        if ("image".equals(type)) {
          contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if ("video".equals(type)) {
          contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if ("audio".equals(type)) { contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;}
        selection = "_id=?";
        selectionArgs = new String[]{split[1]};
      }
    }
    // Content Uris are resolved through the DATA column of the first matching row. Query failures
    // are logged and give null.
    if ("content".equalsIgnoreCase(contentUri.getScheme())) {
      String[] proj = {MediaStore.Images.Media.DATA};

      try (Cursor cursor = context.getContentResolver().query(contentUri, proj, selection, selectionArgs, null)) {
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        if (cursor.moveToFirst()) {
          return cursor.getString(column_index);
        }
      } catch(Exception e)
      {Log.e("CameraActivity l807", e.getLocalizedMessage());}
    } else if ("file".equalsIgnoreCase(contentUri.getScheme())) {
      return contentUri.getPath();
    }
    return null;
  }
  /**
   * Returns true when any channel of the pixel at (xPos, yPos) is above rgbThreshold. A null
   * bitmap or an out-of-range position gives false.
   */
  public boolean hasBrightPixel(Bitmap bitmap, int rgbThreshold, int xPos, int yPos){boolean hasBrightPixel = false;
    try{
    int pixel = bitmap.getPixel(xPos, yPos);
    int red = Color.red(pixel);
    int blue = Color.blue(pixel);
    int green = Color.green(pixel);
    hasBrightPixel = (red > rgbThreshold || green > rgbThreshold || blue > rgbThreshold);} catch(Exception e){}
  return hasBrightPixel;

  }
}
