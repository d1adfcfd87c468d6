/*
 * Shows a live preview with the android.hardware.Camera API inside an AutoFitTextureView and hands
 * preview frames to a caller-supplied PreviewCallback. newInstance stores the layout id and
 * desired preview size as arguments, onCreate reads them, onCreateView inflates the layout and
 * onViewCreated attaches the surface listener. The camera opens and the preview starts when the
 * texture becomes available, or in onResume if it already is. The camera closes in onPause or when
 * the texture is destroyed. setPreviewCallback has to be called before the camera opens, because
 * openCamera registers the callback.
 */
package my.tensorflow.lite.examples.classification;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.util.List;

import util.ImageUtils;
import logging.Logger;

import my.tensorflow.lite.examples.classification.customview.AutoFitTextureView;


public class LegacyCameraFragment extends Fragment {
    /**
     * Null whenever no camera is open; startPreview and closeCamera rely on that.
     */
    private Camera camera;
    private HandlerThread backgroundThread;
    private AutoFitTextureView textureView;
    private Size desiredSize;
    private int layoutId;
    private Camera.PreviewCallback previewCallback;
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;

    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    private static final Logger logger = new Logger();


    // Listener for SurfaceTexture in the TextureView
    private final TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture texture, int w, int h) {
                    // When the texture was not ready during onResume, the camera is opened here
                    // instead.
                    openCamera();
                    startPreview(texture);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int w, int h) {}

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                    // Returning true lets the TextureView release the SurfaceTexture itself; the
                    // camera is closed first so it no longer draws into it.
                    closeCamera();
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
            };

    // Factory method for creating an instance of this fragment
    public static LegacyCameraFragment newInstance(int layoutId, int desiredWidth, int desiredHeight) {
        // Arguments set in a Bundle survive fragment recreation, unlike constructor parameters.
        final LegacyCameraFragment fragment = new LegacyCameraFragment();
        final Bundle args = new Bundle();
        args.putInt("arg_layout", layoutId);
        args.putInt("arg_desired_width", desiredWidth);
        args.putInt("arg_desired_height", desiredHeight);
        fragment.setArguments(args);
        return fragment;
    }

    // Open the camera and set up parameters
    private void openCamera() {
        // Camera.open returns null when the device has no camera with this id and throws when
        // another app holds the camera; both are handled below.
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            List<String> focusModes = params.getSupportedFocusModes();
            // Continuous-picture focus is set only when the device lists it; otherwise the default
            // focus mode stays.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
            // Converts camera sizes to android.util.Size so CameraFragment.chooseOptimalSize can
            // pick one against the desired width and height.
            Size[] sizes = new Size[previewSizes.size()];
            int i = 0;
            for (Camera.Size s : previewSizes) {
                sizes[i++] = new Size(s.width, s.height);
            }

            Size optimalSize = CameraFragment.chooseOptimalSize(sizes, desiredSize.getWidth(), desiredSize.getHeight());
            params.setPreviewSize(optimalSize.getWidth(), optimalSize.getHeight());

            // The display is always turned 90 degrees, whatever the screen rotation.
            camera.setDisplayOrientation(90);
            camera.setParameters(params);
            // In buffered mode, frames are dropped when no queued buffer is free. Only one buffer
            // is queued below, so the callback must hand it back with addCallbackBuffer to keep
            // receiving frames.
            camera.setPreviewCallbackWithBuffer(previewCallback);

            // The size is read back after setParameters so the buffer and the aspect ratio match
            // the size the camera applied. Width and height are swapped for the 90-degree display:
            // a 640x480 preview sets the view ratio to 480:640.
            Camera.Size previewSize = camera.getParameters().getPreviewSize();
            camera.addCallbackBuffer(new byte[ImageUtils.getBufferSize(previewSize.height, previewSize.width)]);
            textureView.setAspectRatio(previewSize.height, previewSize.width);

        } else {
            // Without a camera the user sees a toast, and startPreview then does nothing.
            Toast.makeText(getActivity(), R.string.camera_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    // Start background thread
    private void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
    }

    // Start the camera preview
    private void startPreview(SurfaceTexture texture) {
        try {
            if (camera != null) {
                camera.setPreviewTexture(texture);
                camera.startPreview();
            }
        } catch (IOException e) {
            // A setPreviewTexture failure is logged and the preview stays off.
            Logger.logMessage("Error starting camera preview: " + e.getMessage());
        }
    }

    // Stop background thread
    private void stopBackgroundThread() {
        // quitSafely lets queued messages finish, and join waits for the thread to end. The field
        // is cleared only if the wait was not interrupted.
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
            backgroundThread = null;
        } catch (final InterruptedException e) {
            logger.logException(e, "Exception!");
        }
    }

    @Override
    public void onPause() {
        // The camera is closed before the thread stops and before super.onPause.
        closeCamera();
        stopBackgroundThread();
        super.onPause();
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            startBackgroundThread();
            // If the texture isn't ready yet, surfaceListener opens the camera once it is.
            if(textureView.isAvailable()){
                openCamera();
                startPreview(textureView.getSurfaceTexture());
            }
        } catch (Exception exception) {
            // Any exception here is only logged, so the fragment carries on without a preview.
            Log.e("Error LegacyCameraConnectionFragment OnResume l175", exception.getLocalizedMessage());
        }
    }

    public void setPreviewCallback(Camera.PreviewCallback callback) {
        this.previewCallback = callback;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        textureView = view.findViewById(R.id.texture);
        // The listener drives opening and closing, so it is attached as soon as the view exists.
        textureView.setSurfaceTextureListener(surfaceListener);
    }

    // Close the camera
    protected void closeCamera() {
        // Guarded and nulled, so the second call, from onPause or from texture destruction, does
        // nothing.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
    // Lifecycle - Activity created
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    // Lifecycle - Fragment created
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Missing keys give layout -1 and a 0x0 desired size; without arguments both fields
            // stay unset.
            layoutId = getArguments().getInt("arg_layout", -1);
            desiredSize = new Size(
                    getArguments().getInt("arg_desired_width", 0),
                    getArguments().getInt("arg_desired_height", 0)
            );
        }
    }
    // Lifecycle - Create view for the fragment
    @Override
    public View onCreateView (
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // layoutId comes from the arguments read in onCreate, which runs before this.
        return inflater.inflate(layoutId, container, false);
    }
}
