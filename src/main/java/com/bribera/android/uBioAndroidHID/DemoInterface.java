package com.bribera.android.uBioAndroidHID;

/**
 * Implemented by DemoCustomHID; ActivityMain uses isConnected and close.
 */
public interface DemoInterface {
  boolean isConnected(); // Whether the device is connected (true) or not (false).
  String getDeviceTitle(); // Title describing the device
  void toggleLEDs(); // Requests an LED toggle
  void close(); // Must be called when closing the demo class (on unplugging the device, or when ActivityMain pauses)
}
