package com.seldenix.geekbench;

  class GPUBenchmarkAutomationActivity$1 implements Runnable {
    final GPUBenchmarkAutomationActivity activity_;

    GPUBenchmarkAutomationActivity$1(GPUBenchmarkAutomationActivity activity) {
      activity_ = activity;
    }

    public void run() {
      // Throws if either field is still null when this runs.
      activity_.fragment_.runBenchmarks(activity_.options_);
    }
  }
