/*
 * Connects the app to the uBio USB device: on every resume it walks the attached USB devices, asks
 * Demo.loadDemo for a driver for each one, and keeps the first connected driver in demo with hidOk
 * set to 1. While the activity is resumed, a broadcast receiver closes that driver when a device
 * is detached. onPause also closes it and unregisters the receiver, so resume and pause must
 * alternate. hidOk is static and is reported through hidStatus.
 */
package com.bribera.android.uBioAndroidHID;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.ideaworks3d.marmalade.LoaderActivity;

import java.util.HashMap;
import java.util.Iterator;

public class ActivityMain extends LoaderActivity {
    private static final String TAG = "uBioActivity";
    private static final boolean D = true;
    /**
     * Set to 1 only while demo holds a connected device; it is reset to 0 before each candidate
     * device, on pause and on detach.
     */
    public static int hidOk = 0;
    public static int trace0 = 0;
    private static ActivityMain m_Activity = null;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	trace0 = 0;
    	hidOk = 0;
        m_Activity = this; // set the reference
        super.onCreate(savedInstanceState);
                if (D) Log.e(TAG, "+++ ON CREATE +++");
    }

    @Override
    public void onRestart() {
        if (D) Log.e(TAG, "+ ON RESTART +");
        super.onRestart();
    }

    @Override
    public void onStop() {
        if (D) Log.e(TAG, "+ ON STOP +");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (D) Log.e(TAG, "+ ON DESTROY +");
        super.onDestroy();
    }
    
    public int hidStatus() {
        return hidOk;
        }

    public void doFinish() {
        // Ends the whole process, not just this activity, so the pause and destroy callbacks may
        // not run.
        System.exit(0);
    }

    public void doWakeupKey() {
        Instrumentation inst = new Instrumentation();
        // Injects an Enter key press and release and waits for them to be handled; Instrumentation
        // refuses synchronous key injection from the main thread, so call this from another
        // thread.
        inst.sendKeyDownUpSync(android.view.KeyEvent.KEYCODE_ENTER);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (D) Log.e(TAG, "+ ON RESUME +");
        // If the app is started by the plugging of the device, connect to it right away, no dialog!
        Intent intent = getIntent();
        String action = intent.getAction();

        // Both branches scan the same device list; the attach action only marks a launch caused by
        // plugging the device in.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {

            UsbManager manager = 
                    (UsbManager) getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> devList = manager.getDeviceList();

            Iterator<UsbDevice> deviceIterator = devList.values().iterator();

            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();

                // Each call replaces demo, and a device with any other VID/PID gives null. With
                // devices A (other vendor) then B (uBio), A leaves hidOk 0, then B connects, sets
                // hidOk to 1 and ends the loop, so B stays in demo.
                demo = loadDemo(device);
                hidOk = 0;

                if (demo != null && demo.isConnected()) {
                hidOk = 1;
                    break;
                    }
            }
        } else {
            UsbManager manager =
                    (UsbManager) getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> devList = manager.getDeviceList();

            Iterator<UsbDevice> deviceIterator = devList.values().iterator();

            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                demo = loadDemo(device);
                hidOk = 0;

                if (demo != null && demo.isConnected()) {
                hidOk = 1;
                    break;
                    }
            }
        }
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Registered here and unregistered in onPause, so detach events are handled only while the
        // activity is resumed.
        registerReceiver(receiver, filter);

        pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(
              getPackageName()+".USB_PERMISSION"), 0);    
    }

    @Override
    public void onPause() {
        if (D) Log.e(TAG, "+ ON PAUSE +");
        // close only asks the worker thread to stop; that thread releases the interface and closes
        // the connection when it exits.
        if (demo != null) {
            demo.close();
            demo = null;
            hidOk = 0;
        }
        unregisterReceiver(receiver);

        super.onPause();
    }

    Demo demo = null;

    PendingIntent pendingIntent = null;
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Any detached device closes demo, not only the uBio one; the extra only has to be
                // non-null.
                if (device != null) {
                    synchronized (ActivityMain.this) 
                    {
                        if (demo != null) {
                            demo.close();
                            demo = null;
                            hidOk = 0;
                            Toast.makeText(getBaseContext(), " uBioMacpa device unplugged. ", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    };

    /**
     * Passed to every driver; messages it receives are dropped.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    public Demo loadDemo(UsbDevice device) {
        // Returns a DemoCustomHID only for VID 1240 / PID 63, and null for any other device.
        Demo demo = Demo.loadDemo(getApplicationContext(), device, handler);

        if (demo != null && demo.getClass().equals(DemoCustomHID.class)) {
            String message = device.getDeviceName() +
                "(VID = 0x" + Integer.toHexString(device.getVendorId()) +
                " PID = 0x" + Integer.toHexString(device.getProductId()) +
                " Connected = " + Boolean.toString(demo.isConnected()) + ")";
        }

        return demo;
    }

    public void PopIt(String title, String message) {

        // The dialog's YES button does nothing beyond dismissing it.
        new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton("YES",     new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
                })
                .show();
    }
}
