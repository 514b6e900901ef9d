package com.bribera.android.uBioAndroidHID;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.widget.Toast;

/**
 * Opens and claims the device in the constructor; a worker thread then polls reports into the
 * static hidData buffer.
 */
public class DemoCustomHID extends Demo implements Runnable, DemoInterface {
  private static final int CUSTOM_HID_DEMO_BUTTON_PRESSED = 0;

  private UsbDevice device = null;
  private UsbManager manager = null;
  private Handler handler = null;
  private Integer toggleLEDCount = 0;
  private boolean lastButtonState = false;
  private boolean buttonStatusInitialized = false;
  private Boolean closeRequested = new Boolean(false);
  private boolean connected = false;
  Thread thread;
  /**
   * Per instance, so a worker that exits after a new instance opened the device releases only its own.
   */
  public UsbInterface intf;
  public UsbDeviceConnection connection;
  public static short dataResult = 0;
  
  /**
   * Byte 0 holds the segment count, followed by 3 bytes per segment: 1 + 40*3 = 121.
   */
  public static byte[] hidData = new byte[121];
  public static short segCnt = 0;

  DemoCustomHID(Context context, UsbDevice device, Handler handler) {
    // Store the UsbDevice and the Handler
    this.device = device;
    this.handler = handler;

    // Get the UsbManager
    manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    // Get the default interface
    intf = device.getInterface(0);
    // Open the device for access
    connection = manager.openDevice(device);

    // connected becomes true only if the interface is claimed and the thread started.
    if (connection != null) {
      // Claim the interface, forcefully
      if (connection.claimInterface(intf, true)) {
        // Start the thread & set the connected flag
        thread = new Thread(this);
        thread.start();
        connected = true;
      } else {
        connection.close(); // No joy! Cannot claim the interface, close immediately...
      }
    } else {
    	Toast.makeText(context, "Connection NULL ", Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public boolean isConnected() {
    return connected;
  }

  @Override
  public String getDeviceTitle() {
    return device != null
      ? "Custom HID Device Demo (VID = 0x" + Integer.toHexString(device.getVendorId()) + " PID = 0x" + Integer.toHexString(device.getProductId()) + ")"
      : null;
  }

  @Override
  public void toggleLEDs() {
    synchronized (toggleLEDCount) {
      // Saturates at Integer.MAX_VALUE instead of wrapping.
      if (toggleLEDCount < Integer.MAX_VALUE) toggleLEDCount++;
    }
  }

  @Override
  public void close() {
    // Does not wait for the thread. The interface is released once the current transfer ends,
    // which can take up to its 1000 ms timeout.
    connected = false; // Clear the connected flag
    // Ask the thread to stop; it destroys local data upon exit

    synchronized (closeRequested) {
      closeRequested = true;
    }
  }

  @Override
  public void run() {
    // Endpoint 1 is used for OUT, endpoint 0 for IN
	  UsbEndpoint endpointOUT = intf.getEndpoint(1);  
      UsbEndpoint endpointIN = intf.getEndpoint(0);

      byte[] getDataRequest = new byte[] {(byte)'7'};
      
      byte[] getDataResults = new byte[64];
      
    // Each pass waits 10 ms, sends a one-byte request and reads a 64-byte report. A failed
    // transfer is retried until one succeeds or close is requested.
    while (!wasCloseRequested()) {
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      
      while ((connection.bulkTransfer(endpointOUT, getDataRequest, getDataRequest.length, 1000)) < 0 && !wasCloseRequested());
      
      getDataResults[0] = 0; // A read left unanswered at close appends no segments
      while ((connection.bulkTransfer(endpointIN, getDataResults, getDataResults.length, 1000)) < 0 && !wasCloseRequested());
      
      int cnt, i,j;
      // A 64-byte report fits at most (64-1)/3 = 21 segments.
      cnt = getDataResults[0];
      // Ignore reports whose segment count does not fit in the report buffer
      if (cnt < 0 || ((cnt*3)+1) > getDataResults.length) continue;
      
      // Example: segCnt 35 and cnt 10 give 105+30+1 = 136 > 121, so the oldest 136-121 = 15
      // bytes are shifted out.
      if (((segCnt*3)+(cnt*3)+1) > hidData.length) {
          // Buffer overflows: shift out the oldest segments by the overflow and append the new ones
          for (i=1; i<(hidData.length-(cnt*3)); i++) hidData[i] = hidData[(segCnt*3)+(cnt*3)+1-hidData.length+i];
          j=0;
          while (j<(cnt*3)) {hidData[i] = getDataResults[1+j];j++;i++;}
          // When full, the count stays at (121-1)/3 = 40.
          hidData[0] = (byte)((hidData.length-1)/3);
      } else {
      // Add to an existing buffer !!!
          i = (segCnt*3)+1;
          j=0;
          while (j<(cnt*3)) {hidData[i] = getDataResults[1+j];j++;i++;}
          // Example: segCnt 5 and cnt 3 write bytes 16..24 and store a count of 8.
          hidData[0] = (byte)(segCnt+cnt);
      }
    
      // Read back from byte 0 so the next append starts right after the stored data.
      segCnt = hidData[0];
    }

    // Runs on the worker thread only, after the loop ends.
    destroy();
  }
  
  public void clearSegCnt() {
	      segCnt = 0;
	  }

  /**
   * Does one request and response on the caller's thread. Copies the raw report, count byte
   * included, into hidData[0..63] without updating segCnt, and always returns 1.
   */
  public int playRun() {
	  
      UsbEndpoint endpointOUT = intf.getEndpoint(1);  
      UsbEndpoint endpointIN = intf.getEndpoint(0);

      byte[] getDataRequest = new byte[] {(byte)'7'};
      
      byte[] getDataResults = new byte[64];

      while ((connection.bulkTransfer(endpointOUT, getDataRequest, getDataRequest.length, 1000)) < 0 && !wasCloseRequested());
      
      while ((connection.bulkTransfer(endpointIN, getDataResults, getDataResults.length, 1000)) < 0 && !wasCloseRequested());
      
      int i;
      for (i=0; i<getDataResults.length; i++)  hidData[i] = getDataResults[i];
      
      return 1;
  }
  
  
  private boolean wasCloseRequested() {
    synchronized (closeRequested) {
      return closeRequested;
    }
  }

  // Called by the worker thread when it exits
  private void destroy() {
    // Connection and interface become null here, so playRun must not be called after the thread
    // exits.
    connection.releaseInterface(intf);
    connection.close();

    device = null;
    manager = null;
    handler = null;
    toggleLEDCount = 0;
    lastButtonState = false;
    buttonStatusInitialized = false;
    closeRequested = false;
    connection = null;
    intf = null;
  }
}
