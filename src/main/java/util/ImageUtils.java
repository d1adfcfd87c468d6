package util;

/**
 * Converts camera frames in YUV 4:2:0 to ARGB_8888 pixels, with the BT.601 video-range formulas.
 */
public class ImageUtils {

  // Largest channel value before the final shift: 255 << 10, rounded up to the next power of two.
  private static final int MAX_CHANNEL_VALUE = 262143;

  /** Bytes of one NV21 frame: a full-size luma plane and one V/U pair per 2x2 block. */
  public static int getBufferSize(final int width, final int height) {
    final int uvWidth = (width + 1) / 2;
    final int uvHeight = (height + 1) / 2;
    return width * height + uvWidth * uvHeight * 2;
  }

  /** NV21, as the legacy camera delivers it: luma rows, then interleaved V,U rows. */
  public static void convertYuv420SpToArgb8888(byte[] input, int width, int height, int[] output) {
    final int frameSize = width * height;
    for (int j = 0; j < height; j++) {
      final int uvRow = frameSize + (j >> 1) * width;
      for (int i = 0; i < width; i++) {
        final int uvIndex = uvRow + (i & ~1);
        output[j * width + i] = yuvToArgb(0xFF & input[j * width + i], 0xFF & input[uvIndex + 1], 0xFF & input[uvIndex]);
      }
    }
  }

  /** Three planes with their own strides, as camera2's YUV_420_888 images deliver them. */
  public static void convertYuv420ToArgb8888(byte[] yData, byte[] uData, byte[] vData, int width, int height,
      int yRowStride, int uvRowStride, int uvPixelStride, int[] out) {
    int index = 0;
    for (int j = 0; j < height; j++) {
      final int yRow = yRowStride * j;
      final int uvRow = uvRowStride * (j >> 1);
      for (int i = 0; i < width; i++) {
        final int uvOffset = uvRow + (i >> 1) * uvPixelStride;
        out[index++] = yuvToArgb(0xFF & yData[yRow + i], 0xFF & uData[uvOffset], 0xFF & vData[uvOffset]);
      }
    }
  }

  // Fixed point with 10 fractional bits: R = 1.164(Y-16) + 1.596(V-128),
  // G = 1.164(Y-16) - 0.813(V-128) - 0.391(U-128), B = 1.164(Y-16) + 2.018(U-128).
  private static int yuvToArgb(int y, int u, int v) {
    y = Math.max(y - 16, 0);
    u -= 128;
    v -= 128;
    final int luma = 1192 * y;
    int r = luma + 1634 * v;
    int g = luma - 833 * v - 400 * u;
    int b = luma + 2066 * u;
    r = Math.min(Math.max(r, 0), MAX_CHANNEL_VALUE);
    g = Math.min(Math.max(g, 0), MAX_CHANNEL_VALUE);
    b = Math.min(Math.max(b, 0), MAX_CHANNEL_VALUE);
    return 0xFF000000 | ((r << 6) & 0xFF0000) | ((g >> 2) & 0xFF00) | ((b >> 10) & 0xFF);
  }
}
