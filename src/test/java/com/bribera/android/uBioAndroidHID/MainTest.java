/*
 * Robolectric tests of the app's main activity against the UBioDevice shadow. Each test plugs in a
 * device or leaves it out, starts Main, feeds reports through the shadow's queue and checks the
 * static buffer DemoCustomHID.hidData. The worker reads a report only after sending a request, so
 * the tests wait on the shadow's request counter, not on fixed delays. The shadow's fields,
 * hidData and segCnt are static, so reset clears them before each test and closeDemo stops the
 * worker thread after it. KeyRecorder takes over key injection so the events it receives can be
 * checked.
 */
package com.bribera.android.uBioAndroidHID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.hardware.input.InputManagerGlobal;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.InputEvent;
import android.view.KeyEvent;
import com.garvozo.ubiomacpa.wellness.english.Main;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UBioDevice.class, MainTest.KeyRecorder.class})
public class MainTest {
  /** Records the input events that Instrumentation injects, which Robolectric delivers nowhere. */
  @Implements(InputManagerGlobal.class)
  public static class KeyRecorder extends ShadowInputManagerGlobal {
    /**
     * A thread-safe list, because events are added from the thread that injects them and read on
     * the test thread.
     */
    static final List<KeyEvent> keys = new CopyOnWriteArrayList<>();

    @Implementation
    protected boolean injectInputEvent(InputEvent event, int mode) {
      // The cast assumes only key events are injected. Returning add's result, which is true,
      // reports the injection as successful.
      return keys.add((KeyEvent) event);
    }
  }

  private final Context app = RuntimeEnvironment.getApplication();
  private ActivityController<Main> controller;

  // Every field cleared here is static, so without this a report, request count or segment left by
  // the previous test would carry over.
  @Before
  public void reset() {
    UBioDevice.reset();
    KeyRecorder.keys.clear();
    Arrays.fill(DemoCustomHID.hidData, (byte) 0);
    DemoCustomHID.segCnt = 0;
  }

  // The worker thread is closed and joined so it cannot keep reading into the static buffer during
  // the next test. demo() is only asked when an activity was built, and it can still be null when
  // no device connected.
  @After
  public void closeDemo() throws InterruptedException {
    DemoCustomHID demo = controller == null ? null : demo();
    if (demo != null) {
      demo.close();
      demo.thread.join();
    }
  }

  private Main start(Intent intent) {
    controller = Robolectric.buildActivity(Main.class, intent).setup();
    return controller.get();
  }

  private Intent launcher() {
    return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
  }

  private Main startWithDevice() {
    UBioDevice.plugIn(app, 1240, 63);
    return start(launcher());
  }

  private DemoCustomHID demo() {
    return (DemoCustomHID) ((ActivityMain) controller.get()).demo;
  }

  // Polls up to 500 times, 10 ms apart (about five seconds), then asserts once more, so a
  // condition that never turns true fails the test instead of hanging it.
  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
    assertTrue(condition.getAsBoolean());
  }

  /** The worker asks for the next report only after it has stored the one before. */
  private static void queueAndWait(byte[]... reports) throws InterruptedException {
    // The worker sends one request per report it stores. Once its first request is seen, queueing
    // n reports and waiting for the count to pass asked + n means all n were stored. For example,
    // with asked 1 and three reports, it waits for 4.
    waitFor(() -> UBioDevice.requests.get() > 0);
    int asked = UBioDevice.requests.get();
    for (byte[] report : reports) UBioDevice.queue(report);
    waitFor(() -> UBioDevice.requests.get() >= asked + reports.length);
  }

  /** A report of count segments, numbered from first, each as three equal bytes. */
  private static byte[] report(int first, int count) {
    byte[] report = new byte[1 + count * 3];
    report[0] = (byte) count;
    for (int i = 0; i < count * 3; i++) report[1 + i] = (byte) (first + i / 3);
    return report;
  }

  // Only the count byte and count * 3 segment bytes are compared, so bytes after them may hold
  // anything.
  private static void assertHeld(int first, int count) {
    assertArrayEquals(report(first, count), Arrays.copyOf(DemoCustomHID.hidData, 1 + count * 3));
  }

  @Test
  public void launcherConnectsToTheUBioDeviceOnly() throws InterruptedException {
    Intent launcher = launcher();
    assertEquals(Main.class.getName(), launcher.getComponent().getClassName());
    assertEquals(0, start(launcher).hidStatus());
    // A product id of 64 does not match, so the activity still reports no connection.
    UBioDevice.plugIn(app, 1240, 64);
    assertEquals(0, start(launcher).hidStatus());

    assertEquals(1, startWithDevice().hidStatus());
    // Waits until the worker has started reading, so closeDemo finds a running thread to stop.
    waitFor(() -> UBioDevice.requests.get() > 0);
  }

  @Test
  public void attachingTheDeviceStartsMainAndConnects() throws Exception {
    UBioDevice.plugIn(app, 1240, 63);
    Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(app.getPackageName());
    PackageManager manager = app.getPackageManager();
    ActivityInfo main = manager.resolveActivity(attached, PackageManager.GET_META_DATA).activityInfo;
    assertEquals(Main.class.getName(), main.name);
    // Reads the device filter that the attach intent filter's meta-data names, so the test checks
    // the ids the manifest declares, not only the ones the test plugs in.
    XmlResourceParser filter = main.loadXmlMetaData(manager, UsbManager.ACTION_USB_DEVICE_ATTACHED);
    while (filter.next() != XmlPullParser.START_TAG || !filter.getName().equals("usb-device"));
    assertEquals("1240", filter.getAttributeValue(null, "vendor-id"));
    assertEquals("63", filter.getAttributeValue(null, "product-id"));

    assertEquals(1, start(attached).hidStatus());
  }

  @Test
  public void reportsAppendInOrderAndOnesThatDoNotFitAreIgnored() throws InterruptedException {
    startWithDevice();
    // The 22-segment report needs 67 bytes, so it is skipped. 2 + 1 segments give count 3,
    // numbered 1 to 3.
    queueAndWait(report(1, 2), report(50, 22), report(3, 1));
    assertHeld(1, 3);
  }

  @Test
  public void anOverflowKeepsTheLatest40Segments() throws InterruptedException {
    startWithDevice();
    // 21 + 14 + 10 = 45 segments. Keeping the latest 40 drops segments 1 to 5, and adding 2 more
    // then drops 6 and 7.
    queueAndWait(report(1, 21), report(22, 14), report(36, 10));
    assertHeld(6, 40);
    queueAndWait(report(46, 2));
    assertHeld(8, 40);
  }

  @Test
  public void clearSegCntWritesTheNextReportFromTheStart() throws InterruptedException {
    startWithDevice();
    queueAndWait(report(1, 2));
    // After the count is cleared, the next report overwrites from index 1, so only segment 9 is
    // held.
    demo().clearSegCnt();
    queueAndWait(report(9, 1));
    assertHeld(9, 1);
  }

  @Test
  public void playRunCopiesTheRawReport() {
    startWithDevice();
    // The worker ignores a count that does not fit, so only playRun stores whichever copy it reads.
    byte[] raw = report(1, 21);
    raw[0] = 22;
    // Ten copies are queued because the worker, reading at the same time, consumes some of them.
    // playRun must still find one to read.
    for (int i = 0; i < 10; i++) UBioDevice.queue(raw);
    assertEquals(1, demo().playRun());
    assertArrayEquals(raw, Arrays.copyOf(DemoCustomHID.hidData, 64));
  }

  @Test
  public void unplugClosesTheDemo() throws InterruptedException {
    UsbDevice device = UBioDevice.plugIn(app, 1240, 63);
    Main activity = start(launcher());
    Thread worker = demo().thread;
    UBioDevice.unplug(app, device);
    // The unplug reaches the app only as a broadcast on the main looper, which must run before the
    // status and the toast change.
    ShadowLooper.shadowMainLooper().idle();
    assertEquals(0, activity.hidStatus());
    assertEquals(" uBioMacpa device unplugged. ", ShadowToast.getTextOfLatestToast());
    worker.join();
    assertTrue(UBioDevice.released && UBioDevice.closed);
  }

  @Test
  public void pauseClosesAndResumeConnectsAgain() throws InterruptedException {
    Main activity = startWithDevice();
    // The worker is taken before pause, because resume replaces it with a new one.
    Thread worker = demo().thread;
    queueAndWait(report(1, 2));
    controller.pause();
    assertEquals(0, activity.hidStatus());
    // Resumed before the old worker exits: its exit must leave the new connection open, and its
    // unanswered last read must not append the report before it again.
    controller.resume();
    assertEquals(1, activity.hidStatus());
    worker.join();
    queueAndWait(report(3, 1));
    // Count 3 means report(1, 2) was stored once before report(3, 1). A second copy would have
    // given 5 segments.
    assertHeld(1, 3);
  }

  @Test
  public void popItShowsTitleAndMessageAndYesDismisses() {
    start(new Intent()).PopIt("Title", "Message");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Title", shadowOf(dialog).getTitle());
    assertEquals("Message", shadowOf(dialog).getMessage());
    assertEquals("YES", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.shadowMainLooper().idle();
    assertFalse(dialog.isShowing());
  }

  @Test
  public void wakeupKeySendsEnterFromTheEngineThreadOnly() throws InterruptedException {
    Main activity = start(new Intent());
    // Key injection is run on its own thread, because Instrumentation refuses to send keys from
    // the main application thread.
    Thread engine = new Thread(activity::doWakeupKey);
    engine.start();
    engine.join();
    assertEquals(2, KeyRecorder.keys.size());
    assertEquals(KeyEvent.ACTION_DOWN, KeyRecorder.keys.get(0).getAction());
    assertEquals(KeyEvent.ACTION_UP, KeyRecorder.keys.get(1).getAction());
    for (KeyEvent key : KeyRecorder.keys) assertEquals(KeyEvent.KEYCODE_ENTER, key.getKeyCode());

    // Under Robolectric the test thread is the main thread, so the same call throws here.
    assertThrows(RuntimeException.class, activity::doWakeupKey);
  }

  @Test
  public void doFinishExitsTheProcessWithStatusZero() {
    Main activity = start(new Intent());
    int[] status = {-1};
    SecurityManager before = System.getSecurityManager();
    // System.exit asks the security manager first, so this manager records the exit code and
    // throws, which stops the JVM from ending. checkPermission is overridden to allow everything
    // else, including restoring the previous manager.
    System.setSecurityManager(new SecurityManager() {
      @Override
      public void checkPermission(Permission permission) {
      }

      @Override
      public void checkExit(int code) {
        status[0] = code;
        throw new SecurityException();
      }
    });
    try {
      assertThrows(SecurityException.class, activity::doFinish);
    } finally {
      System.setSecurityManager(before);
    }
    assertEquals(0, status[0]);
  }

  @Test
  public void titleNamesTheIdsAndLedRequestsSaturate() throws Exception {
    startWithDevice();
    // 1240 and 63 are the plugged ids, which the title shows in hex as 0x4d8 and 0x3f.
    assertEquals("Custom HID Device Demo (VID = 0x4d8 PID = 0x3f)", demo().getDeviceTitle());
    // The counter is private, so reflection sets it just below Integer.MAX_VALUE to show that two
    // more requests stop at the maximum instead of wrapping to a negative value.
    java.lang.reflect.Field count = DemoCustomHID.class.getDeclaredField("toggleLEDCount");
    count.setAccessible(true);
    count.set(demo(), Integer.MAX_VALUE - 1);
    demo().toggleLEDs();
    demo().toggleLEDs();
    assertEquals(Integer.MAX_VALUE, count.get(demo()));
  }
}
