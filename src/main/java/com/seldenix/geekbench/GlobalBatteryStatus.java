/*
 * Keeps a process-wide cache of battery and power readings, fed by ACTION_BATTERY_CHANGED
 * broadcasts. start_listening() registers one receiver and seeds the cache at once from the intent
 * that registration returns. On each later broadcast, update() refreshes the atomic fields first
 * and then every subscriber's onUpdate() runs. The getters read those atomics or query live
 * settings, and health() and state() turn BatteryManager codes into text. Loading the class loads
 * the native library and runs its native initialize().
 */
package com.seldenix.geekbench;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class GlobalBatteryStatus {
  public static final String TAG = "gb::GlobalBatteryStatus";

  public interface BatteryStateChangedListener {
    public void onUpdate();
  }

  /**
   * A plain list: subscribing the same listener twice makes it notified twice.
   */
  static private List<BatteryStateChangedListener> subscribers_ =
    new ArrayList<BatteryStateChangedListener>();

  static {
    // The library must be loaded before the native initialize() can be bound and called.
    System.loadLibrary("geekbench");
    initialize();
  }

  private GlobalBatteryStatus() {}

  public static void subscribe(BatteryStateChangedListener sub) {
    subscribers_.add(sub);
  }

  public static void unsubscribe(BatteryStateChangedListener sub) {
    // indexOf matches by equals() and only the first match is removed, so a doubly subscribed
    // listener stays once.
    int index = subscribers_.indexOf(sub);
    if (index >= 0) {
      subscribers_.remove(index);
    }
  }

  public static void start_listening(Context context) {
    // Later calls return here, even with another Context, so the first receiver and Context stay
    // in use.
    if (batteryChangedReceiver_ != null) {
      return;
    }

    context_ = context;
    batteryChangedReceiver_ = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
        // Updating before notifying lets listeners read the new values from the getters.
        GlobalBatteryStatus.update(intent);

        for (BatteryStateChangedListener sub : subscribers_) {
          sub.onUpdate();
        }
      }
    };
    // For this sticky broadcast, registration returns the last battery intent, which fills the
    // cache without waiting for a change.
    Intent intent =
      context_.registerReceiver(batteryChangedReceiver_,
                                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

    batteryManager_ = (BatteryManager)
      context_.getSystemService(Context.BATTERY_SERVICE);

    powerManager_ = (PowerManager)
      context_.getSystemService(Context.POWER_SERVICE);

    // Runs after the managers are fetched, so the first update already reads the current.
    update(intent);
  }

  /**
   * Codes not listed, like an unset value, fall through to "Unknown".
   */
  public static String health() {
    switch (health_.get()) {
    case BatteryManager.BATTERY_HEALTH_COLD:
      return "Cold";
    case BatteryManager.BATTERY_HEALTH_GOOD:
      return "Good";
    case BatteryManager.BATTERY_HEALTH_OVERHEAT:
      return "Overheat";
    case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
      return "Over voltage";
    case BatteryManager.BATTERY_HEALTH_DEAD:
      return "Dead";
    case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
      return "Unspecified failure";
    case BatteryManager.BATTERY_HEALTH_UNKNOWN:
      return "Unknown";
    }        

    return "Unknown";
  }

  /**
   * Raw EXTRA_LEVEL value, not scaled to a percentage; -1 until a broadcast supplies it.
   */
  public static int level() {
    return level_.get();
  }

  public static String state() {
    switch (state_.get()) {
    case BatteryManager.BATTERY_STATUS_CHARGING:
      return "Charging";
    case BatteryManager.BATTERY_STATUS_DISCHARGING:
      return "Discharging";
    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
      return "Not charging";
    case BatteryManager.BATTERY_STATUS_FULL:
      return "Full";
    }

    return "Unknown";
  }

  public static String technology() {
    return technology_.get();
  }

  public static int temperature() {
    return temperature_.get();
  }

  public static int voltage() {
    return voltage_.get();
  }

  /**
   * Stays UNKNOWN until a supported reading arrives, then keeps the last one.
   */
  public static int current() {
    return current_.get();
  }

  public static boolean plugged() {
    return plugged_.get();
  }

  public static boolean batteryPresent() {
    return battery_present_.get();
  }

  /**
   * Read live from system settings rather than cached; -1 with no Context or no such setting.
   */
  public static int brightness() {
    if (context_ == null) {
      return -1;
    }

    try {
      return Settings.System.getInt(context_.getContentResolver(),
                                    Settings.System.SCREEN_BRIGHTNESS);
    } catch (Settings.SettingNotFoundException ex) {
      return -1;
    }
  }

  /**
   * 1 when power saving is on, 0 when off, -1 before start_listening() fetched the manager.
   */
  public static int powerSaveMode() {
    if (powerManager_ == null) {
      return -1;
    }

    return powerManager_.isPowerSaveMode() ? 1 : 0;
  }

  private static void update(Intent intent) {
    health_.set(intent.getIntExtra(BatteryManager.EXTRA_HEALTH,
                                   BatteryManager.BATTERY_HEALTH_UNKNOWN));
    level_.set(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
    state_.set(intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                                  BatteryManager.BATTERY_STATUS_UNKNOWN));
    // getStringExtra returns null when the extra is absent, so technology() may return null after
    // an update.
    technology_.set(intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));
    temperature_.set(
      intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1));
    voltage_.set(intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1));
    // EXTRA_PLUGGED is 0 on battery and a nonzero source code otherwise, so any source counts as
    // plugged.
    plugged_.set(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
    battery_present_.set(
      intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false));

    if (batteryManager_ != null) {
      final int current =
        batteryManager_.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
      // getIntProperty returns Integer.MIN_VALUE for an unsupported property, so such a reading
      // keeps the previous value.
      if (current != UNKNOWN) {
        current_.set(current);
      }
    }
  }

  // Native methods.
  private static native void initialize();

  // Broadcast receiver.
  private static BroadcastReceiver batteryChangedReceiver_;

  // Context. Can be null.
  private static Context context_;

  private static BatteryManager batteryManager_ = null;

  private static PowerManager powerManager_ = null;

  private static final int UNKNOWN = Integer.MIN_VALUE;

  /**
   * Atomics because the receiver writes these while getters may read them from other threads.
   */
  private static final AtomicInteger health_ =
    new AtomicInteger(BatteryManager.BATTERY_HEALTH_UNKNOWN);
  private static final AtomicInteger level_ = new AtomicInteger(-1);
  private static final AtomicInteger state_ =
    new AtomicInteger(BatteryManager.BATTERY_STATUS_UNKNOWN);
  private static final AtomicReference<String> technology_ =
    new AtomicReference<String>("");
  private static final AtomicInteger temperature_ = new AtomicInteger(-1);
  private static final AtomicInteger voltage_ = new AtomicInteger(-1);
  private static final AtomicInteger current_ = new AtomicInteger(UNKNOWN);
  private static final AtomicBoolean plugged_ = new AtomicBoolean(false);
  private static final AtomicBoolean battery_present_ =
    new AtomicBoolean(false);
}
