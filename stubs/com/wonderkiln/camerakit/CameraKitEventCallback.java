// Stand-in for the CameraKit library (not served): the callback that receives a captured image.
package com.wonderkiln.camerakit;

public interface CameraKitEventCallback<T> {
  void callback(T event);
}
