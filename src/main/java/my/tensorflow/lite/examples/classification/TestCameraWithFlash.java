/*
 * Camera screen that takes a photo, crops it to a 4:3 frame, rotates it and hands it on through
 * static fields, then starts ClassifierActivity with the extra "*" set to "FlashEval". With the
 * double-shot switch on, the first capture is kept in CameraActivity.scanbitmap and the second is
 * merged with it through CameraActivity.combineImages. The static
 * CameraActivity.first_scan_pending flag tracks which shot comes next, even across activity
 * instances. While the screen is open, GPS fixes are copied into CameraActivity.position, and the
 * sensors and camera are started and stopped with the lifecycle. The double-shot and flash choices
 * are kept in the shared "sharedPrefs" file.
 */
package my.tensorflow.lite.examples.classification;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Switch;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.wonderkiln.camerakit.CameraKitEventCallback;
import com.wonderkiln.camerakit.CameraKitImage;
import com.wonderkiln.camerakit.CameraView;

import logging.Logger;

public class TestCameraWithFlash extends BackPressActivity {
    // CameraView View
    private CameraView cameraView;
    // Variables
    public float[] gravity = null;
    public float[] geomagnetic = null;
    /**
     * Starts true, so the first tap on the flash button takes the branch that leaves for
     * ClassifierActivity in "Scan" mode. Each tap flips it.
     */
    boolean flashOn = true;
    private static final Logger logger = new Logger();
    // Buttons & Switches
    private Button recordButton;
    private ImageButton flashButton;
    private Switch doubleShotSwitch;
    // Sensors
    private SensorManager sensorManager;
    private Sensor accelerometer, magnetometer;
    /**
     * Mirrors the switch. It is set in onCreate and on each toggle, and the capture callback reads
     * it to choose a branch.
     */
    private boolean isDoubleShot;
    /**
     * Registered with the sensor manager only when it is non-null.
     */
    SensorEventListener sensorListener;
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Runtime permission check for this app; every location path is gated on the fine-location
     * result.
     */
    private boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The capture runs asynchronously, and the callback crops, rotates and routes the picture. Any
     * exception inside the callback is only logged, so no screen is started and the button label
     * stays as it was.
     */
    private void onCaptureClicked(View view) {
        cameraView.setFlash(1);
        cameraView.captureImage(new CameraKitEventCallback<CameraKitImage>() {
            @Override
            public void callback(CameraKitImage photo) {

                try {

                    // Check screen orientation and respective crop to 4:3
                    Bitmap origin = photo.getBitmap();

                    int width = origin.getWidth();
                    int height = origin.getHeight();
                    // Rows to trim from the top and bottom so a portrait frame becomes 3:4.
                    // Example: 1080 x 1920 gives 1080 * 4 / 3 = 1440, so yOffset = (1920 - 1440) /
                    // 2 = 240 and the crop is 1080 x 1440. If a portrait frame is wider than 3:4,
                    // the offset is negative and createBitmap throws into the catch below.
                    final int yOffset = (height - (width * 4 / 3)) / 2;
                    Bitmap shot = null;
                    Matrix matrix;
                    if (height > width) {
                        shot = Bitmap.createBitmap(origin, 0, yOffset, origin.getWidth(), origin.getHeight() - yOffset * 2);
                        matrix = new Matrix();
                        // Rotating Bitmap
                        matrix.postRotate(270);
                        // Rotating by 270 degrees turns the cropped 1080 x 1440 portrait into a
                        // 1440 x 1080 bitmap; the final true turns on filtering while resampling.
                        shot = Bitmap.createBitmap(shot, 0, 0, shot.getWidth(), shot.getHeight(), matrix, true);
                    } else {
                        // Columns to trim from each side for a 4:3 landscape frame. Example: 1920
                        // x 1080 gives 1080 * 4 / 3 = 1440 and xOffset = 240, so the crop is 1440
                        // x 1080. If the frame is narrower than 4:3, the offset is negative and
                        // createBitmap throws into the catch below.
                        final int xOffset = (width - (height * 4 / 3)) / 2;
                        shot = Bitmap.createBitmap(origin, xOffset, 0, Math.max(origin.getWidth() - xOffset * 2, 0), origin.getHeight());
                        matrix = new Matrix();
                        // Rotating Bitmap
                        matrix.postRotate(180);
                        // Landscape frames are turned 180 degrees and keep their 4:3 shape.
                        shot = Bitmap.createBitmap(shot, 0, 0, shot.getWidth(), shot.getHeight(), matrix, true);
                    }

                    // In case of Double Shot flag active check which one is left
                    if (isDoubleShot && CameraActivity.first_scan_pending) {
                        // Update Front End Logic
                        recordButton.setText(getString(R.string.second_scan));
                        // Keep the first shot for later combination
                        SplashActivity.splashBitmap = shot;
                        // First of two shots. The image is parked in static fields, and the
                        // pending flag is cleared so the next capture takes the combine branch.
                        // The camera keeps running for the second shot.
                        CameraActivity.scanbitmap = shot;
                        CameraActivity.first_scan_pending = false;
                        cameraView.setFlash(3);
                    } else if (isDoubleShot && !CameraActivity.first_scan_pending) {
                        // Second shot: the new image is merged with the stored first one.
                        // CameraActivity.orientation is set to 2 and copied into scanOrientation
                        // before the same hand-off as a single shot.
                        SplashActivity.splashBitmap = CameraActivity.combineImages(shot, CameraActivity.scanbitmap);
                        CameraActivity.orientation = 2;
                        CameraActivity.scanOrientation = CameraActivity.orientation;
                        // The camera is stopped before leaving so it is not held open behind
                        // ClassifierActivity. CLEAR_TOP finishes any activities above an existing
                        // ClassifierActivity in the task instead of stacking a new copy on top of
                        // them.
                        cameraView.stop();
                        Intent intent = new Intent(getBaseContext(), ClassifierActivity.class);
                        intent.putExtra("*", "FlashEval");
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else {
                        // Single-shot mode: the cropped image goes straight to the hand-off, and
                        // scanbitmap and the pending flag are left untouched.
                        SplashActivity.splashBitmap = shot;
                        CameraActivity.scanOrientation = CameraActivity.orientation;
                        cameraView.stop();
                        Intent intent = new Intent(getBaseContext(), ClassifierActivity.class);
                        intent.putExtra("*", "FlashEval");
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Start ClassifierActivity
                        startActivity(intent);
                    }



                } catch (Exception e) {
                    Log.e("TestCameraWithFlash OnPictureTaken l1533", e.getLocalizedMessage());
                }

            }

        });
    }

    private void startLocationUpdates() {
        // Without fine-location permission nothing is registered. Otherwise GPS updates arrive at
        // most every 3000 ms, and only after a move of 10 m or more.
        if(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            logger.info("Location manager started");
            if (locationManager != null && locationListener != null) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // No location permission granted
                    return;
                }
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 10, locationListener);
            }
        }
    }

    private void stopLocationUpdates() {

        // Removing a listener that is not registered does nothing, so handleBack, requestLocation
        // and onDestroy can each call this in any order.
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }

    }

    /**
     * A back press stops GPS updates and starts LandingPage with CLEAR_TOP. The camera and sensors
     * are released afterwards by onPause and onStop.
     */
    @Override
    protected void handleBack() {
        // Release GPS listener
        stopLocationUpdates();
        // Route back to the landing page
        Intent intent = new Intent(getBaseContext(), LandingPage.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void onDoubleShotToggled() {
        // The switch state is read first. When double scan is locked, the new state is neither
        // saved nor shown on the label, so "double_shot_active" keeps its previous value and the
        // ad screen is started instead.
        isDoubleShot = doubleShotSwitch.isChecked();
        if (AdHelper.isDoubleScanUnlocked()) {
            saveBooleanPref("double_shot_active", isDoubleShot);
            updateScanLabel();
        } else {
            Intent intent = new Intent(this, AdForDoubleScanActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Start AdForDoubleScanActivity
            startActivity(intent);
        }
    }

    public void updateScanLabel() {
        // The mode comes from CameraActivity.getDoubleShotMode, fed with the saved double-shot
        // preference and the pending flag. Mode 0 sets the flag to true and labels the first scan,
        // mode 1 clears it and labels the second scan, and any other value shows the Unfreeze
        // label. The mode is computed again for the second comparison.
        if (CameraActivity.getDoubleShotMode(isDoubleShotActive("double_shot_active"), CameraActivity.first_scan_pending) == 0) {
            CameraActivity.first_scan_pending = true;
            recordButton.setText(getString(R.string.first_scan));
        } else if (CameraActivity.getDoubleShotMode(isDoubleShotActive("double_shot_active"), CameraActivity.first_scan_pending) == 1) {
            CameraActivity.first_scan_pending = false;
            recordButton.setText(getString(R.string.second_scan));
        } else {
            recordButton.setText(getString(R.string.Unfreeze));
        }
    }

    /**
     * Registers a fresh listener that writes the latitude and longitude of each GPS fix into
     * CameraActivity.position[0] and [1]. Nothing happens without fine-location permission. The
     * local manager hides the field of the same name but comes from the same LOCATION_SERVICE,
     * which is why the field's listener is removed before the new one is assigned.
     */
    void requestLocation() {
        // Prior to usage switch on GPS in phone settings, else no info is gained.
        LocationManager locationManager;
        if(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            logger.info("location manager started");
            locationManager = (LocationManager)
                    getSystemService(Context.LOCATION_SERVICE);
            // The listener replaces the one onCreate registered, so onDestroy can remove it.
            stopLocationUpdates();
            locationListener = new LocationUpdateListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (location != null) {
                        CameraActivity.position[0] = location.getLatitude();
                        CameraActivity.position[1] = location.getLongitude();
                        logger.info("Position " + "Lati" + Double.toString(CameraActivity.position[0]) +
                                " Longi" + Double.toString(CameraActivity.position[1]));
                    }
                }
            };
            // Register the listener with the Location Manager to receive location updates
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 10, locationListener);
        }
    }

    // Activity life cycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The location listener is built and started before the layout is set. requestLocation at
        // the end of onCreate removes it and registers a new one in its place.
        locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationUpdateListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location != null) {
                    CameraActivity.position[0] = location.getLatitude();
                    CameraActivity.position[1] = location.getLongitude();
                    logger.info("Position " + "Lati" + Double.toString(CameraActivity.position[0]) +
                            " Longi" + Double.toString(CameraActivity.position[1]));
                }
            }
        };
        startLocationUpdates();
        setContentView(R.layout.activity_test_camera_with_flash);
        flashButton = findViewById(R.id.flash);
        recordButton = findViewById(R.id.recbutton);
        // Double Shot toggle button init
        doubleShotSwitch = findViewById(R.id.double_shot);
        // Set the state of the slide in setting button correctly and assign it to boolean isDoubleShot
        doubleShotSwitch.setChecked(isDoubleShotActive("double_shot_active"));
        // The switch starts from the saved "double_shot_active" preference, which reads as false
        // when none is stored.
        isDoubleShot = doubleShotSwitch.isChecked();
        // Adjust scan button info
        if (isDoubleShotActive("double_shot_active") && CameraActivity.first_scan_pending) {
            // With double shot on, the label follows the static pending flag, so a first shot
            // taken before leaving this screen still shows the second-scan label on return. With
            // double shot off, the layout's own label stays.
            recordButton.setText(getString(R.string.first_scan));
        } else if (isDoubleShotActive("double_shot_active") && !CameraActivity.first_scan_pending) {
            recordButton.setText(getString(R.string.second_scan));
        }
        // Init CameraView Instance
        cameraView = findViewById(R.id.camera);
        // Confirm camera is correctly started (attach a listener trigger to the layout and log width & height)
        cameraView.start();

        // After a successful start, a one-time layout listener logs the view's size after the
        // first layout pass, removing itself so later passes do not log again. If the start
        // failed, the camera is stopped and started once more.
        if(cameraView.isStarted()) {
            logger.info("Camera view is properly started");
            // Implement listener
            ViewTreeObserver vto = cameraView.getViewTreeObserver();
            // Create a OnGlobalLayoutListener instance
            ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    cameraView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    logger.info("Camera view width: " + cameraView.getWidth());
                    logger.info("Camera view height: " + cameraView.getHeight());
                }
            };
            // Register the OnGlobalLayoutListener
            vto.addOnGlobalLayoutListener(onGlobalLayoutListener);
        } else {
            logger.warn("Camera view is not properly started");
            cameraView.stop();
            cameraView.start();
        }
        cameraView.setFlash(3);
        // Bind toggle to on/off


        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){

                // While flashOn is true, a tap stores "flash_on" as false and starts
                // ClassifierActivity with "*" set to "Scan". Otherwise the flash mode is set twice
                // and the icon is swapped. The flag flips after either branch.
                if (flashOn) {
                    saveBooleanPref("flash_on", false);
                    CameraActivity.scanOrientation = CameraActivity.orientation;
                    Intent intent = new Intent(getBaseContext(), ClassifierActivity.class);
                    intent.putExtra("*", "Scan");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                } else {
                    cameraView.setFlash(1);
                    cameraView.setFlash(3);
                    // Swap flash icon in scanner
                    flashButton.setBackgroundResource(R.drawable.ic_baseline_flash_on_24);
                }
                flashOn = !flashOn;
            }
        });

        // Setup listener for Button
        recordButton.setOnClickListener(this::onCaptureClicked);

        // Setup listener to watch for user input (enabling over drag)
        doubleShotSwitch.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                // Drag events and clicks both go to the same toggle handler; returning true
                // accepts every drag event.
                onDoubleShotToggled();
                return true;
            }
        });
        // Setup listener over normal click
        doubleShotSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDoubleShotToggled();
            }
        });
        // Start location manager to setup listener for location changes
        requestLocation();

    }

    @Override
    public void onDestroy() {
        // GPS updates and sensors are stopped before the base teardown. The camera is stopped
        // after it, with a null check in case the activity is destroyed before the camera view was
        // found.
        logger.info("onDestroy " + this);
        stopLocationUpdates();
        unregisterSensors();
        super.onDestroy();
        if (cameraView != null) {
            cameraView.stop();
        }

    }

    @Override
    protected void onPause() {
        // The camera is released on every pause and restarted in onResume, so it is open only
        // while the screen is in the foreground.
        if (cameraView != null) {
            cameraView.stop();
        }
        unregisterSensors();
        super.onPause();
    }

    @Override
    public void onResume() {
        logger.info("onResume " + this);
        // The sensor service and sensors are looked up again on each resume, because
        // unregisterSensors clears the sensor references.
        registerSensors();
        super.onResume();
        if (cameraView != null) {
            cameraView.start();
        }
    }

    @Override
    public void onStart() {

        // sensorManager is still null on the first start, since registerSensors sets it first. On
        // later starts the same listener is registered here and again by registerSensors.
        if (sensorManager != null) {
            // Register listener
            sensorManager.registerListener(sensorListener, accelerometer,
                    SensorManager.SENSOR_DELAY_NORMAL);

            sensorManager.registerListener(sensorListener, magnetometer,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
        logger.info("onStart " + this);
        registerSensors();
        super.onStart();

    }

    @Override
    public void onStop() {
        logger.info("onStop " + this);
        unregisterSensors();
        super.onStop();
        if (cameraView != null) {
            cameraView.stop();
        }

    }

    // Helper methods
    public boolean isDoubleShotActive(String prefName) {
        // Returns any boolean key from the shared "sharedPrefs" file, or false when the key is
        // missing.
        SharedPreferences sharedPrefs = this.getSharedPreferences
                (
                        "sharedPrefs", MODE_PRIVATE);
        return sharedPrefs.getBoolean(prefName, false);
    }
    public void saveBooleanPref(String prefName, boolean value) {
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // a read right after it sees the new value.
        SharedPreferences sp = this.getSharedPreferences("sharedPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(prefName, value);
        editor.apply();
    }


    public void registerSensors() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            // take the first sensor of accelerometer
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // take the first sensor of geomagnetic
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            // Register listener
            if (sensorListener != null) {
                sensorManager.registerListener(sensorListener, accelerometer,
                        SensorManager.SENSOR_DELAY_NORMAL);

                sensorManager.registerListener(sensorListener, magnetometer,
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
        }

    }

    // Unregister the sensors to save the battery
    public void unregisterSensors() {
        // The sensor references are cleared only when a listener was set; registerSensors looks
        // them up again on the next resume.
        if (sensorManager != null) {
            if (sensorListener != null) {
                sensorManager.unregisterListener(sensorListener);
                accelerometer = magnetometer = null;
            }
        }
    }

}
