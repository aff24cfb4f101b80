/*
 * Runs the AI workload through the driver on a thread reset to default priority and returns the
 * driver's Long result.
 */
package com.seldenix.geekbench;

public class AIBenchmarkTask extends BenchmarkTask {

  public static final String TAG = "gb::AIBenchmarkTask";

  AIBenchmarkTask(BenchmarkOptions options, String status) {
    super(options, status);
  }

  @Override
  protected Long runBenchmark() {
    android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_DEFAULT);
    return driver_.runAIBenchmark();
  }

}
