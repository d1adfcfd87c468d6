// Stand-in for the TensorFlow Lite interpreter: the served native runtime cannot load on this machine.
// The model file is a placeholder whose text names the input ("input 1 224 224 3 FLOAT32" or UINT8).
// run() scores each output class by how close the image's pixels lie to a colour of its own (class i of n
// takes hue i/n of the colour wheel, odd classes a darker shade), so different images rank differently.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class Interpreter implements AutoCloseable {

  /** Accepted and left unused: the stand-in runs on the calling thread, on the CPU. */
  public static class Options {
    public Options setNumThreads(int numThreads) {
      return this;
    }

    public Options setUseNNAPI(boolean useNNAPI) {
      return this;
    }
  }

  private final int[] inputShape = new int[4];
  private final boolean uint8;

  public Interpreter(ByteBuffer model, Options options) {
    byte[] bytes = new byte[model.remaining()];
    model.duplicate().get(bytes);
    String[] words = new String(bytes, StandardCharsets.US_ASCII).trim().split("\\s+");
    int at = -1;
    for (int i = 0; i < words.length; i++) {
      if (words[i].equals("input")) at = i;
    }
    if (at < 0 || at + 5 >= words.length) {
      throw new IllegalArgumentException("The model is not a valid model file: no input description");
    }
    for (int i = 0; i < 4; i++) {
      inputShape[i] = Integer.parseInt(words[at + 1 + i]);
    }
    uint8 = words[at + 5].equals("UINT8");
  }

  public Tensor getInputTensor(int inputIndex) {
    return inputShape::clone;
  }

  public void run(Object input, Object output) {
    ByteBuffer in = ((ByteBuffer) input).duplicate().order(((ByteBuffer) input).order());
    int pixels = inputShape[1] * inputShape[2];
    int classes = output instanceof float[][] ? ((float[][]) output)[0].length : ((byte[][]) output)[0].length;
    float[][] colours = new float[classes][];
    for (int c = 0; c < classes; c++) {
      colours[c] = classColour(c, classes);
    }
    float[] scores = new float[classes];
    float[] rgb = new float[3];
    for (int p = 0; p < pixels; p++) {
      for (int k = 0; k < 3; k++) {
        // Both input types are brought back to 0..1.
        rgb[k] = uint8 ? (in.get() & 0xFF) / 255f : (in.getFloat() + 1f) / 2f;
      }
      for (int c = 0; c < classes; c++) {
        float dr = rgb[0] - colours[c][0], dg = rgb[1] - colours[c][1], db = rgb[2] - colours[c][2];
        scores[c] += (float) Math.exp(-(dr * dr + dg * dg + db * db) / 0.1f);
      }
    }
    float sum = 0f;
    for (float s : scores) sum += s;
    for (int c = 0; c < classes; c++) {
      float score = sum > 0f ? scores[c] / sum : 1f / classes;
      if (output instanceof float[][]) {
        ((float[][]) output)[0][c] = score;
      } else {
        ((byte[][]) output)[0][c] = (byte) Math.round(score * 255f);
      }
    }
  }

  private static float[] classColour(int c, int classes) {
    float h = 6f * c / classes;
    int sector = (int) h;
    float f = h - sector;
    float[] rgb;
    switch (sector) {
      case 0: rgb = new float[] {1f, f, 0f}; break;
      case 1: rgb = new float[] {1f - f, 1f, 0f}; break;
      case 2: rgb = new float[] {0f, 1f, f}; break;
      case 3: rgb = new float[] {0f, 1f - f, 1f}; break;
      case 4: rgb = new float[] {f, 0f, 1f}; break;
      default: rgb = new float[] {1f, 0f, 1f - f}; break;
    }
    if (c % 2 == 1) {
      for (int k = 0; k < 3; k++) rgb[k] *= 0.5f;
    }
    return rgb;
  }

  @Override
  public void close() {}
}
