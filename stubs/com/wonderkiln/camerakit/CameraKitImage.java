// Stand-in for the CameraKit library (not served): a captured JPEG still.
package com.wonderkiln.camerakit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class CameraKitImage {
  private final byte[] jpeg;

  public CameraKitImage(byte[] jpeg) {
    this.jpeg = jpeg;
  }

  public Bitmap getBitmap() {
    return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
  }
}
