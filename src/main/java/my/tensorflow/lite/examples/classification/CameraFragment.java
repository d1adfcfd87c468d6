/*
 * Shows a live camera2 preview from one camera and feeds the same frames to an image listener for
 * analysis. onResume starts a background handler thread and opens the camera either at once or
 * when the texture surface becomes available. Once the device opens, startPreview builds one
 * capture session that writes to both the texture and a YUV ImageReader. The device, session and
 * reader are shared fields set by background callbacks and released by closeCamera in onPause
 * before the thread stops. newInstance supplies the listeners, and setCamera must be called before
 * onResume opens the camera.
 */
package my.tensorflow.lite.examples.classification;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Arrays;

import my.tensorflow.lite.examples.classification.customview.AutoFitTextureView;

/**
 * Shows the camera2 preview of one camera in the layout's AutoFitTextureView and hands every
 * YUV_420_888 frame to the image listener. The chosen preview size and the sensor orientation are
 * reported to the size listener before the camera opens.
 */
public class CameraFragment extends Fragment {
  // Smaller previews give the classifier too little detail.
  private static final int MINIMUM_PREVIEW_SIZE = 320;

  /**
   * onSizeChosen gets the chosen preview size and the sensor orientation in degrees, or 0 when the
   * camera does not report one.
   */
  public interface OnPreviewSizeListener {
    void onSizeChosen(Size size, int rotation);
  }

  private OnPreviewSizeListener sizeListener;
  private ImageReader.OnImageAvailableListener imageListener;
  private int layoutId;
  private Size desiredSize;
  private String cameraId;
  private AutoFitTextureView textureView;
  private Size previewSize;
  private CameraDevice cameraDevice;
  private CameraCaptureSession captureSession;
  private ImageReader previewReader;
  private HandlerThread backgroundThread;
  private Handler backgroundHandler;

  /**
   * The fields are assigned directly on the new instance rather than through fragment arguments.
   */
  public static CameraFragment newInstance(OnPreviewSizeListener sizeListener,
      ImageReader.OnImageAvailableListener imageListener, int layoutId, Size desiredSize) {
    CameraFragment fragment = new CameraFragment();
    fragment.sizeListener = sizeListener;
    fragment.imageListener = imageListener;
    fragment.layoutId = layoutId;
    fragment.desiredSize = desiredSize;
    return fragment;
  }

  public void setCamera(String cameraId) {
    this.cameraId = cameraId;
  }

  /**
   * Returns the desired size when offered; otherwise the smallest offered size whose sides both
   * reach the desired size's shorter side (at least MINIMUM_PREVIEW_SIZE); otherwise the first
   * size offered.
   */
  public static Size chooseOptimalSize(Size[] choices, int width, int height) {
    // Example: for a desired size of 640x480, minSize is max(480, 320) = 480. From 1280x720,
    // 800x600 and 320x240, both larger sizes qualify, and 800x600 wins with area 480000 against
    // 921600. The long casts keep the area products from overflowing int.
    final int minSize = Math.max(Math.min(width, height), MINIMUM_PREVIEW_SIZE);
    Size best = null;
    for (Size option : choices) {
      if (option.getWidth() == width && option.getHeight() == height) {
        return option;
      }
      if (option.getWidth() >= minSize && option.getHeight() >= minSize
          && (best == null || (long) option.getWidth() * option.getHeight() < (long) best.getWidth() * best.getHeight())) {
        best = option;
      }
    }
    // With nothing at least minSize on both sides, the first offered size is used even if it is
    // small, so choices must not be empty.
    return best != null ? best : choices[0];
  }

  /**
   * Only availability matters, because it is the point at which the camera can open. Returning
   * true from onSurfaceTextureDestroyed lets the view release the SurfaceTexture itself.
   */
  private final TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
      openCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {}

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
      return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
  };

  /**
   * These callbacks run on backgroundHandler. Nulling cameraDevice on disconnect or error makes
   * closeCamera skip it and makes a pending onConfigured return early.
   */
  private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
    @Override
    public void onOpened(CameraDevice camera) {
      cameraDevice = camera;
      startPreview();
    }

    @Override
    public void onDisconnected(CameraDevice camera) {
      camera.close();
      cameraDevice = null;
    }

    @Override
    public void onError(CameraDevice camera, int error) {
      camera.close();
      cameraDevice = null;
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(layoutId, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    textureView = view.findViewById(R.id.texture);
  }

  @Override
  public void onResume() {
    super.onResume();
    // A new thread is made on each resume because onPause quits the previous one. It must exist
    // before openCamera, which passes backgroundHandler to the camera service.
    backgroundThread = new HandlerThread("ImageListener");
    backgroundThread.start();
    backgroundHandler = new Handler(backgroundThread.getLooper());
    // Once the surface exists its listener does not fire again.
    if (textureView.isAvailable()) {
      openCamera();
    } else {
      textureView.setSurfaceTextureListener(surfaceListener);
    }
  }

  @Override
  public void onPause() {
    // The camera is closed first so no new callbacks are posted. join then waits until the looper
    // has finished any image listener work already queued.
    closeCamera();
    backgroundThread.quitSafely();
    try {
      backgroundThread.join();
    } catch (InterruptedException e) {
      Log.e("CameraFragment onPause", e.toString());
    }
    backgroundThread = null;
    backgroundHandler = null;
    super.onPause();
  }

  private void openCamera() {
    CameraManager manager = (CameraManager) requireActivity().getSystemService(Context.CAMERA_SERVICE);
    try {
      CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
      StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
      Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
      // The sizes offered for SurfaceTexture output are searched for the one nearest desiredSize.
      previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), desiredSize.getWidth(), desiredSize.getHeight());
      // The sensor is landscape, so a portrait screen shows the preview turned by 90 degrees.
      if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
      } else {
        textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
      }
      // A missing SENSOR_ORIENTATION is reported as 0.
      sizeListener.onSizeChosen(previewSize, sensorOrientation == null ? 0 : sensorOrientation);
      manager.openCamera(cameraId, stateCallback, backgroundHandler);
    } catch (CameraAccessException | SecurityException e) {
      Log.e("CameraFragment openCamera", e.toString());
      Toast.makeText(getActivity(), R.string.camera_unavailable, Toast.LENGTH_LONG).show();
    }
  }

  private void startPreview() {
    try {
      SurfaceTexture texture = textureView.getSurfaceTexture();
      // The texture buffer is set to previewSize so the on-screen frames match the size handed to
      // the size listener.
      texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
      Surface surface = new Surface(texture);
      // With maxImages 2, at most two frames can be held at once, so the image listener must close
      // each image it acquires.
      previewReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
      previewReader.setOnImageAvailableListener(imageListener, backgroundHandler);

      // Both surfaces are request targets, so every preview frame goes to the screen and to the
      // reader. Every target must also be in the session's surface list below.
      final CaptureRequest.Builder request = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
      request.addTarget(surface);
      request.addTarget(previewReader.getSurface());
      request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

      cameraDevice.createCaptureSession(Arrays.asList(surface, previewReader.getSurface()),
          new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) {
              // The device may have closed or disconnected while the session was being configured.
              // Starting a request on it then would fail.
              if (cameraDevice == null) {
                return;
              }
              captureSession = session;
              try {
                // The request repeats until the session closes. No per-capture callback is needed
                // because frames arrive through the reader.
                session.setRepeatingRequest(request.build(), null, backgroundHandler);
              } catch (CameraAccessException e) {
                Log.e("CameraFragment onConfigured", e.toString());
              }
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession session) {
              Log.e("CameraFragment", "Preview session could not be configured");
            }
          }, backgroundHandler);
    } catch (CameraAccessException e) {
      Log.e("CameraFragment startPreview", e.toString());
    }
  }

  private void closeCamera() {
    // The session closes before its device, and the reader closes last, after the camera stops
    // writing to it. Each field is nulled so a repeated call does nothing.
    if (captureSession != null) {
      captureSession.close();
      captureSession = null;
    }
    if (cameraDevice != null) {
      cameraDevice.close();
      cameraDevice = null;
    }
    if (previewReader != null) {
      previewReader.close();
      previewReader = null;
    }
  }
}
