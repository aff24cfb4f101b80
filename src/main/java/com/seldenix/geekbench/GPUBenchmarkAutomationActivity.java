/*
 * Automation activity for the GPU benchmark; its BenchmarkRunner, when run, starts the held
 * fragment's benchmarks with the held options.
 */
package com.seldenix.geekbench;

/**
 * fragment_ and options_ must be set before BenchmarkRunner runs.
 */
public class GPUBenchmarkAutomationActivity extends BenchmarkAutomationActivity {

  public static final String TAG = "gb::aGPUBenchmarkAutomation";

  BenchmarkFragment fragment_ = null;
  GPUBenchmarkOptions options_ = null;

  public void onStart() {
    super.onStart();
  }

  /**
   * Static, so it keeps only the explicit activity reference and reads that activity's fields when
   * run, not when constructed.
   */
  static class BenchmarkRunner implements Runnable {
    final GPUBenchmarkAutomationActivity activity_;

    BenchmarkRunner(GPUBenchmarkAutomationActivity activity) {
      activity_ = activity;
    }

    public void run() {
      activity_.fragment_.runBenchmarks(activity_.options_);
    }
  }

}
