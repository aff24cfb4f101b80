/*
 * Activity for automated benchmark runs. onCreate gives the benchmark driver its assets and
 * language, points History at the app's files directory, and starts battery listening, then sets
 * its layout. onStart then calls finishAffinity, which finishes this activity and those below it
 * in the task that share its affinity.
 */
package com.seldenix.geekbench;

import android.os.Bundle;

import java.util.Locale;

public class BenchmarkAutomationActivity extends BaseActivity {

  public static final String TAG = "gb::aBenchmarkAutomation";

  @Override
  public void onStart() {
      super.onStart();
      finishAffinity();
  }

  @Override
  public void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);

    BenchmarkDriver.setAssetManager(getAssets());
    BenchmarkDriver.setLanguage(Locale.getDefault().getLanguage());
    History.setDirectory(getApplicationContext().getFilesDir().getAbsolutePath());

    GlobalBatteryStatus.start_listening(getApplicationContext());

    setContentView(R.layout.benchmark_automation_activity);
  }

  public String automationTag = null;
}
