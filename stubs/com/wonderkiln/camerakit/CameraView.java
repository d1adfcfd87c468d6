// Stand-in for the CameraKit library (not served): a view that previews the back camera through
// Android's android.hardware.Camera and captures a JPEG still with takePicture. setFlash takes the
// values its callers pass: 1 flash on for the shot, 3 torch, anything else off.
package com.wonderkiln.camerakit;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import java.io.IOException;
import java.util.List;

public class CameraView extends TextureView implements TextureView.SurfaceTextureListener {
  private Camera camera;

  public CameraView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setSurfaceTextureListener(this);
  }

  public void start() {
    if (camera != null) {
      return;
    }
    try {
      camera = Camera.open();
    } catch (RuntimeException e) {
      Log.e("CameraView", "Camera cannot be opened: " + e);
    }
    if (camera != null) {
      // The screen is portrait, the sensor landscape.
      camera.setDisplayOrientation(90);
      if (isAvailable()) {
        startPreview(getSurfaceTexture());
      }
    }
  }

  public boolean isStarted() {
    return camera != null;
  }

  public void stop() {
    if (camera != null) {
      camera.stopPreview();
      camera.release();
      camera = null;
    }
  }

  public void setFlash(int flash) {
    if (camera == null) {
      return;
    }
    String mode = flash == 1 ? Camera.Parameters.FLASH_MODE_ON
        : flash == 3 ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
    Camera.Parameters parameters = camera.getParameters();
    List<String> modes = parameters.getSupportedFlashModes();
    if (modes != null && modes.contains(mode)) {
      parameters.setFlashMode(mode);
      camera.setParameters(parameters);
    }
  }

  public void captureImage(final CameraKitEventCallback<CameraKitImage> callback) {
    if (camera == null) {
      return;
    }
    camera.takePicture(null, null, (data, shot) -> {
      // takePicture stops the preview; it goes on for the next shot.
      shot.startPreview();
      callback.callback(new CameraKitImage(data));
    });
  }

  private void startPreview(SurfaceTexture texture) {
    try {
      camera.setPreviewTexture(texture);
      camera.startPreview();
    } catch (IOException e) {
      Log.e("CameraView", "Preview cannot start: " + e);
    }
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
    if (camera != null) {
      startPreview(texture);
    }
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {}

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
    if (camera != null) {
      camera.stopPreview();
    }
    return true;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
}
