/*
 * Pairs with AIBenchmarkFragment through its tag and builds an AIBenchmarkTask from the given
 * options and status.
 */
package com.seldenix.geekbench;

public class AIBenchmarkTaskFragment extends BenchmarkTaskFragment {

  public static final String TAG = "gb::fAIBenchmarkTask";

  public AIBenchmarkTaskFragment() {}

  @Override
  public String benchmarkFragmentTag() {
    return AIBenchmarkFragment.TAG;
  }

  @Override
  public BenchmarkTask benchmarkTaskFactory(BenchmarkOptions options, String status) {
    return new AIBenchmarkTask(options, status);
  }

}
