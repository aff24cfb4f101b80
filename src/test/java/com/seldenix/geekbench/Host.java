package com.seldenix.geekbench;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.BatteryManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * The host's part that a device would have done before the app starts (the GLES version that
 * GPUProbe checks, the sticky battery broadcast that GlobalBatteryStatus reads), and waiting for
 * the app's background work.
 */
final class Host {
  private Host() {}

  /** Declares the device's GLES version (3.2) and sends the battery state. */
  static void prepareDevice(int level, int status) {
    ConfigurationInfo gles = new ConfigurationInfo();
    gles.reqGlEsVersion = 0x30002;
    shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);
    sendBatteryState(level, status);
  }

  static void sendBatteryState(int level, int status) {
    forgetBatteryListener();
    Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level)
        .putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_STATUS, status)
        .putExtra(BatteryManager.EXTRA_PRESENT, true)
        .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
    RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
  }

  /**
   * A device starts the app in a new process; here the JVM and its statics outlive each test, so
   * the listener that an earlier test's application registered is dropped.
   */
  static void forgetBatteryListener() {
    try {
      Field receiver = GlobalBatteryStatus.class.getDeclaredField("batteryChangedReceiver_");
      receiver.setAccessible(true);
      receiver.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Starts HomeActivity as the start does and accepts the licence dialog, as a user would. */
  static HomeActivity startHome() {
    prepareDevice(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    idle();
    click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
    return home;
  }

  /** Runs a benchmark task as its task fragment does, where the activities keep the history. */
  static int savedResult(BenchmarkTask task) {
    History.setDirectory(RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath());
    task.execute();
    idleUntil(() -> !task.isRunning() && task.getDocumentIdentifier() != -1);
    return task.getDocumentIdentifier();
  }

  static int savedCpuResult() {
    return savedResult(new CPUBenchmarkTask(new CPUBenchmarkOptions(), ""));
  }

  static void click(Dialog dialog, int button) {
    ((AlertDialog) dialog).getButton(button).performClick();
    idle();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until done holds, while the app's background threads work. */
  static void idleUntil(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 30000;
    while (true) {
      idle();
      if (done.getAsBoolean())
        return;
      if (System.currentTimeMillis() > end)
        fail("timed out");
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
