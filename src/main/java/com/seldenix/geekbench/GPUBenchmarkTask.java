/*
 * Runs the compute benchmark through the inherited driver on the task's thread, first resetting
 * that thread to default priority.
 */
package com.seldenix.geekbench;

import android.os.Process;

public class GPUBenchmarkTask extends BenchmarkTask {

  public static final String TAG = "gb::ComputeBenchmarkTask";

  GPUBenchmarkTask(BenchmarkOptions options, String status) {
    super(options, status);
  }

  protected Long runBenchmark() {
    Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_DEFAULT);
    return this.driver_.runComputeBenchmark();
  }

}
