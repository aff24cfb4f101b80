/*
 * Pairs with GPUBenchmarkFragment by tag and creates a GPUBenchmarkTask for each run from the
 * given options and status text.
 */
package com.seldenix.geekbench;

public class GPUBenchmarkTaskFragment extends BenchmarkTaskFragment {

  public static final String TAG = "gb::fGPUBenchmarkTask";

  public String benchmarkFragmentTag() {
    return GPUBenchmarkFragment.TAG;
  }

  public BenchmarkTask benchmarkTaskFactory(BenchmarkOptions options, String status) {
    return new GPUBenchmarkTask(options, status);
  }

}
