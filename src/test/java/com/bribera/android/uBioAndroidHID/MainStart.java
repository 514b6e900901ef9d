/*
 * Runs the app the way Android does when the uBio device is plugged in: it plugs a device with the
 * uBio ids into Robolectric, queues the reports given in the reports system property, and starts
 * whichever activity the manifest registers for the USB attach intent. After the worker has stored
 * every report, it prints the connection status and the held segments. It then unplugs the device
 * and prints the latest toast and the status again.
 */
package com.bribera.android.uBioAndroidHID;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import java.util.HexFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Android's part, as when the device is plugged in. Run it with
 * mvn -q test -Dtest=MainStart -Dreports=02010203040506,01070809 (hex bytes from byte 0, one
 * report a comma).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UBioDevice.class)
public class MainStart {
  @Test
  public void start() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    UsbDevice device = UBioDevice.plugIn(app, 1240, 63);
    String[] reports = System.getProperty("reports", "").split(",");
    for (String report : reports) UBioDevice.queue(HexFormat.of().parseHex(report));

    Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        .setPackage(app.getPackageName()).putExtra(UsbManager.EXTRA_DEVICE, device);
    // Looks the activity up through the attach intent filter instead of naming it, so the run
    // starts the class Android would start. The cast below fails if that class is not an
    // ActivityMain.
    String main = app.getPackageManager().resolveActivity(attached, 0).activityInfo.name;
    // setClassName makes the intent explicit while it keeps the device extra, so the activity is
    // created, started and resumed with the same intent a real attach delivers.
    ActivityMain activity = (ActivityMain) Robolectric.buildActivity(
        Class.forName(main).asSubclass(Activity.class), attached.setClassName(app, main))
        .setup().get();
    // The worker asks for the next report only once it has stored the one before.
    while (UBioDevice.requests.get() <= reports.length) Thread.sleep(10);

    System.out.println("hidStatus() = " + activity.hidStatus());
    StringBuilder segments = new StringBuilder();
    // hidData[0] is the segment count and each segment is three bytes from index 1. A space goes
    // before every third byte, so a count of 2 prints six bytes in two groups of three.
    for (int i = 0; i < DemoCustomHID.hidData[0] * 3; i++) {
      segments.append(i % 3 == 0 ? " " : "")
          .append(String.format("%02x", DemoCustomHID.hidData[1 + i]));
    }
    System.out.println("segments (" + DemoCustomHID.hidData[0] + "):" + segments);

    UBioDevice.unplug(app, device);
    // The DETACHED broadcast is delivered on the main looper, so it must be idled before the toast
    // and the status can show the unplug.
    ShadowLooper.shadowMainLooper().idle();
    System.out.println("toast: \"" + ShadowToast.getTextOfLatestToast() + "\"");
    System.out.println("hidStatus() = " + activity.hidStatus());
  }
}
