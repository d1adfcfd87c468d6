package my.tensorflow.lite.examples.classification;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Keeps the shared scan position up to date with each location fix, so saved and uploaded
 * findings carry where they were made.
 */
public class LocationUpdateListener implements LocationListener {

  @Override
  public void onLocationChanged(Location location) {
    if (location != null) {
      CameraActivity.position[0] = location.getLatitude();
      CameraActivity.position[1] = location.getLongitude();
    }
  }

  // Declared for Android versions before 11, where these have no default.
  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {}

  @Override
  public void onProviderEnabled(String provider) {}

  @Override
  public void onProviderDisabled(String provider) {}
}
