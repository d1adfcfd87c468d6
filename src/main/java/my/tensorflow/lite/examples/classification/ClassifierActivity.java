/*
 * Classifies camera frames or a given bitmap and passes the results on. onPreviewSizeChosen builds
 * the classifier and a bitmap of the preview size. processImage copies each RGB frame into that
 * bitmap and classifies it on a background thread, then shows the results on the UI thread.
 * runClassifier rebuilds the classifier, classifies one bitmap and, on the UI thread, merges
 * duplicate names in the static CameraActivity name and score arrays before showing the results.
 * With a result and openResults set, it sends the non-"null" entries to ResultsView as numbered
 * extras; with none, it shows a toast and opens LandingPage.
 */
package my.tensorflow.lite.examples.classification;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.util.TypedValue;
import android.widget.Toast;

import env.BorderedText;
import logging.Logger;
import tflite.Classifier;

import java.io.IOException;
import java.util.List;

public class ClassifierActivity extends CameraActivity {
  private static final Logger logger = new Logger();

  private static final Size DESIRED_PREVIEW_SIZE = new Size(640, 480);
  /**
   * Stays null until a preview size is chosen. refreshInferenceConfig uses this as its readiness
   * check.
   */
  private Bitmap croppedBitmap = null;
  private int imageSizeX;
  private int imageSizeY;

  private Classifier classifier;

  // Merges entries with the same name, summing their scores and shifting the following entries up.
  public static void eliminateRedundantResults() {
    // Ten slots are assumed. A name containing "null" marks an empty slot, which is not merged.
    for (int a=0;a<10;a++){
      try {
        boolean doTrigger = false;

        if (CameraActivity.detectedNames[a].indexOf("null")<0) {
          if (a<9) {
            for (int b=a;b<10;b++) {
              if (CameraActivity.detectedNames[a].equals(CameraActivity.detectedNames[b]) && a!=b) {
                // Scores are stored as text and %.2f may write a comma, so commas are turned into
                // dots before parsing. Example: "0,50" plus "0,10" is written back as 0.60.
                CameraActivity.detectedScores[a] = String.format("%.2f",Float.parseFloat(CameraActivity.detectedScores[a].replace(",","."))+Float.parseFloat(CameraActivity.detectedScores[b].replace(",",".")));
                doTrigger = true;
              }
              // The shift starts at the duplicate itself, so it is overwritten by the next entry.
              if (doTrigger) {
                if (b<9) {
                  CameraActivity.detectedScores[b] = CameraActivity.detectedScores[b + 1];
                  CameraActivity.detectedNames[b] = CameraActivity.detectedNames[b + 1];
                } else {
                  // The last slot is refilled with a placeholder whose name contains "null", so
                  // merging and the results intent both skip it.
                  CameraActivity.detectedScores[b] = "0.00";
                  CameraActivity.detectedNames[b] = "kein Pilz (null null) null";
                }
              }
            }
          }
        }
      } catch (Exception e) {
        // A parse failure is logged for that slot only, and the outer loop goes on to the next
        // one.
        logger.error("ClassifierActivity EliminateRedundanceFromReslist Line 192 EXCEPTION"+e);
      }
    }
  }
  private long lastProcessingTimeMs;

  /**
   * Example: a camera rotation of 90 on a screen orientation of 0 gives 90. The value can be
   * negative, e.g. 0 − 90 = −90.
   */
  public static Integer sensorOrientation;


  /**
   * Runs synchronously on the calling thread, which here is the background runner.
   */
  private void createClassifierInBackground(final Classifier.Model model, final Classifier.Device device, final int numThreads) {
    createClassifier(model, device, numThreads);
  }

  private void showGpuNotSupportedToast() {
    Toast.makeText(this, getString(R.string.gpu_does_not_yet_support_quantized_models),
            Toast.LENGTH_LONG).show();
  }

  /**
   * Any previous classifier is closed before a new one is built, so only one holds the model at a
   * time. GPU with the quantized model, or a model that fails to load, returns with classifier left
   * null.
   */
  private void createClassifier(final Classifier.Model model, final Classifier.Device device, final int numThreads) {
    if (classifier != null) {
      logger.debug("Closing classifier.");
      classifier.close();
      classifier = null;
    }

    // This check can run on a background thread, so the toast is posted to the UI thread.
    if (device == Classifier.Device.GPU && model == Classifier.Model.QUANTIZED) {
      logger.debug("Not creating classifier: GPU doesn't support quantized models.");

      runOnUiThread(this::showGpuNotSupportedToast);
      return;
    }

    try {
      logger.debug("Creating classifier (model=%s, device=%s, numThreads=%d)", model, device, numThreads);
      classifier = Classifier.create(this, model, device, numThreads);
    } catch (IOException e) {
      logger.error(e, "Failed to create classifier.");
      return;
    }

    // Reached only when creation succeeded, so classifier is non-null here.
    imageSizeX = classifier.getImageSizeX();
    imageSizeY = classifier.getImageSizeY();
  }

  @Override
  protected void refreshInferenceConfig() {

    if (croppedBitmap==null) return;
    // The settings are read before the task is queued, so the background rebuild uses this
    // snapshot.
    final Classifier.Device device = getDevice();
    final Classifier.Model model = getModel();
    final int numThreads = getNumThreads();
    SystemClock.sleep(60);
    runInBackground(() -> createClassifierInBackground(model, device, numThreads));


  }

  private BorderedText borderedText;
  @Override
  public void onPreviewSizeChosen(final Size size, final int rotation) {

    final float textSizePx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
    borderedText = new BorderedText(textSizePx);
    borderedText.setTypeface(Typeface.MONOSPACE);


    createClassifier(getModel(), getDevice(), getNumThreads());
    // On failure it returns before the preview sizes, sensorOrientation and croppedBitmap are set.
    if (classifier == null) {
      logger.error("No classifier on preview!");
      return;
    }

    previewWidth = size.getWidth();
    previewHeight = size.getHeight();

    sensorOrientation = rotation - getScreenOrientation();

    logger.info("Camera orientation relative to screen canvas: %d", sensorOrientation);

    logger.info("Initializing at size %dx%d", previewWidth, previewHeight);
    // The bitmap has the full preview size, not the model's input size. Frames are copied in with
    // no scaling.
    croppedBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);





  }

  @Override
  protected void runClassifier(final Bitmap bitmap, final boolean openResults){
    imagecount++;
    logger.debug("L91");

    try {
      SystemClock.sleep(100);
      // The classifier is rebuilt on every call, which closes the previous one. createClassifier
      // catches IOException itself, so only other exceptions reach the single retry after 100 ms.
      createClassifier(getModel(), getDevice(), getNumThreads());
    } catch (Exception e) {
      logger.error("L95 EXCEPTION"+e);
      try {
        SystemClock.sleep(100);
        createClassifier(getModel(), getDevice(), getNumThreads());
      } catch (Exception retryError) {
        logger.error("100 EXCEPTION" + retryError);
      }
    }
    logger.debug("105");
    if (classifier != null) {

      try {
        final long startTime = SystemClock.uptimeMillis();
        logger.debug("113");

        // The rotation argument is 0 here, whereas camera frames are passed with
        // sensorOrientation.
        final List<Classifier.Recognition> results = classifier.recognizeImage(bitmap, 0);
        lastProcessingTimeMs = SystemClock.uptimeMillis() - startTime;
        logger.trace("Detect: %s", results);

        runOnUiThread(
                new Runnable() {
                  @Override
                  public void run() {
                    // Duplicates are merged on the UI thread just before the results are shown.
                    eliminateRedundantResults();
                    showResults(results);
                    setInferenceInfo(lastProcessingTimeMs + "ms");
                  }
                });
      } catch (Exception e) {
        Log.e("Error ClassifierActivity processImage l134", e.getLocalizedMessage());
      }
    }



    if (this.hasResult) {
      if (openResults){
        logger.debug("recog success !!! line 133");
        Intent intent = new Intent(getBaseContext(), ResultsView.class);
        int k =0;
        // Only slots without "null" are sent, renumbered from 0. If slots 0 and 2 qualify, the
        // intent gets r0/c0 and r1/c1, and "x" is "2".
        for (int y=0;y<10;y++){
          if (CameraActivity.detectedNames[y].indexOf("null")<0) {
            SplashActivity.splashBitmap = bitmap;
            intent.putExtra("r" + Integer.toString(k), CameraActivity.detectedNames[y]);
            logger.debug("reslist:" + Integer.toString(y) + " " + CameraActivity.detectedNames[y]);
            intent.putExtra("c" + Integer.toString(k), CameraActivity.detectedScores[y]);
            logger.debug("respercent:" + Integer.toString(y) + " " + CameraActivity.detectedScores[y]);
            k++;
          }
        }

        // ResultsView's static state is reset so that it opens as a fresh start with no row
        // selected.
        ResultsView.freshStart = true;
        ResultsView.selectedPosition = -1;
        logger.debug("ClassifierActivity l 154 ProcessBitmap");
        intent.putExtra("x",Integer.toString(k));

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        AdHelper.showAd(this,500);
        startActivity(intent);
      }

    } else{
      // With no result the user is sent to LandingPage, and readyForNextImage below still runs.
      Toast.makeText(getApplicationContext(),  getString(R.string.no_mush_recognized), Toast.LENGTH_LONG).show();
      startActivity(new Intent(ClassifierActivity.this, LandingPage.class));
    }
    readyForNextImage();

  }


  @Override
  protected void processImage() {

    CameraActivity.imagecount++;
    // The raw RGB buffer is copied row by row into croppedBitmap, so the buffer must hold at least
    // previewWidth × previewHeight values.
    croppedBitmap.setPixels(getRgbRawBuffer(), 0, previewWidth, 0, 0, previewWidth, previewHeight);

    SplashActivity.splashBitmap = croppedBitmap;


    runInBackground(
            new Runnable() {
              @Override
              public void run() {
                try {
                  // While classifier is null, frames are not classified but are still released by
                  // readyForNextImage.
                  if (classifier != null) {
                    final long startTime = SystemClock.uptimeMillis();
                    SplashActivity.splashBitmap = croppedBitmap;
                    final List<Classifier.Recognition> results = classifier.recognizeImage(croppedBitmap, sensorOrientation);
                    lastProcessingTimeMs = SystemClock.uptimeMillis() - startTime;
                    logger.trace("Detect: %s", results);

                    runOnUiThread(
                            new Runnable() {
                              @Override
                              public void run() {

                                showResults(results);
                                setInferenceInfo(lastProcessingTimeMs + "ms");
                              }
                            });
                  }
                  readyForNextImage();
                } catch (Exception e){
                  logger.error("ClassifierActivity processImage l237 "+e.getMessage());
                  e.printStackTrace();

                }
              }
            });

  }

  @Override
  protected int getLayoutId(){
    return R.layout.camera_connection_fragment;
  }

  @Override
  protected Size getDesiredPreviewSize() {
    return DESIRED_PREVIEW_SIZE;
  }

  @Override
  public void onDestroy() {
    // The classifier is closed before super.onDestroy.
    if (classifier != null) {
      classifier.close();
    }
    super.onDestroy();
  }



}
