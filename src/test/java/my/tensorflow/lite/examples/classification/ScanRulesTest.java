/*
 * Checks four rules, with Robolectric supplying the Android classes. The classifier ranks two
 * solid-colour frames, NV21 and padded planar YUV decode to the same ARGB pixels, and the camera
 * fragment picks a preview size. The fourth rule is how duplicate names in CameraActivity's static
 * result arrays are merged, and that test writes those arrays directly.
 */
package my.tensorflow.lite.examples.classification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import tflite.Classifier;
import util.ImageUtils;

/** Rules the scan jobs rest on: ranking by image, YUV to ARGB, preview size choice. */
@RunWith(RobolectricTestRunner.class)
public class ScanRulesTest {

  /**
   * Every pixel gets the same colour, so the classifier's answer depends only on that colour.
   */
  static Bitmap filled(int width, int height, int color) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    return bitmap;
  }

  @Test
  public void classifierRanksEachImageByItsOwnContent() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).create().get();
    Classifier classifier = Classifier.create(activity, Classifier.Model.FLOAT, Classifier.Device.CPU, 1);
    List<Classifier.Recognition> brown = classifier.recognizeImage(filled(320, 240, Color.rgb(128, 45, 0)), 0);
    List<Classifier.Recognition> green = classifier.recognizeImage(filled(320, 240, Color.rgb(0, 255, 210)), 90);

    assertEquals(10, brown.size());
    // Confidences never rise from one entry to the next, so the list is sorted best first.
    for (int i = 1; i < brown.size(); i++) {
      assertTrue(brown.get(i - 1).getConfidence() >= brown.get(i).getConfidence());
    }
    assertEquals("Schafchampignon (Agaricus arvensis) essbar", brown.get(0).getTitle());
    // A brown frame and a bluish green one give different top names, so each result follows the
    // bitmap passed in.
    assertEquals("Steinpilz (Boletus edulis) essbar", green.get(0).getTitle());
    classifier.close();
  }

  @Test
  public void yuvFramesBecomeTheirArgbColours() {
    // 4x2 NV21: black and white over a neutral V/U pair, then two reds over one V/U pair.
    byte[] nv21 = {
        16, (byte) 235, 81, 81,
        16, (byte) 235, 81, 81,
        (byte) 128, (byte) 128, (byte) 240, 90};
    int[] argb = new int[8];
    // The asserts pin only pixels 0 to 2: Y 16 gives black, Y 235 gives 254 per channel, and Y 81
    // with V 240 and U 90 gives red at 254.
    ImageUtils.convertYuv420SpToArgb8888(nv21, 4, 2, argb);
    assertEquals(0xFF000000, argb[0]);
    assertEquals(Color.rgb(254, 254, 254), argb[1]);
    assertEquals(Color.rgb(254, 0, 0), argb[2]);
    // A 4x2 frame is 8 luma bytes plus 4 interleaved chroma bytes, 12 in all.
    assertEquals(ImageUtils.getBufferSize(4, 2), nv21.length);

    // The same picture as camera2 planes: rows padded to 6 bytes, U and V two bytes apart.
    byte[] y = {16, (byte) 235, 81, 81, 0, 0, 16, (byte) 235, 81, 81, 0, 0};
    byte[] u = {(byte) 128, 0, 90, 0, 0, 0};
    byte[] v = {(byte) 128, 0, (byte) 240, 0, 0, 0};
    int[] planar = new int[8];
    // Rows are 6 bytes wide and chroma samples sit 2 bytes apart, so the pair for columns 2 and 3
    // is at index 2 of u and v; matching the NV21 result shows the padding is skipped.
    ImageUtils.convertYuv420ToArgb8888(y, u, v, 4, 2, 6, 6, 2, planar);
    assertArrayEquals(argb, planar);
  }

  @Test
  public void previewSizeIsTheDesiredOneOrTheSmallestThatCoversIt() {
    Size[] offered = {new Size(1920, 1080), new Size(640, 480), new Size(320, 240)};
    assertEquals(new Size(640, 480), CameraFragment.chooseOptimalSize(offered, 640, 480));
    Size[] larger = {new Size(1920, 1080), new Size(1280, 720), new Size(720, 480), new Size(320, 240)};
    // 1920x1080 and 1280x720 also cover 640x480, but the smallest covering size, 720x480, wins
    // even with another aspect.
    assertEquals(new Size(720, 480), CameraFragment.chooseOptimalSize(larger, 640, 480));
    Size[] small = {new Size(176, 144), new Size(320, 240)};
    // When no size covers 640x480, the smallest offered one is returned.
    assertEquals(new Size(176, 144), CameraFragment.chooseOptimalSize(small, 640, 480));
  }

  @Test
  public void aNameRankedTwiceKeepsOneSlotWithBothScores() {
    String[] top = {"Steinpilz (Boletus edulis) essbar", "Perlpilz (Amanita rubescens) essbar",
        "Steinpilz (Boletus edulis) essbar", "Parasol (Macrolepiota procera) essbar"};
    for (int i = 0; i < 10; i++) {
      CameraActivity.detectedNames[i] = i < 4 ? top[i] : "kein Pilz (null null) null";
      CameraActivity.detectedScores[i] = i < 4 ? (40 - 10 * i) + ".00" : "0.00";
    }
    ClassifierActivity.eliminateRedundantResults();
    assertEquals(Arrays.asList(top[0], top[1], top[3], "kein Pilz (null null) null"),
        Arrays.asList(CameraActivity.detectedNames).subList(0, 4));
    // The scores were 40, 30, 20 and 10, so Steinpilz keeps slot 0 with 40 + 20 = 60; the comma is
    // swapped in case the score uses a decimal comma.
    assertEquals(60f, Float.parseFloat(CameraActivity.detectedScores[0].replace(",", ".")), 0.001f);
    // Parasol moved up from slot 3 and kept its own score.
    assertEquals("10.00", CameraActivity.detectedScores[2]);
  }
}
