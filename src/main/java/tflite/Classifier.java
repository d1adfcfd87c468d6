/*
 * Loads a TensorFlow Lite model and its label list from assets once, at construction.
 * recognizeImage then turns and scales each bitmap into the model's input, runs it and returns the
 * top-scored labels. The Model choice picks the model file, the input encoding and the output
 * decoding together, so it must match the file's real type. close frees the interpreter, after
 * which recognizeImage must not be called.
 */
package tflite;

import android.app.Activity;
import android.graphics.Bitmap;

import org.tensorflow.lite.Interpreter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Classifies an image with the TensorFlow Lite model in the app's assets. The classes are the lines
 * of assets/labels.txt, in order, one score each in the model's output.
 */
public class Classifier {

  /** The float model takes pixels scaled to [-1, 1]; the quantized one takes bytes 0 to 255. */
  public enum Model {
    FLOAT,
    QUANTIZED
  }

  public enum Device {
    CPU,
    GPU
  }

  // showResults and the result lists read ten entries.
  private static final int MAX_RESULTS = 10;
  /**
   * With mean and std both 127.5, channel 0 maps to -1.0, 255 to 1.0 and 127.5 to 0.
   */
  private static final float IMAGE_MEAN = 127.5f;
  private static final float IMAGE_STD = 127.5f;

  /** One class of the model with its score between 0 and 1. */
  public static class Recognition {
    private final String title;
    private final Float confidence;

    public Recognition(final String title, final Float confidence) {
      this.title = title;
      this.confidence = confidence;
    }

    public String getTitle() {
      return title;
    }

    public Float getConfidence() {
      return confidence;
    }

    @Override
    public String toString() {
      // For example, a confidence of 0.873 prints as "title (87.3%)".
      return title + String.format(" (%.1f%%)", confidence * 100.0f);
    }
  }

  private final Interpreter tflite;
  private final List<String> labels = new ArrayList<>();
  private final boolean quantized;
  private final int imageSizeX;
  private final int imageSizeY;

  public static Classifier create(Activity activity, Model model, Device device, int numThreads)
      throws IOException {
    return new Classifier(activity, model, device, numThreads);
  }

  private Classifier(Activity activity, Model model, Device device, int numThreads) throws IOException {
    // This one flag picks the model file, the byte or float input and the byte or float output.
    quantized = model == Model.QUANTIZED;
    Interpreter.Options options = new Interpreter.Options();
    options.setNumThreads(numThreads);
    // The GPU is reached through the device's NNAPI driver.
    options.setUseNNAPI(device == Device.GPU);
    tflite = new Interpreter(loadModelFile(activity, quantized ? "model_quant.tflite" : "model.tflite"), options);

    // Each line, empty ones included, becomes one label. The output arrays are sized by the label
    // count, so it has to equal the model's number of classes.
    BufferedReader reader = new BufferedReader(new InputStreamReader(activity.getAssets().open("labels.txt"), "UTF-8"));
    String line;
    while ((line = reader.readLine()) != null) {
      labels.add(line);
    }
    reader.close();

    // Input shape is {1, height, width, 3}.
    int[] shape = tflite.getInputTensor(0).shape();
    // Index 1 is the height and index 2 the width.
    imageSizeY = shape[1];
    imageSizeX = shape[2];
  }

  private static ByteBuffer loadModelFile(Activity activity, String path) throws IOException {
    InputStream in = activity.getAssets().open(path);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The whole file is read into memory, then copied into a direct buffer in native byte order.
    byte[] chunk = new byte[8192];
    int n;
    while ((n = in.read(chunk)) != -1) {
      bytes.write(chunk, 0, n);
    }
    in.close();
    ByteBuffer model = ByteBuffer.allocateDirect(bytes.size()).order(ByteOrder.nativeOrder());
    model.put(bytes.toByteArray());
    // The buffer is rewound so the interpreter reads the model from its start.
    model.rewind();
    return model;
  }

  /**
   * Scales the bitmap to the model's input, turned upright by the sensor's orientation (degrees
   * clockwise, a multiple of 90, may be negative), and returns the best-scored classes first.
   */
  public List<Recognition> recognizeImage(final Bitmap bitmap, int sensorOrientation) {
    // Reduces any multiple of 90 to 0–3 clockwise quarter turns, including negatives. For example,
    // -90 gives (-1 % 4 + 4) % 4 = 3, and 450 gives 1.
    final int turns = ((sensorOrientation / 90) % 4 + 4) % 4;
    final boolean sideways = turns % 2 == 1;
    // For a quarter turn the bitmap is scaled to the swapped size, so after turning it fills the
    // model input exactly.
    final int width = sideways ? imageSizeY : imageSizeX;
    final int height = sideways ? imageSizeX : imageSizeY;
    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
    int[] source = new int[width * height];
    scaled.getPixels(source, 0, width, 0, 0, width, height);
    int[] pixels = new int[imageSizeX * imageSizeY];
    for (int y = 0; y < imageSizeY; y++) {
      for (int x = 0; x < imageSizeX; x++) {
        int sx = x, sy = y;
        // One clockwise quarter turn: output (0,0) takes source (0, height-1), the bottom-left
        // corner.
        if (turns == 1) {
          sx = y;
          sy = height - 1 - x;
        } else if (turns == 2) {
          sx = width - 1 - x;
          sy = height - 1 - y;
        } else if (turns == 3) {
          sx = width - 1 - y;
          sy = x;
        }
        pixels[y * imageSizeX + x] = source[sy * width + sx];
      }
    }

    // Three channels per pixel, 1 byte each or 4 for a float. For example, a 224×224 float input
    // takes 224·224·3·4 = 602112 bytes.
    ByteBuffer input = ByteBuffer.allocateDirect(pixels.length * 3 * (quantized ? 1 : 4)).order(ByteOrder.nativeOrder());
    for (int pixel : pixels) {
      // Shifts of 16, 8 and 0 pick red, green and blue out of the ARGB int; alpha is dropped.
      for (int shift = 16; shift >= 0; shift -= 8) {
        int channel = (pixel >> shift) & 0xFF;
        if (quantized) {
          input.put((byte) channel);
        } else {
          input.putFloat((channel - IMAGE_MEAN) / IMAGE_STD);
        }
      }
    }
    // Rewound so run reads the input from its start.
    input.rewind();

    float[] scores = new float[labels.size()];
    if (quantized) {
      byte[][] output = new byte[1][labels.size()];
      tflite.run(input, output);
      for (int i = 0; i < scores.length; i++) {
        // & 0xFF reads the byte as unsigned, so 255 gives 1.0 and 128 about 0.502.
        scores[i] = (output[0][i] & 0xFF) / 255.0f;
      }
    } else {
      float[][] output = new float[1][labels.size()];
      tflite.run(input, output);
      scores = output[0];
    }

    List<Recognition> results = new ArrayList<>();
    for (int i = 0; i < scores.length; i++) {
      results.add(new Recognition(labels.get(i), scores[i]));
    }
    // Highest confidence first; List.sort is stable, so equal scores keep label order.
    results.sort((a, b) -> Float.compare(b.getConfidence(), a.getConfidence()));
    // Copies at most the top ten into a new list; with fewer labels, all are returned.
    return new ArrayList<>(results.subList(0, Math.min(MAX_RESULTS, results.size())));
  }

  public int getImageSizeX() {
    return imageSizeX;
  }

  public int getImageSizeY() {
    return imageSizeY;
  }

  public void close() {
    // Frees the interpreter's native resources.
    tflite.close();
  }
}
