package com.seldenix.geekbench;

/**
 * fragment_ and options_ must be set before GPUBenchmarkAutomationActivity$1 runs.
 */
public class GPUBenchmarkAutomationActivity extends BenchmarkAutomationActivity {

  public static final String TAG = "gb::aGPUBenchmarkAutomation";

  BenchmarkFragment fragment_ = null;
  GPUBenchmarkOptions options_ = null;

  public void onStart() {
    super.onStart();
  }

}
