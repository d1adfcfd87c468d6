/*
 * Drives the app's scan paths from end to end under Robolectric. Each test starts from a screen
 * (landing page, scanner, results, forum or flash camera) and feeds it an input it builds itself:
 * a one- or two-colour bitmap, an NV21 preview frame, a JPEG for the shadowed shutter, a picked
 * file or a saved forum post. It then follows the started intents until the results screen opens.
 * The expected top title always comes from topMushroom, which runs the classifier directly on an
 * equivalent bitmap, so no answer is hard-coded. started() drains intents, idles the main looper
 * and sleeps in turn for up to 20 seconds, and setUp resets the shared preferences and statics
 * before each test.
 */
package my.tensorflow.lite.examples.classification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.Parse;
import com.parse.ParseFile;
import com.parse.ParseObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import tflite.Classifier;

/** The scan jobs, each from where the app starts it to the results screen's extras. */
@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {
  /**
   * The test images are painted in these two colours, packed as opaque ARGB ints; the crop test
   * asserts that a brown area and the brown-green whole give different top results.
   */
  private static final int BROWN = Color.rgb(128, 45, 0);
  private static final int GREEN = Color.rgb(0, 255, 210);

  /** Plays the camera's shutter: takePicture hands over the JPEG the test made. */
  @Implements(Camera.class)
  public static class ShutterCamera extends ShadowCamera {
    /**
     * Static, so every shadow instance delivers the same bytes; a test must assign it before the
     * shutter fires, or the callback gets null.
     */
    static byte[] picture;
    /**
     * Robolectric injects the shadowed Camera here, so the callback receives the camera object the
     * app holds.
     */
    @RealObject private Camera real;

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
      // Only the JPEG callback is called, synchronously, so the picture arrives before takePicture
      // returns; the shutter and raw callbacks are never invoked.
      jpeg.onPictureTaken(picture, real);
    }
  }

  /**
   * The application context, so preferences written through it share the application's
   * "sharedPrefs" file.
   */
  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    // Granted by default so the plain flows skip the prompts; tests that need a prompt deny a
    // permission again.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
    // commit() writes synchronously, so the flags are stored before any activity is built.
    context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).edit()
        .putBoolean("terms_conditions_accepted", true).putBoolean("switch2", true).commit();
    // These statics live on the class and outlive a single test in the same sandbox, so each one
    // is reset here.
    CameraActivity.minConfidence = 0.2;
    CameraActivity.maxNullConfidence = 0.8;
    CameraActivity.first_scan_pending = true;
    CameraActivity.scanOrientation = 0;
  }

  /**
   * Builds a width-by-height bitmap whose left half (columns below width / 2) is one colour and
   * whose right half is the other; with width 640, columns 0–319 are left and 320–639 are right.
   * Passing the same colour twice gives a solid image.
   */
  private static Bitmap image(int width, int height, int left, int right) {
    int[] pixels = new int[width * height];
    // i % width is pixel i's column in row-major order.
    for (int i = 0; i < pixels.length; i++) pixels[i] = i % width < width / 2 ? left : right;
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    // The stride equals the width because the array has no row padding.
    bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    return bitmap;
  }

  // The best-ranked class that is a mushroom: results leave out the "null" classes.
  private String topMushroom(Bitmap bitmap) throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).create().get();
    // FLOAT model on CPU with one thread, run afresh on each call with a bare Activity as its
    // context.
    List<Classifier.Recognition> results = Classifier.create(activity, Classifier.Model.FLOAT, Classifier.Device.CPU, 1).recognizeImage(bitmap, 0);
    for (Classifier.Recognition recognition : results) {
      if (!recognition.getTitle().contains("null")) return recognition.getTitle();
    }
    // Reached when the list is empty or every title contains "null"; callers then compare against
    // null.
    return null;
  }

  /**
   * Polls for up to 20 seconds of wall time. It drains every intent the application has started
   * and returns the first whose component names this class, then idles the main looper so posted
   * work can run and sleeps 20 ms. Intents for other activities are consumed and lost. Throws
   * AssertionError on timeout.
   */
  private static Intent started(Class<?> activity) throws Exception {
    long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
    while (System.nanoTime() < end) {
      Intent intent;
      while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
        // Intents without a component, such as implicit actions, are skipped.
        if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) return intent;
      }
      ShadowLooper.idleMainLooper();
      Thread.sleep(20);
    }
    throw new AssertionError(activity.getSimpleName() + " was not started");
  }

  /**
   * "x" must parse as a positive int, "r0" must equal the expected title, and "c0" must parse as a
   * positive float.
   */
  private static void assertResultsShow(Intent results, String top) {
    assertTrue(Integer.parseInt(results.getStringExtra("x")) > 0);
    assertEquals(top, results.getStringExtra("r0"));
    // A decimal comma becomes a dot first, so "61,00" parses as 61.0 whatever the locale.
    assertTrue(Float.parseFloat(results.getStringExtra("c0").replace(",", ".")) > 0f);
  }

  private static ClassifierActivity camera(String start) throws Exception {
    // setup() runs create, start, resume and visible; the "*" extra carries the mode string, such
    // as "Scan" or "File".
    return Robolectric.buildActivity(ClassifierActivity.class, new Intent(RuntimeEnvironment.getApplication(), ClassifierActivity.class).putExtra("*", start)).setup().get();
  }

  // NV21 frame of one colour, as the legacy camera delivers it.
  private static byte[] frame(int width, int height, int y, int u, int v) {
    // NV21 holds a full-size Y plane followed by interleaved chroma at quarter resolution, so a
    // frame is width*height*3/2 bytes: 640x480 gives 307200 luma bytes and 460800 in all.
    byte[] frame = new byte[width * height * 3 / 2];
    for (int i = 0; i < width * height; i++) frame[i] = (byte) y;
    for (int i = width * height; i < frame.length; i += 2) {
      // Chroma pairs store V before U, hence v at i and u at i + 1.
      frame[i] = (byte) v;
      frame[i + 1] = (byte) u;
    }
    return frame;
  }

  @Test
  public void scanWithTheCameraOpensTheResultsOfItsFrames() throws Exception {
    LandingPage landing = Robolectric.buildActivity(LandingPage.class).setup().get();
    landing.findViewById(R.id.scan_field).performClick();
    // The scanner is built from the intent the landing page started, so it gets exactly that
    // page's extras.
    ClassifierActivity scanner = Robolectric.buildActivity(ClassifierActivity.class, started(ClassifierActivity.class)).setup().get();

    // The system reports the preview surface; the fragment then opens the (played) camera.
    Fragment fragment = scanner.getSupportFragmentManager().findFragmentById(R.id.container);
    TextureView texture = fragment.getView().findViewById(R.id.texture);
    texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 640, 480);
    // Read by reflection from the fragment's field "camera"; this fails if the field has another
    // name.
    Camera device = ReflectionHelpers.getField(fragment, "camera");
    ShadowCamera shadowCamera = shadowOf(device);
    // The frame matches the 640x480 size passed to the listener above.
    byte[] brownFrame = frame(640, 480, 72, 96, 168);
    // Four frames are pushed. After frame i the loop waits until more than i buffers have been
    // added, so each frame is handled before the next is sent.
    for (int i = 1; i <= 4; i++) {
      shadowCamera.invokePreviewCallback(brownFrame);
      // Each handled frame hands its buffer back to the camera.
      long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
      // Gives up silently after 20 seconds; the final assertion then catches a scan that did not
      // finish.
      while (shadowCamera.getAddedCallbackBuffers().size() <= i && System.nanoTime() < end) {
        Thread.sleep(10);
      }
      ShadowLooper.idleMainLooper();
    }
    scanner.findViewById(R.id.recbutton).performClick();

    // Expected title: the classifier's answer for a solid BROWN image the size of the frames.
    assertResultsShow(started(ResultsView.class), topMushroom(image(640, 480, BROWN, BROWN)));
  }

  @Test
  public void okAfterADeniedScanPermissionAsksAgainOrOpensTheSettingsWhenAndroidAsksNoMore() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // With the camera denied, the scan click must go through a permission request instead of
    // opening the scanner.
    shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
    LandingPage landing = Robolectric.buildActivity(LandingPage.class).setup().get();
    landing.findViewById(R.id.scan_field).performClick();
    Intent request;
    // Skips other started intents until the permission request.
    do {
      request = shadowOf(app).getNextStartedActivity();
    } while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getAction()));
    // Round one: Android may still ask (rationale true), so OK on the app's dialog must request
    // again. Round two: it may not, so OK must open the app's details in settings.
    for (boolean androidMayAskAgain : new boolean[] {true, false}) {
      // Android's answer: all denied, and whether it may still ask.
      String[] permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
      for (String permission : permissions) {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, androidMayAskAgain);
      }
      // Every requested permission is reported as PERMISSION_DENIED.
      int[] denied = new int[permissions.length];
      Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
      shadowOf(landing).receiveResult(request, Activity.RESULT_OK, new Intent()
          .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
          .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, denied));
      ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      // Lets the click's posted work run before the next started intent is read.
      ShadowLooper.idleMainLooper();
      // The second round answers this newly started request.
      request = shadowOf(app).getNextStartedActivity();
      assertEquals(androidMayAskAgain ? PackageManager.ACTION_REQUEST_PERMISSIONS : android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          request.getAction());
    }
  }

  /** In a sandbox of its own, so that the app's classes load afresh, as on a fresh start. */
  @Test
  @Config(instrumentedPackages = "fresh.start")
  public void aSpeciesTickedOnAFreshScanNamesThatScansFinding() throws Exception {
    SharedPreferences prefs = context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
    // With "switch1" on and "enr" at 3, the tick is expected under key "c2" and not under "c0".
    prefs.edit().putBoolean("switch1", true).putInt("enr", 3).commit();
    // Set before the results screen is built, as a scan leaves it.
    SplashActivity.splashBitmap = image(640, 480, BROWN, BROWN);
    ResultsView results = Robolectric.buildActivity(ResultsView.class, resultsOfScan("Steinpilz (Boletus edulis) essbar")).setup().get();
    RecyclerView list = results.findViewById(R.id.recyclerView);
    // No window lays the list out, so it is measured and laid out by hand; without this,
    // findViewHolderForAdapterPosition(0) returns null because no row is bound.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 1080, 30000);
    list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.result_item_check).performClick();
    // getString falls back to "", so a missing key fails contains rather than throwing.
    assertTrue(prefs.getString("c2", "").contains("Boletus edulis"));
    assertFalse(prefs.contains("c0"));
  }

  @Test
  public void classifyAPickedImageFileOpensItsResults() throws Exception {
    // A solid GREEN 400x300 PNG in the cache dir; its file URI later serves as the picker's
    // answer.
    File file = new File(context.getCacheDir(), "picked.png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      image(400, 300, GREEN, GREEN).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    LandingPage landing = Robolectric.buildActivity(LandingPage.class).setup().get();
    landing.findViewById(R.id.loadfile_field).performClick();
    ClassifierActivity picker = Robolectric.buildActivity(ClassifierActivity.class, started(ClassifierActivity.class)).setup().get();
    // The file mode must first ask for content with ACTION_GET_CONTENT, the first intent started
    // for a result.
    Intent request = shadowOf(picker).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());

    // RESULT_OK with the file URI plays the picker returning the chosen image.
    shadowOf(picker).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

    assertResultsShow(started(ResultsView.class), topMushroom(image(400, 300, GREEN, GREEN)));
  }

  @Test
  public void doubleShotForAnUnpaidUserEndsOnTheOffer() throws Exception {
    // Built straight in "Scan" mode, skipping the landing page.
    ClassifierActivity scanner = camera("Scan");
    scanner.findViewById(R.id.double_shot).performClick();
    AdForDoubleScanActivity offer = Robolectric.buildActivity(AdForDoubleScanActivity.class, started(AdForDoubleScanActivity.class)).setup().get();
    assertNotNull(offer.findViewById(R.id.button_buy));
    // Tapping alone must not switch double_shot_active on; false is also the default when the key
    // is absent.
    assertFalse(context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).getBoolean("double_shot_active", false));
  }

  @Test
  @Config(shadows = ShutterCamera.class)
  public void flashCameraScanOpensTheResultsOfTheShot() throws Exception {
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    // A portrait 480x640 JPEG at quality 95, the shot the shadowed shutter will return.
    image(480, 640, BROWN, BROWN).compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
    // Must be set before the click, because takePicture reads this static.
    ShutterCamera.picture = jpeg.toByteArray();
    ClassifierActivity scanner = camera("Scan");
    scanner.findViewById(R.id.flash).performClick();
    TestCameraWithFlash flash = Robolectric.buildActivity(TestCameraWithFlash.class, started(TestCameraWithFlash.class)).setup().get();

    flash.findViewById(R.id.recbutton).performClick();
    Intent evaluation = started(ClassifierActivity.class);
    // The flash screen hands its shot back in "FlashEval" mode.
    assertEquals("FlashEval", evaluation.getStringExtra("*"));
    // The portrait shot, cut to 4:3 and turned to landscape. (Robolectric's legacy graphics leave a
    // Matrix-turned bitmap blank, so its pixels are not compared with the shot's.)
    Bitmap shot = SplashActivity.splashBitmap;
    assertEquals(640, shot.getWidth());
    assertEquals(480, shot.getHeight());
    // Building a scanner from that intent runs the evaluation, which should start ResultsView.
    Robolectric.buildActivity(ClassifierActivity.class, evaluation).setup();

    assertResultsShow(started(ResultsView.class), topMushroom(shot));
  }

  // The results screen as a scan leaves it.
  private static Intent resultsOfScan(String top) {
    // Both are statics, so they are set each time a results screen is built.
    ResultsView.freshStart = true;
    ResultsView.selectedPosition = -1;
    // One result ("x" = "1"), its title, and a confidence with a trailing space, which
    // Float.parseFloat trims.
    return new Intent(RuntimeEnvironment.getApplication(), ResultsView.class)
        .putExtra("x", "1").putExtra("r0", top).putExtra("c0", "61.00 ");
  }

  @Test
  public void cropFromTheResultsClassifiesTheSelectedArea() throws Exception {
    // Left half BROWN, right half GREEN, so the whole image and its brown part can rank
    // differently.
    Bitmap scanned = image(640, 480, BROWN, GREEN);
    SplashActivity.splashBitmap = scanned;
    String whole = topMushroom(scanned);
    ResultsView results = Robolectric.buildActivity(ResultsView.class, resultsOfScan(whole)).setup().get();
    results.findViewById(R.id.magnify_button).performClick();

    // Drag over the brown half, in the image's own pixels, then wait for the selection timer.
    ImageView shown = results.findViewById(R.id.results_image);
    // Image-pixel corners (40,60) and (280,420) bound a 240x360 box within the left half, which
    // ends at column 319; mapPoints turns them into view coordinates for the touch events.
    float[] corners = {40, 60, 280, 420};
    shown.getImageMatrix().mapPoints(corners);
    long now = SystemClock.uptimeMillis();
    shown.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, corners[0], corners[1], 0));
    shown.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, corners[2], corners[3], 0));
    // Advances the main looper's clock by 3 seconds so the timer fires and the confirm dialog
    // appears.
    ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

    Intent evaluation = started(ClassifierActivity.class);
    assertEquals("Evaluation", evaluation.getStringExtra("*"));
    Robolectric.buildActivity(ClassifierActivity.class, evaluation).setup();
    // Expected crop: a solid BROWN 240x360 image, the size of the dragged box.
    String crop = topMushroom(image(240, 360, BROWN, BROWN));
    // Proves that the crop changed the outcome rather than repeating the whole image's result.
    assertNotEquals(whole, crop);
    assertResultsShow(started(ResultsView.class), crop);
  }

  @Test
  public void reclassifyAForumImageOpensItsResults() throws Exception {
    // Initialised with the app's own id, key and server strings, so the save goes to the
    // configured backend.
    Parse.initialize(new Parse.Configuration.Builder(context)
        .applicationId(context.getString(R.string.back4app_app_id))
        .clientKey(context.getString(R.string.back4app_client_key))
        .server(context.getString(R.string.back4app_server_url))
        .build());
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    image(320, 240, GREEN, GREEN).compress(Bitmap.CompressFormat.PNG, 100, png);
    ParseObject question = new ParseObject("ForumQuestions");
    question.put("title", "Which one?");
    question.put("question", "Found under spruce");
    question.put("category", "");
    question.put("username", "someone");
    question.put("image", new ParseFile("image.png", png.toByteArray()));
    question.put("orientation", 0);
    question.put("closed", false);
    question.put("removed", false);
    // save() blocks until the object is stored and has the object id used below to find its row.
    question.save();
    ForumActivity forum = Robolectric.buildActivity(ForumActivity.class).setup().get();

    RecyclerView list = forum.findViewById(R.id.forum_recycler_view);
    View row = null;
    // Polls for up to 20 seconds, idling the looper, until a row whose question_oid text equals
    // the saved id is on screen.
    long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
    while (row == null && System.nanoTime() < end) {
      ShadowLooper.idleMainLooper();
      for (int i = 0; i < list.getChildCount(); i++) {
        TextView oid = list.getChildAt(i).findViewById(R.id.question_oid);
        if (question.getObjectId().equals(oid.getText().toString())) row = list.getChildAt(i);
      }
      Thread.sleep(20);
    }
    assertNotNull(row);
    // Tapping the post's image should start the scanner in "Evaluation" mode.
    row.findViewById(R.id.image_post).performClick();
    Intent evaluation = started(ClassifierActivity.class);
    assertEquals("Evaluation", evaluation.getStringExtra("*"));
    Robolectric.buildActivity(ClassifierActivity.class, evaluation).setup();

    assertResultsShow(started(ResultsView.class), topMushroom(image(320, 240, GREEN, GREEN)));
  }

  @Test
  public void gpsListenersEndWithTheirScreens() throws Exception {
    // Fine location is granted so that each screen registers location listeners.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    for (Class<? extends Activity> type : Arrays.asList(ClassifierActivity.class, TestCameraWithFlash.class)) {
      ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, new Intent(context, type).putExtra("*", "Scan")).setup();
      LocationManager gps = screen.get().getSystemService(LocationManager.class);
      assertFalse(shadowOf(gps).getLocationUpdateListeners().isEmpty());
      // Full teardown; afterwards no location listener may remain registered.
      screen.pause().stop().destroy();
      assertEquals(Arrays.asList(), shadowOf(gps).getLocationUpdateListeners());
    }
  }

  @Test
  public void orientationIsTrackedAgainWhenTheScannerComesBack() throws Exception {
    SensorManager sensors = context.getSystemService(SensorManager.class);
    // Registers an accelerometer with the shadow so the scanner finds a sensor to listen on.
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowOf(sensors).addSensor(accelerometer);
    ActivityController<ClassifierActivity> scanner = Robolectric.buildActivity(ClassifierActivity.class, new Intent(context, ClassifierActivity.class).putExtra("*", "Scan")).setup();
    // Plays the scanner going to the background and returning.
    scanner.pause().stop().restart().resume();
    assertTrue(shadowOf(sensors).hasListener(scanner.get().sensorListener, accelerometer));
  }

  @Test
  public void aPickedImageIsClassifiedOnceStorageIsGranted() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    File file = new File(context.getCacheDir(), "picked.png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      image(400, 300, GREEN, GREEN).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    ClassifierActivity picker = camera("File");
    // Answers the content picker with the file. With the images permission still denied, a
    // permission request should then be the next intent started for a result.
    shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    Intent ask = shadowOf(picker).getNextStartedActivityForResult().intent;
    // Granted before the request is answered, so reading the file after the grant succeeds.
    shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    shadowOf(picker).receiveResult(ask, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.READ_MEDIA_IMAGES})
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));

    assertResultsShow(started(ResultsView.class), topMushroom(image(400, 300, GREEN, GREEN)));
  }

  /** A gallery whose columns stand in another order than the code once assumed. */
  public static class Gallery extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      // date_added holds seconds and datetaken milliseconds; the test expects the text formatted
      // from datetaken.
      MatrixCursor cursor = new MatrixCursor(new String[] {"orientation", "date_added", "datetaken", "_id"});
      cursor.addRow(new Object[] {90, 1700000000L, 1700000000123L, 1});
      return cursor;
    }
    /**
     * Always reports JPEG, whatever the URI.
     */
    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  @Test
  public void aPickedImageKeepsTheDateItWasTaken() throws Exception {
    Robolectric.setupContentProvider(Gallery.class, "gallery");
    // The expected string uses the JVM's default time zone and locale.
    assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(1700000000123L)),
        camera("Scan").getImageDateTime(Uri.parse("content://gallery/1")));
  }

  /** Another app holds the camera. */
  @Implements(Camera.class)
  public static class BusyCamera extends ShadowCamera {
    @Implementation
    protected static Camera open(int cameraId) {
      // Every open fails, as when another app holds the camera.
      throw new RuntimeException("Fail to connect to camera service");
    }
  }

  @Test
  @Config(shadows = BusyCamera.class)
  public void aCameraHeldByAnotherAppIsReportedUnavailable() throws Exception {
    Fragment fragment = camera("Scan").getSupportFragmentManager().findFragmentById(R.id.container);
    TextureView texture = fragment.getView().findViewById(R.id.texture);
    // Reporting the surface makes the fragment try to open the camera and fail.
    texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 640, 480);
    // The failure must reach the user as the camera_unavailable toast.
    assertEquals(context.getString(R.string.camera_unavailable), ShadowToast.getTextOfLatestToast());
  }
}
