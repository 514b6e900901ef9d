/*
 * Maps a USB device to its driver: only vendor 1240, product 63 gets a DemoCustomHID, which opens
 * and claims the device; any other device yields null.
 */
package com.bribera.android.uBioAndroidHID;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;

public abstract class Demo implements DemoInterface {
  static Demo loadDemo(Context context, UsbDevice device, Handler handler) {
    // Only the uBio device (VID 1240, PID 63) is supported
    if (device.getVendorId() == 1240 && device.getProductId() == 63) {
      return new DemoCustomHID(context, device, handler);
    } else {
      return null;
    }
  }
}
