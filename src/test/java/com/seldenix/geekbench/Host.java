package com.seldenix.geekbench;

import android.content.Intent;
import android.os.BatteryManager;

import org.robolectric.RuntimeEnvironment;

/**
 * The host's part that a device would have done before the app starts: the sticky battery
 * broadcast that GlobalBatteryStatus reads when it starts listening.
 */
final class Host {
  private Host() {}

  static void sendBatteryState(int level, int status) {
    Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level)
        .putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_STATUS, status)
        .putExtra(BatteryManager.EXTRA_PRESENT, true)
        .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
    RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
  }
}
