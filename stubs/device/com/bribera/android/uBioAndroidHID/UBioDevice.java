/*
 * Stand-in for the uBio USB device (VID 1240, PID 63), for runs under Robolectric only; it is not
 * the device. A shadow of UsbDeviceConnection (register it with @Config(shadows = ...)): each
 * one-byte '7' request on the OUT endpoint is answered on the IN endpoint with the next queued
 * 64-byte report (byte 0 the segment count, then 3 bytes a segment). While none is queued, an IN
 * transfer waits up to its timeout and returns -1, as a device that has not answered.
 */
package com.bribera.android.uBioAndroidHID;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class UBioDevice {
  public static final LinkedBlockingQueue<byte[]> reports = new LinkedBlockingQueue<>();
  private static final Semaphore asked = new Semaphore(0);
  public static final AtomicInteger requests = new AtomicInteger();
  public static volatile boolean released;
  public static volatile boolean closed;

  public static void reset() {
    reports.clear();
    asked.drainPermits();
    requests.set(0);
    released = closed = false;
  }

  /** Queues a report, padded to 64 bytes. */
  public static void queue(byte... report) {
    reports.add(Arrays.copyOf(report, 64));
  }

  /** Plugs a device with these ids into Robolectric's UsbManager, with permission. */
  public static UsbDevice plugIn(Context context, int vendorId, int productId) {
    UsbInterface intf = new UsbInterface(0, 0, "uBio", UsbConstants.USB_CLASS_HID, 0, 0);
    intf.setEndpoints(new Parcelable[] {
        new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
        new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
    UsbConfiguration config = new UsbConfiguration(1, "uBio", 0, 50);
    config.setInterfaces(new Parcelable[] {intf});
    UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0,
        "uBio", "uBio", "1.0", new UsbConfiguration[] {config}, null, false, false, false, false,
        false).build(new IUsbSerialReader.Default());
    shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE))
        .addOrUpdateUsbDevice(device, true);
    return device;
  }

  /** Unplugs the device and sends the DETACHED broadcast, as Android does. */
  public static void unplug(Context context, UsbDevice device) {
    shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
    context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
        .putExtra(UsbManager.EXTRA_DEVICE, device));
  }

  /**
   * Always grants the claim and ignores force, whereas the platform's claimInterface returns false
   * when the interface cannot be claimed.
   */
  @Implementation
  protected boolean claimInterface(UsbInterface intf, boolean force) {
    return true;
  }

  @Implementation
  protected boolean releaseInterface(UsbInterface intf) {
    released = true;
    return true;
  }

  /**
   * Only records the call, whereas the platform's close releases the connection's resources.
   */
  @Implementation
  protected void close() {
    closed = true;
  }

  @Implementation
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
    // An OUT transfer sends nothing and ignores the timeout. It always reports the whole length as
    // written, unlike the platform, which returns -1 when the transfer fails.
    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
      if (length == 1 && buffer[0] == '7') {
        requests.incrementAndGet();
        asked.release();
      }
      return length;
    }
    byte[] report = null;
    try {
      if (!asked.tryAcquire(timeout, TimeUnit.MILLISECONDS)) return -1;
      try {
        report = reports.poll(timeout, TimeUnit.MILLISECONDS);
      } finally {
        if (report == null) asked.release(); // the request stays unanswered
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    if (report == null) return -1;
    int received = Math.min(length, report.length);
    System.arraycopy(report, 0, buffer, 0, received);
    return received;
  }
}
